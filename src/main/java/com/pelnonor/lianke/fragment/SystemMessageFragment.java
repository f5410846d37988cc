/*
 * Shows the system messages one page at a time. page, hasNext and refreshing are shared by the
 * pull listener, the scroll-to-end listener and messageCallback. A pull resets page to 1, and
 * reaching the last item asks for page + 1 only when the server said more exist. The callback
 * checks the page in the request against the current page and drops answers for pages that are no
 * longer current. A failed later page is rolled back so it can be asked for again.
 */
package com.pelnonor.lianke.fragment;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.adapter.SystemMsgAdapter;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.SystemMsg;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * System message tab of PageMessage, paged like CommentListFragment: page from 1, 20 per request,
 * the list under "msgs".
 */
public class SystemMessageFragment extends BaseFragment {
	
	private TextView emptyText;
	private PullToRefreshListView listView;
	private SystemMsgAdapter adapter;
	private ArrayList<SystemMsg> messages;
	/**
	 * The page of the latest request, which may not have been answered yet.
	 */
	private int page = 1;
	/**
	 * False until the first answer, so scrolling to the end does nothing before then.
	 */
	private boolean hasNext;
	private boolean refreshing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_feed, null);
		emptyText = (TextView) view.findViewById(R.id.page_feed_empty_text);
		listView = (PullToRefreshListView) view.findViewById(R.id.page_feed_listview);
		messages = new ArrayList<SystemMsg>();
		adapter = new SystemMsgAdapter(getActivity(), null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				page = 1;
				loadMessages();
				refreshing = true;
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (hasNext) {
					// No further page is asked for until this one answers.
					hasNext = false;
					page++;
					loadMessages();
					refreshing = true;
				}
			}
		});
		loadMessages();
		return view;
	}
	
	private void loadMessages() {
		// The progress dialog is shown for every request, including pulls and later pages.
		showProgress(getString(R.string.common_loading));
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("page", page);
		// Always 20 per page; the server's hasNext decides whether another page is requested.
		param.putInt("pageSize", 20);
		RequestManager.getInstance().request(APIConfig.API.GetSystemMsg, param, messageCallback);
	}
	
	private ResponseCallback messageCallback = new ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an earlier page that comes after a pull to refresh is dropped.
			if (!String.valueOf(page).equals(params.get("page"))) {
				return;
			}
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				// Only a successful answer turns hasNext back on; the scroll listener turned it
				// off when the request went out.
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> mlist = JsonUtils.getObjectList(jsonData, "msgs");
				// Page 1 replaces the list; later pages append to it.
				if (page == 1) {
					messages.clear();
				}
				// The empty text appears only when this page and the whole list are both empty. An
				// empty later page leaves the list visible.
				if (mlist.isEmpty() && messages.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.message_system_empty);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for(JSONObject jj : mlist) {
						messages.add(SystemMsg.parseSystemMsg(jj));
					}
					adapter.setItems(messages);
					adapter.notifyDataSetChanged();
				}
			} else {
				showToast(R.string.message_load_fail);
				// The list keeps the pages it already holds; only the counter moves back.
				rollBackPage();
			}
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.message_load_fail);
			rollBackPage();
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
	};

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// Example: page 3 fails, so page drops to 2 and hasNext becomes true, and the next scroll
		// to the end asks for page 3 again. A failed page 1 changes nothing.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
