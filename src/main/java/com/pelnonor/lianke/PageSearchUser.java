/*
 * Runs a friend search. The typed name is sent to the server 20 users per page, and each answer is
 * added to one shared users list that FriendAdapter shows. Pull to refresh and the search button
 * both reset to page 1, so that page's answer replaces the list. Scrolling to the last row asks
 * for the next page only while the server's hasNext flag allows it. The adapter reports row taps
 * as Handler messages, which open a profile or send an add or accept request; those answers change
 * the friend state of the matching user in place and redraw the list.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.FriendAdapter;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 好友搜索界面
 */
public class PageSearchUser extends BaseActivity {

	private View backView;
	private EditText searchInput;
	private PullToRefreshListView listView;
	private TextView searchButton;
	private TextView emptyView;

	/**
	 * Holds every page loaded for the current search. It is cleared only when a page 1 answer
	 * arrives, and the same instance is handed to the adapter each time.
	 */
	private ArrayList<User> users;
	private FriendAdapter adapter;
	private Handler handler;
	/**
	 * Re-read from the input box on every search() call, so a later page is asked for with
	 * whatever text the box holds at that moment.
	 */
	private String keyword;
	/**
	 * The page most recently asked for. searchCallback drops any answer whose page parameter
	 * differs from it, and rollBackPage steps it back after a failure.
	 */
	private int page = 1;
	/**
	 * Taken from each successful answer. It is cleared as soon as a next page is requested, so
	 * repeated last-item events send only one request.
	 */
	private boolean hasNext;

