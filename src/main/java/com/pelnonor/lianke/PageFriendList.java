/*
 * Lists the friends of the user whose id came in the intent, twenty a page, with pull to refresh
 * and loading of further pages when the end scrolls into view. loadFriends sends the current page,
 * and friendListCallback replaces or extends the shared friends list, dropping answers for a page
 * no longer current. The adapter gets a Handler whose callback treats message 100 as opening a
 * profile and 2 as asking to remove a friend; a confirmed removal sends a request whose answer
 * removes that user locally. Whether the id is the signed-in user's decides the title and the
 * adapter's isMe flag.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * 好友列表
 */
public class PageFriendList extends BaseActivity {
	
	private View backButton;
	private TextView titleText;
	private TextView emptyText;
	
	private FriendAdapter friendAdapter;
	private Handler callbackHandler;
	
	private PullToRefreshListView pullListView;
	
	/**
	 * Whose friends are shown; 0 when the extra is missing. Compared with the signed-in id to pick
	 * the title and isMe.
	 */
	private int userId;
	/**
	 * Page the latest list request is for, starting at 1; the list callback compares it with the
	 * answer's page to drop stale answers.
	 */
	private int page = 1;
	/**
	 * Starts false and is set only by an answer or rollBackPage, so paging waits for the first
	 * answer.
	 */
	private boolean hasNext;
	/**
	 * Set by a pull to refresh so the list callbacks end the refresh animation.
	 */
	private boolean pullRefreshing = false;
	
