/*
 * Shows a user's mayorships as a paged pull-to-refresh list, 20 items a page. The user comes from
 * the "userId" extra, and the title and empty-list text differ when it matches the signed-in user.
 * page, hasNext and refreshing are shared by the refresh listener, the last-item listener and the
 * callback. A pull resets to page 1. Reaching the last item asks for the next page only when the
 * server said there is one. The callback replaces or appends items and rolls page back when a
 * request fails.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.MayorshipAdapter;
import com.pelnonor.lianke.model.Mayorship;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PageMayorship extends BaseActivity {

	private View backButton;
	private TextView titleText;
	private TextView emptyText;
	private PullToRefreshListView listView;

	private int userId;
	/**
	 * 1-based number of the page most recently asked for; loadMayorships sends it and the callback
	 * compares answers against it.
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
	private ArrayList<Mayorship> mayorships;
	private MayorshipAdapter adapter;

	private ResponseCallback callback = new ResponseCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an earlier page that comes after a pull to refresh is dropped.
			if (!String.valueOf(page).equals(params.get("page"))) {
				// For example, if page 3 was asked for and then a pull set page to 1, the answer
				// whose "page" is "3" no longer matches and is ignored; the refresh answer
				// dismisses the progress instead.
				return;
			}
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> mayorshipList = JsonUtils.getObjectList(jsonData,
						"mayorships");
				// Page 1 replaces the list, and later pages are appended to it.
				if (page == 1) {
					mayorships.clear();
				}
				// The empty text shows only when both this answer and the items already held are
				// empty, so an empty later page keeps the list visible.
				if (mayorshipList.isEmpty() && mayorships.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					if (userId == UserPrefs.getUserId()) {
						emptyText.setText(R.string.site_list_empty);
					} else {
						emptyText.setText(R.string.site_list_him_empty);
					}
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for (JSONObject item : mayorshipList) {
						mayorships.add(Mayorship.parseMayorship(item));
					}
					adapter.setItems(mayorships);
					adapter.notifyDataSetChanged();
					// This also ends the pull animation after the first load and after a refresh.
					if (page == 1) {
						listView.onRefreshComplete();
					}
				}
			} else {
				showToast(R.string.site_list_fail);
				// A failed answer is treated like a request failure, so a failed later page can be
				// asked for again.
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
			showToast(R.string.site_list_fail);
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
		emptyText = (TextView) findViewById(R.id.page_list_empty_text);
		listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new MayorshipAdapter(this, null);
		listView.setAdapter(adapter);
		mayorships = new ArrayList<Mayorship>();
		// getExtras() must be non-null here; a missing "userId" extra gives 0.
		userId = getIntent().getExtras().getInt("userId", 0);
		if (userId == UserPrefs.getUserId()) {
			titleText.setText(R.string.site_my_title);
		} else {
			titleText.setText(R.string.site_him_title);
		}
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
				loadMayorships();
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
					loadMayorships();
				}
			}
		});

		// The adapter is given the same list the callback fills, before the first request.
		adapter.setItems(mayorships);
		loadMayorships();

	}

	/**
	 * Asks for the page currently in page for userId; callers set page first. The answer goes to
	 * callback.
	 */
	private void loadMayorships() {
		showProgress(getString(R.string.common_loading));
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("userId", userId);
		param.putInt("page", page);
		param.putInt("pageSize", 20);
		RequestManager.getInstance().request(APIConfig.API.GetUserMayorship, param,
				callback);
	}

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// For example, a failed page 3 sets page back to 2 with hasNext true, so the next scroll
		// to the end asks for page 3 again; a failed page 1 is left as it is.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
