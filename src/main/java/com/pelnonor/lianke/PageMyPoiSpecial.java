/*
 * Shows a paged pull-to-refresh list of specials, 20 a page, from GetUserSpecialList; the request
 * carries only page and pageSize besides the common params. page, hasNext and refreshing are
 * shared by the refresh listener, the last-item listener and the callback. A pull resets to page
 * 1, and reaching the last item asks for the next page only when the server said there is one. The
 * callback replaces or appends items, shows the empty text when nothing came back, and rolls page
 * back on failure.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.PoiSpecialAdapter;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.Special;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PageMyPoiSpecial extends BaseActivity {

	private View backButton;
	private TextView titleText;
	private TextView emptyText;
	private PullToRefreshListView listView;

	/**
	 * 1-based number of the page most recently asked for; the callback ignores answers for any
	 * other page.
	 */
	private int page = 1;
	/**
	 * Taken from the server's "hasNext" on each successful answer; it is cleared while a next-page
	 * request is pending.
	 */
	private boolean hasNext;
	/**
	 * Set after a pull starts a reload, so the callback knows to end the pull animation.
	 */
	private boolean refreshing = false;
	private ArrayList<Special> specials;
	private PoiSpecialAdapter adapter;

	private ResponseCallback callback = new ResponseCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an earlier page that comes after a pull to refresh is dropped.
			if (!String.valueOf(page).equals(params.get("page"))) {
				// For example, if page 2 was asked for and then a pull set page to 1, the answer
				// with "page" "2" is ignored and the refresh answer dismisses the progress.
				return;
			}
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> specialList = JsonUtils.getObjectList(jsonData,
						"specials");
				// Page 1 replaces the list, and later pages are appended.
				if (page == 1) {
					specials.clear();
				}
				// The empty text shows only when both this answer and the items already held are
				// empty.
				if (specialList.isEmpty() && specials.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.me_poi_specail_empty);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for (JSONObject item : specialList) {
						specials.add(Special.parsePoiSpecial(item));
					}
					adapter.setItems(specials);
					adapter.notifyDataSetChanged();
					// This also ends the pull animation after the first load.
					if (page == 1) {
						listView.onRefreshComplete();
					}
				}
			} else {
				showToast(R.string.me_poi_special_fail);
				// A failed answer rolls page back like a request failure, so the same page is
				// asked for on the next scroll to the end.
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
			showToast(R.string.me_poi_special_fail);
			rollBackPage();
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		backButton = findViewById(R.id.page_list_back);
		titleText = (TextView) findViewById(R.id.page_list_title);
		listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
		emptyText = (TextView) findViewById(R.id.page_list_empty_text);
		// The adapter starts with no items and receives the specials list on the first non-empty
		// successful answer.
		adapter = new PoiSpecialAdapter(this, null);
		listView.setAdapter(adapter);
		specials = new ArrayList<Special>();
		titleText.setText(R.string.me_poi_special_title);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Do work to refresh the list here.
				page = 1;
				loadSpecials();
				// Set once the reload has been started; either callback path clears it after
				// ending the pull animation.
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
					loadSpecials();
				}
			}
		});
		loadSpecials();
	}

	/**
	 * Asks for the page currently in page; callers set page first. The answer goes to callback.
	 */
	private void loadSpecials() {
		showProgress(getString(R.string.common_loading));
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("page", page);
		param.putInt("pageSize", 20);
		RequestManager.getInstance().request(APIConfig.API.GetUserSpecialList, param,
				callback);
	}

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// For example, a failed page 2 sets page back to 1 with hasNext true, so page 2 is asked
		// for again; a failed page 1 is left unchanged.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
