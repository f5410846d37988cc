/*
 * Shows a feed list that pages by cursor: each request sends GetFeedList the id of the last feed
 * held (0 for a fresh start) and a page size of 20. It loads when the view is made, on a pull to
 * refresh, at the last row while hasNext is set, and when shown again only if still empty. Answers
 * whose lastId no longer matches the current cursor are dropped. Taps in rows reach a Handler
 * whose callback opens the feed detail screen for a result. That result patches one feed's comment
 * and praise counts in place.
 */
package com.pelnonor.lianke.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.PageFeedDetail;
import com.pelnonor.lianke.PageUser;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.adapter.FeedAdapter;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeedFragment extends BaseFragment{
	
	private TextView emptyText;
	private PullToRefreshListView listView;
	private FeedAdapter adapter;
	private Handler handler;
	private ArrayList<Feed> feeds;
	/**
	 * Cursor for the next request: 0 means start over and replace the list, otherwise it is the
	 * feed id of the last row held.
	 */
	private int lastId = 0;
	private boolean hasNext;
	private boolean refreshing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_feed, null);
		emptyText = (TextView) view.findViewById(R.id.page_feed_empty_text);
		listView = (PullToRefreshListView) view.findViewById(R.id.page_feed_listview);
		feeds = new ArrayList<Feed>();
		// The adapter gets this handler, so row taps come back as messages that FeedMessageHandler
		// handles on this fragment.
		handler = new Handler(new FeedMessageHandler());
		adapter = new FeedAdapter(getActivity(), handler);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				lastId = 0;
				fetchFeeds();
				refreshing = true;
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				// The size check guards get(size - 1) on an empty list; the cursor is the last
				// held feed's id, e.g. rows ending in feed 57 ask for lastId 57.
				if (hasNext && feeds.size() > 0) {
					Feed feed = feeds.get(feeds.size() - 1);
					lastId = feed.getFeedId();
					fetchFeeds();
				}
			}
		});
		loadFeeds();
		return view;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only becoming visible matters, and loadFeeds then fetches only when nothing is held, so
		// showing this fragment again does not refetch a filled list.
		if (!hidden) {
			loadFeeds();
		}
	}
	
	public void loadFeeds() {
		if (feeds.isEmpty()) {
			lastId = 0;
			fetchFeeds();
		}
	}
	
	private void fetchFeeds() {
		// The progress dialog appears only for a load into an empty list; paging and refreshes of
		// a filled list rely on the list's own indicator.
		if (feeds.isEmpty()) {
			showProgress(getString(R.string.common_loading));
		}
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("lastId", lastId);
		param.putInt("pageSize", 20);
		RequestManager.getInstance().request(APIConfig.API.GetFeedList, param, feedCallback);
	}
	
	private ResponseCallback feedCallback = new ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an older cursor that comes after a pull to refresh is dropped.
			if (!String.valueOf(lastId).equals(params.get("lastId"))) {
				return;
			}
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> flist = JsonUtils.getObjectList(jsonData, "feeds");
				// Cursor 0 replaces the kept feeds; any other cursor appends the new ones after
				// them.
				if (lastId == 0) {
					feeds.clear();
				}
				// The empty hint shows only when both this answer and the kept list are empty.
				if (flist.isEmpty() && feeds.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					emptyText.setText(R.string.feed_empty_hint);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					for(JSONObject jj : flist) {
						Feed feed = Feed.parseFeed(jj);
						feeds.add(feed);
					}
					adapter.setItems(feeds);
					adapter.notifyDataSetChanged();
				}
			} else {
				// A failed answer leaves the list, cursor and hasNext as they were.
				showToast(R.string.feed_load_fail);
			}
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.feed_load_fail);
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 100: returning from the feed detail screen
		if (requestCode == 100) {
			if (resultCode == getActivity().RESULT_OK && data != null) {
				// A missing feedId reads as 0; the loop updates only the first feed with a
				// matching id and changes nothing if none matches.
				int feedId = data.getIntExtra("feedId", 0);
				int cmtCount = data.getIntExtra("cmtCount", 0);
				int praiseCount = data.getIntExtra("praiseCount", 0);
				for (Feed feed : feeds) {
					if (feed.getFeedId() == feedId) {
						feed.setCommentCount(cmtCount);
						feed.setPraiseCount(praiseCount);
						break;
					}
				}
				adapter.setItems(feeds);
				adapter.notifyDataSetChanged();
			}
		}
	}

	private class FeedMessageHandler implements Handler.Callback {
		private void openFeedDetail(Feed feed) {
			Intent intent = new Intent(getActivity(), PageFeedDetail.class);
			// The whole feed goes into the intent, so Feed has to be Parcelable or Serializable
			// for this putExtra to compile.
			intent.putExtra("feed", feed);
			// Request code 100 routes the returned counts to onActivityResult above.
			startActivityForResult(intent, 100);
		}
		
		private void openUserProfile(User user) {
			Intent intent = new Intent(getActivity(), PageUser.class);
			intent.putExtra("uid", user.getmUserId());
			intent.putExtra("userName", user.getmUserName());
			startActivity(intent);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// messages sent by the adapter: 100 opens a feed, 200 opens a user
			switch (msg.what) {
			case 100:
				openFeedDetail((Feed) msg.obj);
				break;
			case 200:
				openUserProfile((User) msg.obj);
				break;
			}
			// Returning false lets the Handler run its own handleMessage as well, which is not
			// overridden here.
			return false;
		}
	}
}
