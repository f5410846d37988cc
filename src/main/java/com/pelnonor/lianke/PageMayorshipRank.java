/*
 * Shows the mayorship ranking as a pull-to-refresh list, from one request limited to 20 entries
 * with no paging. Each successful answer replaces the whole list, and an empty answer swaps the
 * list for the empty text. A pull reloads and sets refreshing, which the callback uses to end the
 * pull animation.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.MayorshipRankAdapter;
import com.pelnonor.lianke.model.MayorshipRank;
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

public class PageMayorshipRank extends BaseActivity {

	private View backButton;
	private TextView titleText;
	private TextView emptyText;
	private PullToRefreshListView listView;

	private boolean refreshing = false;
	private ArrayList<MayorshipRank> ranks;
	private MayorshipRankAdapter adapter;

	private ResponseCallback callback = new ResponseCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				List<JSONObject> list = JsonUtils.getObjectList(
						result.getJsonData(), "ranks");
				// The list is cleared before the check, so the empty case depends only on this
				// answer being empty.
				ranks.clear();
				if (list.isEmpty() && ranks.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.mayorship_rank_empty);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for (JSONObject item : list) {
						ranks.add(MayorshipRank.parseRank(item));
					}
					// Each successful answer hands the adapter the same list, which is refilled in
					// place.
					adapter.setItems(ranks);
					adapter.notifyDataSetChanged();
				}
			} else {
				showToast(R.string.mayorship_rank_load_fail);
			}

			// Ends the pull animation only when this answer came from a pull.
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}

		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.mayorship_rank_load_fail);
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
		titleText.setText(R.string.mayorship_ranking);
		ranks = new ArrayList<MayorshipRank>();
		// The adapter starts without items and gets them on the first successful answer.
		adapter = new MayorshipRankAdapter(this);
		listView.setAdapter(adapter);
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
				loadRanks();
				// Set once the reload has been started; either callback path clears it after
				// ending the pull animation.
				refreshing = true;
			}
		});
		loadRanks();
	}

	private void loadRanks() {
		// The progress dialog appears only while no ranks are held, as on the first load or after
		// an empty answer; a refresh over a filled list relies on the pull indicator.
		if (ranks.isEmpty()) {
			showProgress(getString(R.string.common_loading));
		}
		RequestParams param = CommonUtils.buildCommonParams();
		// The ranking is capped at 20 entries and has no further pages.
		param.putInt("limit", 20);
		RequestManager.getInstance().request(APIConfig.API.GetMayorshipRank, param,
				callback);
	}
}
