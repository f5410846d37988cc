/*
 * Shows a user's check-in feed in a pull-to-refresh list, loaded from the server 20 items per
 * page. The pull and scroll listeners, loadFeeds and the single callback share page, hasNext and
 * refreshing. A pull resets page to 1, and reaching the last item advances the page while hasNext
 * allows. The callback appends the parsed feeds, or replaces them on page 1, and pushes the list
 * into the adapter. A failed later page is rolled back so the next scroll retries it.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.CheckinHistoryAdapter;
import com.pelnonor.lianke.model.Feed;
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

public class PageCheckinHistory extends BaseActivity {
	private View backView;
	private TextView titleView;
	private TextView emptyText;
	private PullToRefreshListView listView;
	
	/**
	 * Whose feed is listed, taken from the userId extra; it defaults to 0 when absent.
	 */
	private int userId;
	private boolean hasNext;//是否可以加载更多
	/**
	 * A 1-based page index sent with each request and compared against each response to spot stale
	 * ones.
	 */
	private int page=1;
	/**
	 * A single list owned by the page and handed to the adapter after every successful load.
	 */
	private ArrayList<Feed> feeds;
	private CheckinHistoryAdapter adapter;
	private boolean refreshing=false;//标记是否正在执行下拉刷新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		emptyText=(TextView) findViewById(R.id.page_list_empty_text);
		backView=findViewById(R.id.page_list_back);
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView=(PullToRefreshListView) findViewById(R.id.page_list_listview);
		adapter=new CheckinHistoryAdapter(PageCheckinHistory.this,null);
		listView.setAdapter(adapter);
		
		feeds=new ArrayList<Feed>();
		
		titleView=(TextView) findViewById(R.id.page_list_title);
		userId=getIntent().getExtras().getInt("userId", 0);
		// Picks the own-history title when the listed user is the logged-in one.
		if(userId==UserPrefs.getUserId())
		{
			titleView.setText(R.string.checkin_history_my_title);
		}else 
		{
			titleView.setText(R.string.checkin_history_him_title);
		}
		//初始化上下拉加载更多的回调
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Resetting to page 1 makes the callback clear the old feeds before adding the new
				// ones.
				page=1;
				loadFeeds();
				// Tells the callback it must close the pull indicator, whether the load succeeds
				// or fails.
				refreshing=true;
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener()
		{
			@Override
			public void onLastItemVisible() {
				if(hasNext)
				{
					// No further page is asked for until this one answers.
					hasNext=false;
					page++;
					loadFeeds();
				}
			}
		});
		loadFeeds();
	}
	
	private void loadFeeds()
	{
		showProgress(getString(R.string.common_loading));
		RequestParams param=CommonUtils.buildCommonParams();
		param.putInt("userId",userId);
		param.putInt("page", page);
		// Page size is fixed at 20; the server's hasNext flag, not the item count, decides whether
		// more pages follow.
		param.putInt("pageSize", 20);
		RequestManager.getInstance().request(APIConfig.API.GetUserFeedList,param,callback);
	}
	
	private ResponseCallback callback=new ResponseCallback()
	{
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an earlier page that comes after a pull to refresh is dropped.
			if(!String.valueOf(page).equals(params.get("page")))
			{
				return;
			}
			dismissProgress();
			ResponseResult result=CommonUtils.parseResponse(content);
			if(result.isSuccess())
			{
				JSONObject jsonData = result.getJsonData();
				// hasNext is re-enabled only here or by rollBackPage, which keeps scroll loads to
				// one at a time.
				hasNext=JsonUtils.getBoolean(jsonData,"hasNext");
				List<JSONObject> feedList = JsonUtils.getObjectList(jsonData,"feeds");
				// Page 1 replaces the list, so the empty check below sees only this response's
				// items. On later pages an empty answer keeps the existing feeds visible.
				if(page==1)
				{
					feeds.clear();
				}
				if(feedList.isEmpty()&&feeds.isEmpty())//为空
				{
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.checkin_empty_hint);
				}else
				{
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for(JSONObject feedJson:feedList)
					{
						feeds.add(Feed.parseFeed(feedJson));
					}
					adapter.setItems(feeds);
					adapter.notifyDataSetChanged();
					// Also closes the indicator after the first load, which no pull started.
					if(page==1)
					{
						listView.onRefreshComplete();
					}
				}
			}else
			{
				showToast(R.string.checkin_history_list_fail);
				rollBackPage();
			}
			// Runs after both success and a server-reported failure, so a pull never leaves the
			// indicator spinning.
			if(refreshing)
			{
				listView.onRefreshComplete();
				refreshing=false;
			}
		}

		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.checkin_history_list_fail);
			rollBackPage();
			if(refreshing)
			{
				listView.onRefreshComplete();
				refreshing=false;
			}
		}
		
	};
	
	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage()
	{
		// Page 1 has no earlier page to return to, so a failed first load or refresh leaves page
		// and hasNext as they were.
		if(page>1)
		{
			page--;
			hasNext=true;
		}
	}
	
}
