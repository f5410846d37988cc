/*
 * Lists the users who visited a given user's page, loaded 20 at a time by the GetVisitUser
 * request. A pull to refresh restarts at page 1, and reaching the last row loads the next page.
 * The fields page, hasNext and isRefreshing connect the list listeners to the response callback,
 * which drops any answer for a page that is no longer current. Rows come from FriendAdapter, which
 * holds the Handler. MessageHandler turns the adapter's messages into add-friend, accept-friend or
 * open-profile actions. Their callbacks update the matching entry in users and hand the list to
 * the adapter again.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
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
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 最近来访的朋友
 */
public class PageVisitUserList extends BaseActivity{

	private View backButton;
	private TextView titleView;
	private TextView emptyTextView;
	private PullToRefreshListView listView;
	
	/**
	 * Read from the "userId" extra, which gives 0 when it is missing. The value is sent as
	 * "userId" with every page request.
	 */
	private int targetUserId;
	private ArrayList<User> users;
	private boolean isRefreshing;
	/**
	 * Starts false, so reaching the last row loads nothing until a page answer reports that more
	 * pages exist.
	 */
	private boolean hasNext;
	/**
	 * Page numbers start at 1. The value is both what the next request sends and what an answer
	 * must match to be used.
	 */
	private int page = 1;
	private FriendAdapter adapter;
	
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		
		isRefreshing = false;
		
		backButton = findViewById(R.id.page_list_back);
		titleView = (TextView) findViewById(R.id.page_list_title);
		emptyTextView = (TextView) findViewById(R.id.page_list_empty_text);
		
		titleView.setText(R.string.me_my_visit_friend);
		targetUserId = getIntent().getIntExtra("userId", 0);
		listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
		// This is the activity's own list. BaseItemAdapter.setItems copies it, so every change
		// here is followed by another setItems call.
		users = new ArrayList<User>();
		
		// Built before the adapter, because the adapter receives it in its constructor.
		handler = new Handler(new MessageHandler());
		adapter = new FriendAdapter(this, handler);
		adapter.setActivityName(PageVisitUserList.class.getSimpleName());
		listView.setAdapter(adapter);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		initFriendCallbacks();
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// The old rows stay on screen until a successful page 1 answer clears them in
				// visitListListener.
				page = 1;
				
				loadVisitUsers();
				isRefreshing = true;
			}
		});
		
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if(hasNext) {
					// No further page is asked for until this one answers.
					hasNext = false;
					// For example, after page 2 answered with hasNext true, this asks for page 3.
					page ++ ;
					loadVisitUsers();
				}
			}
		});
		
		loadVisitUsers();
	}
	
	private void initFriendCallbacks() {
		
		addFriendListener = new ResponseCallback() {
			
			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				dismissProgress();
				ResponseResult result = CommonUtils.parseResponse(content);
				if(result.isSuccess()) {
					showToast(R.string.friend_add_success);
					
					// The "userId" value put by addFriend comes back as text, so "42" becomes 42.
					// Only the first user with that id is changed, and then the loop stops.
					int userId = Integer.parseInt(params.getValue("userId"));
					for(User user : users) {
						if(user.getmUserId() == userId) {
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
		
		acceptFriendListener = new ResponseCallback() {
			
			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				dismissProgress();
				ResponseResult result = CommonUtils.parseResponse(content);
				if(result.isSuccess()) {
					showToast(R.string.friend_accept_success);
					
					int userId = Integer.parseInt(params.getValue("userId"));
					for(User user : users) {
						if(user.getmUserId() == userId) {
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
	}
	
	private ResponseCallback visitListListener = new ResponseCallback() {
		
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// An answer for an earlier page that comes after a pull to refresh is dropped.
			if(!String.valueOf(page).equals(params.get("page"))) {
				return;
			}
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if(result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
				List<JSONObject> ulist = JsonUtils.getObjectList(jsonData, "user");
				
				// Page 1 replaces the list, so a refresh does not repeat rows. Later pages are
				// appended.
				if(page == 1) {
					users.clear();
				}
				
				// The empty text shows only when this answer and the list are both empty. An empty
				// later page, such as page 3 after 40 rows, keeps the 40 rows on screen.
				if(ulist.isEmpty() && users.isEmpty()) {
					listView.setVisibility(View.GONE);
					emptyTextView.setVisibility(View.VISIBLE);
					emptyTextView.setText(R.string.visit_list_empty);
					
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyTextView.setVisibility(View.GONE);
					
					for(JSONObject jj : ulist) {
						User user = User.parseUser(jj);
						users.add(user);
					}
					
					adapter.setItems(users);
					adapter.notifyDataSetChanged();
					
					if(page == 1) {
						listView.onRefreshComplete();
					}
				}
			} else {
				showToast(R.string.visit_list_fail);
				rollBackPage();
			}
			
			// Runs after both a successful answer and a server-side failure, so the pull header
			// closes either way.
			if(isRefreshing) {
				listView.onRefreshComplete();
				isRefreshing = false;
			}
		}
		
		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.visit_list_fail);
			rollBackPage();
			
			if(isRefreshing) {
				listView.onRefreshComplete();
				isRefreshing = false;
			}
		}
	};
	
	/* 分页加载来访用户 */
	private void loadVisitUsers() {
		showProgress(getString(R.string.common_loading));
		
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("userId", targetUserId);
		param.putInt("page", page);
		param.putInt("pageSize", 20);
		
		// The answer goes to visitListListener, which compares the "page" the request was sent
		// with against the current page.
		RequestManager.getInstance().request(APIConfig.API.GetVisitUser, param, visitListListener);
	}
	
	private class MessageHandler implements Handler.Callback {
		
		private void addFriend(User user) {
			showProgress(getString(R.string.friend_add_ing));
			
			RequestParams param = CommonUtils.buildCommonParams();
			param.putInt("userId", user.getmUserId());
			
			RequestManager.getInstance().request(APIConfig.API.AddFriend, param, addFriendListener);
		}
		
		private void acceptFriend(User user) {
			showProgress(getString(R.string.friend_accept_ing));
			
			RequestParams param = CommonUtils.buildCommonParams();
			param.putInt("userId", user.getmUserId());
			
			RequestManager.getInstance().request(APIConfig.API.AcceptFriend, param, acceptFriendListener);
		}
		
		private void openUserPage(User user) {
			Intent intent = new Intent(PageVisitUserList.this, PageUser.class);
			intent.putExtra("uid", user.getmUserId());
			intent.putExtra("userName", user.getmUserName());
			startActivity(intent);
		}
		
		@Override
		public boolean handleMessage(Message msg) {
			// msg.obj is cast before the switch, so any message sent to this handler must carry a
			// User or null.
			User user = (User) msg.obj;
			switch(msg.what) {
			case 1:
				addFriend(user);
				break;
			case 3:
				acceptFriend(user);
				break;
			case 100:
				openUserPage(user);
				break;
			}
			// Returning false lets the Handler run its own handleMessage after this one. Any what
			// value other than the three cases does nothing here.
			return false;
		}
		
	}

	/**
	 * Assigned in initFriendCallbacks during onCreate; they stay null until then.
	 */
	private ResponseCallback addFriendListener;
	private ResponseCallback acceptFriendListener;

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// For example, a failed page 3 sets page back to 2 and hasNext to true. A failed page 1
		// leaves both unchanged.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