	/**
	 * Set only by a pull to refresh, so the callbacks close the pull header just in that case.
	 */
	private boolean refreshing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_search_user);

		backView = findViewById(R.id.page_search_user_back);
		searchInput = (EditText) findViewById(R.id.page_search_user);
		listView = (PullToRefreshListView) findViewById(R.id.page_search_user_listview);
		searchButton = (TextView) findViewById(R.id.page_search_user_btn);
		emptyView = (TextView) findViewById(R.id.page_search_user_empty_ext);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Resetting to page 1 makes the answer clear the old results instead of appending
				// to them.
				page = 1;
				search();
			}
		});

		listView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		users = new ArrayList<User>();
		// Gives the adapter a way to report row actions back here; MessageCallback decides what
		// each message does.
		handler = new Handler(new MessageCallback());
		adapter = new FriendAdapter(this, handler);
		adapter.setActivityName(PageSearchUser.class.getSimpleName());
		listView.setAdapter(adapter);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Page 1 makes the answer replace the list. The refreshing flag tells whichever
				// callback answers to close the header.
				page = 1;
				search();
				refreshing = true;
			}
		});

		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (hasNext) {
					// No further page is asked for until this one answers.
					hasNext = false;
					// For example, after page 2 has loaded with hasNext true, this asks for page
					// 3.
					page = page + 1;
					search();
				}
			}
		});

	}

	private void search() {
		keyword = searchInput.getText().toString();
		// An empty box sends no request and leaves page and hasNext as they were.
		if (TextUtils.isEmpty(keyword)) {
			showToast(R.string.friend_search_input_hint);
			// No request is made, so a pull's header is closed here.
			listView.onRefreshComplete();
		} else {
			// The blocking progress dialog appears only for a first load; later pages load under
			// the rows already shown.
			if (users.isEmpty()) {
				showProgress(getString(R.string.common_loading));
			}
			RequestParams param = CommonUtils.buildCommonParams();
			param.put("userName", keyword);
			param.putInt("page", page);
			// The page size is fixed at 20 and is not read back from the answer.
			param.putInt("pageSize", 20);
			RequestManager.getInstance().request(APIConfig.API.SearchUser,
					param, searchCallback);
		}
	}

	private com.pelnonor.lianke.server.ResponseCallback searchCallback = new com.pelnonor.lianke.server.ResponseCallback() {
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

				// The flag is refreshed on every successful page, so a last page sets it false and
				// stops further scroll loads.
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> ulist = JsonUtils.getObjectList(jsonData,
						"user");

				// Clearing happens before the empty check, so a page 1 answer with no users shows
				// the empty view even if rows were shown before.
				if (page == 1) {
					users.clear();
				}
				// empty
				if (ulist.isEmpty() && users.isEmpty()) {
					// The empty view appears only when the whole list is empty. An empty later
					// page keeps the rows already loaded.
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);

					for (JSONObject jj : ulist) {
						User user = User.parseUser(jj);
						users.add(user);
					}
					adapter.setItems(users);
					adapter.notifyDataSetChanged();
				}

			} else {
				showToast(R.string.friend_search_fail);
				// Steps a failed later page back so the same page can be asked for again.
				rollBackPage();
			}
			// The header is closed only after the answer is handled, so it stays open for the
			// whole refresh.
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}

		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.friend_search_fail);
			// A network failure undoes the page step the same way a server failure does.
			rollBackPage();
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
	};

	/**
	 * Dispatches the adapter's messages by msg.what: 100 opens the profile, 1 sends an add request
	 * and 3 sends an accept request. Any other code does nothing. It returns false, so the
	 * Handler's own handleMessage still runs afterwards.
	 */
	private class MessageCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			// Every handled code expects a User in msg.obj.
			User user = (User) msg.obj;
			switch (msg.what) {
			case 100:
				openProfile(user);
				break;
			case 1:
				addFriend(user);
				break;
			case 3:
				acceptFriend(user);
				break;
			}
			return false;
		}

		private void addFriend(User user) {
			showProgress(getString(R.string.friend_add_ing));
			RequestParams param = CommonUtils.buildCommonParams();
			// The callback reads this userId back from the request parameters to find the row to
			// update.
			param.putInt("userId", user.getmUserId());
			RequestManager.getInstance().request(APIConfig.API.AddFriend,
					param, addFriendCallback);
		}

		private void acceptFriend(User user) {
			showProgress(getString(R.string.friend_accept_ing));
			RequestParams param = CommonUtils.buildCommonParams();
			param.putInt("userId", user.getmUserId());
			RequestManager.getInstance().request(APIConfig.API.AcceptFriend,
					param, acceptFriendCallback);
		}

		private void openProfile(User user) {
			Intent intent = new Intent(PageSearchUser.this, PageUser.class);
			intent.putExtra("uid", user.getmUserId());
			intent.putExtra("userName", user.getmUserName());
			startActivity(intent);
		}

	}

	private com.pelnonor.lianke.server.ResponseCallback addFriendCallback = new com.pelnonor.lianke.server.ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				showToast(R.string.friend_add_success);

				// The id comes from the request, not the response. If that user is no longer in
				// the list, for example after a refresh cleared it, no row changes.
				int userId = Integer.parseInt(params.get("userId"));
				for (User user : users) {
					// Only the first row with that id is changed, because the loop breaks after
					// it.
					if (user.getmUserId() == userId) {
						// add friend
						user.setmFriendStat(2);
						break;
					}
				}

				adapter.setItems(users);
				adapter.notifyDataSetChanged();

			} else {
				showToast(R.string.friend_add_fail);
			}
		}

		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.friend_add_fail);
		}
	};

	private com.pelnonor.lianke.server.ResponseCallback acceptFriendCallback = new com.pelnonor.lianke.server.ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				showToast(R.string.friend_accept_success);

				// Works like the add callback, but the matching row is set to friend state 1.
				int userId = Integer.parseInt(params.get("userId"));
				for (User user : users) {
					if (user.getmUserId() == userId) {
						user.setmFriendStat(1);
						break;
					}
				}

				adapter.setItems(users);
				adapter.notifyDataSetChanged();

			} else {
				showToast(R.string.friend_accept_fail);
			}
		}

		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.friend_accept_fail);
		}
	};

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// Page 1 is never rolled back. For example, if page 3 fails, page goes back to 2 and
		// hasNext becomes true, so the next scroll to the end asks for page 3 again.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
