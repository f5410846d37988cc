/*
 * Shows comments in a pull-to-refresh list, fetched 20 per page from the GetUserComment call. A
 * pull resets to page 1 and reloads, and reaching the last row asks for the next page while the
 * server's hasNext flag is set. Each answer is matched against its request's page field: page 1
 * replaces the list, later pages append. A failure steps the page back so the same page is fetched
 * again on the next scroll.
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
import com.pelnonor.lianke.adapter.UserCommentAdapter;
import com.pelnonor.lianke.model.Comment;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommentListFragment extends BaseFragment {
	
	private TextView emptyText;
	private PullToRefreshListView listView;
	private UserCommentAdapter adapter;
	private ArrayList<Comment> comments;
	/**
	 * Page the next request will ask for, starting at 1; the callback compares it with the page
	 * sent in each request to spot stale answers.
	 */
	private int page = 1;
	/**
	 * Set from each successful answer's hasNext field; cleared while a later page is in flight and
	 * set back by rollBackPage.
	 */
	private boolean hasNext;
	/**
	 * True while the list's refresh indicator may be showing, so each answer or failure ends it
	 * once and then clears the flag.
	 */
	private boolean refreshing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_feed, null);
		emptyText = (TextView) view.findViewById(R.id.page_feed_empty_text);
		listView = (PullToRefreshListView) view.findViewById(R.id.page_feed_listview);
		comments = new ArrayList<Comment>();
		adapter = new UserCommentAdapter(getActivity(), null);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Going back to page 1 makes the answer clear the old rows rather than append to
				// them.
				page = 1;
				loadComments();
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
					loadComments();
					refreshing = true;
				}
			}
		});
		loadComments();
		return view;
	}
	
	private void loadComments() {
		showProgress(getString(R.string.common_loading));
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("page", page);
		// Page size is fixed at 20; the server's hasNext, not this number, decides whether more
		// pages are asked for.
		param.putInt("pageSize", 20);
		RequestManager.getInstance().request(APIConfig.API.GetUserComment, param, commentCallback);
	}
	
	private ResponseCallback commentCallback = new ResponseCallback() {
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
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> flist = JsonUtils.getObjectList(jsonData, "comments");
				// Page 1 replaces the list and pages 2 and up append; e.g. after pages 1 and 2
				// with 20 comments each, the adapter holds 40 rows.
				if (page == 1) {
					comments.clear();
				}
				// The empty text shows only when this answer and everything kept so far are both
				// empty, so an empty later page leaves the shown rows in place.
				if (flist.isEmpty() && comments.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.message_system_empty);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for(JSONObject jj : flist) {
						Comment comment = Comment.parseComment(jj);
						comments.add(comment);
					}
					adapter.setItems(comments);
					adapter.notifyDataSetChanged();
					if (page == 1) {
						listView.onRefreshComplete();
					}
				}
			} else {
				showToast(R.string.message_load_fail);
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
		// Page 1 is never stepped below 1 and keeps hasNext as the last answer set it; e.g. a
		// failed page 3 sets page to 2, so the next scroll asks for 3 again.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