	/**
	 * Handed to the adapter by setItems; page 1 answers clear it and confirmed removals take from
	 * it.
	 */
	private ArrayList<User> friends;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_list);
		
		backButton = findViewById(R.id.page_list_back);
		titleText = (TextView) findViewById(R.id.page_list_title);
		emptyText = (TextView) findViewById(R.id.page_list_empty_text);
		pullListView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		friends = new ArrayList<User>();
		
		userId = getIntent().getExtras().getInt("userId", 0);
		if (userId == UserPrefs.getUserId()) {
			titleText.setText(R.string.friend_my_title);
		} else {
			titleText.setText(R.string.friend_him_title);
		}
		
		callbackHandler = new Handler(new FriendMessageCallback());
		
		friendAdapter = new FriendAdapter(this, callbackHandler);
		if (userId == UserPrefs.getUserId()) {
			friendAdapter.setIsMe(true);
		} else {
			friendAdapter.setIsMe(false);
		}
		friendAdapter.setActivityName(PageFriendList.class.getSimpleName());
		
		pullListView.setAdapter(friendAdapter);
		pullListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				
				// The label records when this refresh began, formatted with the application
				// context.
				String label = DateUtils.formatDateTime(PageFriendList.this.getApplicationContext(), 
						System.currentTimeMillis(),
	                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
	                            | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				page = 1;
				loadFriends();
				
				pullRefreshing = true;
			}
		});
		pullListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (hasNext) {
					// No further page is asked for until this one answers.
					hasNext = false;
					page++;
					loadFriends();
				}
			}
		});
		
		loadFriends();
	}
	
	private void loadFriends() {
		// The loading dialog shows only while nothing is listed, so paging and refreshing over
		// existing rows stay silent; the callbacks dismiss it either way.
		if (friends.isEmpty()) {
			showProgress(getString(R.string.common_loading));
		}
		
		RequestParams param = CommonUtils.buildCommonParams();
		param.put("userId", userId);
		param.put("page", page);
		// Twenty per page; hasNext in the answer decides whether the next page is fetched.
		param.put("pageSize", 20);
		
		RequestManager.getInstance().request(
				APIConfig.API.GetFriends, 
				param, 
				friendListCallback);
	}
	
	private ResponseCallback removeCallback = new ResponseCallback() {
		
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				showToast(R.string.friend_remove_success);
				
				// This local userId is the removed friend's id read back from the request's own
				// params, and it hides the field of the same name. The search leaves index equal
				// to the size when no row matches, e.g. with 3 friends and no match index is 3 and
				// nothing is removed.
				int userId = Integer.parseInt(params.getValue("userId"));
				int index = 0;
				for (User user : friends) {
					if (user.getmUserId() == userId) {
						break;
					}
					index++;
				}
				
				if (index < friends.size()) {
					friends.remove(index);
				}
				
				friendAdapter.setItems(friends);
				friendAdapter.notifyDataSetChanged();
			} else {
				showToast(R.string.friend_remove_fail);
			}
		}
		
		@Override
		public void onFailure(int status) {
			dismissProgress();
			
			showToast(R.string.friend_remove_fail);
		}
	};
	
	private ResponseCallback friendListCallback = new ResponseCallback() {
		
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
				List<JSONObject> ulist = JsonUtils.getObjectList(jsonData, "user");
				
				// Page 1 answers, from the first load or a refresh, start the list over; later
				// pages append.
				if (page == 1) {
					friends.clear();
				}
				
				// With nothing to show the whole list is hidden in favour of the empty text; any
				// later non-empty answer shows it again.
				if (ulist.isEmpty() && friends.isEmpty()) {
					pullListView.setVisibility(View.GONE);
					emptyText.setVisibility(View.VISIBLE);
					
					emptyText.setText(R.string.friend_list_empty);
				} else {
					pullListView.setVisibility(View.VISIBLE);
					emptyText.setVisibility(View.GONE);
					
					for (JSONObject jj : ulist) {
						User user = User.parseUser(jj);
						friends.add(user);
					}
					
					friendAdapter.setItems(friends);
					friendAdapter.notifyDataSetChanged();
					
					if (page == 1) {
						pullListView.onRefreshComplete();
					}
				}
			} else {
				showToast(R.string.friend_list_fail);
				// The page steps back so a failed later page is asked for again on the next
				// scroll.
				rollBackPage();
			}
			
			if (pullRefreshing) {
				pullListView.onRefreshComplete();
				pullRefreshing = false;
			}
		}
		
		@Override
		public void onFailure(int status) {
			dismissProgress();
			
			showToast(R.string.friend_list_fail);
			rollBackPage();
			
			if (pullRefreshing) {
				pullListView.onRefreshComplete();
				pullRefreshing = false;
			}
		}
	};
	
	private class FriendMessageCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			
			// What 100 opens the profile of the User in obj and what 2 asks before removing that
			// user. Returning false lets the Handler's own handleMessage run too.
			switch (msg.what) {
				case 100:
					openUserPage((User)msg.obj);
					
					break;
				
				case 2:
					showRemoveDialog((User)msg.obj);
					
					break;
					
				default:
					break;
			}
			
			return false;
		}
		
		private void showRemoveDialog(final User user) {
			
			final AlertDialog dlg = new AlertDialog.Builder(PageFriendList.this)
				.setTitle(R.string.common_hint)
				.setMessage(R.string.friend_remove_tip)
				.setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Only the confirm button sends the remove request; removeCallback
						// dismisses the progress dialog shown here.
						showProgress(getString(R.string.friend_remove_ing));
						
						RequestParams param = CommonUtils.buildCommonParams();
						param.put("userId", user.getmUserId());
						
						RequestManager.getInstance().request(
								APIConfig.API.RemoveFriend, 
								param, 
								removeCallback);
					}
				})
				.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
			dlg.show();
		}
		
		private void openUserPage(User user) {
			Intent intent = new Intent(PageFriendList.this, PageUser.class);
			intent.putExtra("uid", user.getmUserId());
			intent.putExtra("userName", user.getmUserName());
			
			startActivity(intent);
		}
	}

	/**
	 * A later page that failed is asked for again on the next scroll to the end.
	 */
	private void rollBackPage() {
		// E.g. a failed page 2 goes back to 1 with hasNext true; a failed page 1 changes nothing.
		if (page > 1) {
			page--;
			hasNext = true;
		}
	}
}
