/*
 * Shows a user's profile, with name, last check-in and head icon taken from GetUserDetail. The
 * layout switches between the signed-in user's own sections and another user's sections by
 * comparing the shown id with the one in UserPrefs. The id starts as the stored one, can be
 * replaced with setUserId, and is saved and restored when the fragment is recreated. For another
 * user, the server's friendStatus sets the add-friend button's text, and a tap on it sends
 * AddFriend or AcceptFriend. Other taps open screens, most of them given the shown user's id.
 */
package com.pelnonor.lianke.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonor.lianke.PageCheckinHistory;
import com.pelnonor.lianke.PageFriendList;
import com.pelnonor.lianke.PageFriendRequestList;
import com.pelnonor.lianke.PageImageWall;
import com.pelnonor.lianke.PageMayorship;
import com.pelnonor.lianke.PageMyPoiSpecial;
import com.pelnonor.lianke.PageSearchUser;
import com.pelnonor.lianke.PageStampList;
import com.pelnonor.lianke.PageVisitUserList;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.prefs.UserPrefs;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import org.json.JSONObject;

public class MeFragment extends BaseFragment implements View.OnClickListener {
	
	private ImageView headIcon;
	private TextView usernameView;
	private TextView checkinView;
	private TextView addFriendButton;
	private View checkinListView;
	private View uploadPicView;
	private View mayorshipView;
	private View poiSpecialView;
	private View stampView;
	
	//following are user owned
	private View friendListView;
	private View visitFriendView;
	private View friendRequestView;
	private View searchFriendView;
	
	//following are other people
	private View himCheckinListView;
	private View himUploadPicView;
	private View himMayorshipView;
	private View himFriendView;
	
	//followings are layout views
	private View extraInfoView;
	private View friendInfoView;
	private View himInfoView;
	private View middleDividerView;
	
	/**
	 * Read once when the fragment is built; setUserId or a restored state can replace it, and
	 * loadUserDetail sends whatever value it holds when the view is made.
	 */
	private int userId = UserPrefs.getUserId();
	private int friendStatus; // 0, not friend; 1, is friend; 2, friend request sent; 3, friend request received; others are invalid
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the id keeps a recreated fragment showing the same user instead of falling
		// back to the stored one.
		if (savedInstanceState != null) {
			userId = savedInstanceState.getInt("userId", userId);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("userId", userId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_me, null);
		
		headIcon = (ImageView) view.findViewById(R.id.page_me_info_headicon);
		usernameView = (TextView) view.findViewById(R.id.page_me_info_username);
		checkinView = (TextView) view.findViewById(R.id.page_me_info_checkin);
		addFriendButton = (TextView) view.findViewById(R.id.page_me_info_add_friend);
		
		checkinListView = view.findViewById(R.id.page_me_checkin_list);
		uploadPicView = view.findViewById(R.id.page_me_upload_pic);
		mayorshipView = view.findViewById(R.id.page_me_my_mayorship);
		poiSpecialView = view.findViewById(R.id.page_me_poi_special);
		stampView = view.findViewById(R.id.page_me_stamp);
		
		friendListView = view.findViewById(R.id.page_me_friend_list);
		visitFriendView = view.findViewById(R.id.page_me_visit_friend);
		friendRequestView = view.findViewById(R.id.page_me_friend_request);
		searchFriendView = view.findViewById(R.id.page_me_search_friend);
		
		himCheckinListView = view.findViewById(R.id.page_me_him_checkin_list);
		himUploadPicView = view.findViewById(R.id.page_me_him_upload_pic);
		himMayorshipView = view.findViewById(R.id.page_me_him_mayorship);
		himFriendView = view.findViewById(R.id.page_me_him_friend);
		
		extraInfoView = view.findViewById(R.id.page_me_extra_info);
		friendInfoView = view.findViewById(R.id.page_me_friend_info);
		himInfoView = view.findViewById(R.id.page_me_him_info);
		middleDividerView = view.findViewById(R.id.page_me_middle_divider);
		
		addFriendButton.setOnClickListener(this);
		checkinListView.setOnClickListener(this);
		uploadPicView.setOnClickListener(this);
		mayorshipView.setOnClickListener(this);
		poiSpecialView.setOnClickListener(this);
		stampView.setOnClickListener(this);
		
		friendListView.setOnClickListener(this);
		visitFriendView.setOnClickListener(this);
		friendRequestView.setOnClickListener(this);
		searchFriendView.setOnClickListener(this);
		
		himCheckinListView.setOnClickListener(this);
		himUploadPicView.setOnClickListener(this);
		himMayorshipView.setOnClickListener(this);
		himFriendView.setOnClickListener(this);
		
		// Details load each time the view is made, so a recreated view asks the server again.
		loadUserDetail();
		
		return view;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.page_me_info_add_friend) {
			// Only status 0 (send a request) and 3 (accept one) act; 1, 2 and any other value
			// ignore the tap.
			switch (friendStatus) {
			case 0: addFriend(); break;
			case 3: acceptFriend(); break;
			default:break;
			}
		} else {
			Intent intent = null;
			switch (view.getId()) {
			case R.id.page_me_checkin_list:
			case R.id.page_me_him_checkin_list:
				intent = new Intent(getActivity(), PageCheckinHistory.class);
				intent.putExtra("userId", userId);
				break;
			case R.id.page_me_upload_pic:
				// Both picture cases start their own intent and leave intent null, so the shared
				// start below does not run a second time.
				Intent mePicIntent = new Intent(getActivity(), PageImageWall.class);
				mePicIntent.putExtra("title", getString(R.string.me_pic_title));
				mePicIntent.putExtra("type", 2);
				mePicIntent.putExtra("uid", userId);
				startActivity(mePicIntent);
				break;
			case R.id.page_me_my_mayorship:
			case R.id.page_me_him_mayorship:
				intent = new Intent(getActivity(), PageMayorship.class);
				intent.putExtra("userId", userId);
				break;
			case R.id.page_me_poi_special:
				intent = new Intent(getActivity(), PageMyPoiSpecial.class);
				intent.putExtra("userId", userId);
				break;
			case R.id.page_me_stamp:
				intent = new Intent(getActivity(), PageStampList.class);
				// No user id is sent; the stamp list is only told it was opened with "user".
				intent.putExtra("from", "user");
				break;
				
			case R.id.page_me_friend_list:
			case R.id.page_me_him_friend:
				intent = new Intent(getActivity(), PageFriendList.class);
				intent.putExtra("userId", userId);
				break;
			case R.id.page_me_visit_friend:
				intent = new Intent(getActivity(), PageVisitUserList.class);
				intent.putExtra("userId", userId);
				break;
			case R.id.page_me_friend_request:
				// The request list and the user search are opened without the shown user's id.
				intent = new Intent(getActivity(), PageFriendRequestList.class);
				break;
			case R.id.page_me_search_friend:
				intent = new Intent(getActivity(), PageSearchUser.class);
				break;

			case R.id.page_me_him_upload_pic:
				// The other user's wall gets the same type 2 and uid as the own wall and differs
				// only in its title.
				Intent picIntent = new Intent(getActivity(), PageImageWall.class);
				picIntent.putExtra("title", getString(R.string.user_pic_title));
				picIntent.putExtra("type", 2);
				picIntent.putExtra("uid", userId);
				startActivity(picIntent);
				break;
			}
			if (intent != null) {
				startActivity(intent);
			}
		}
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	private void loadUserDetail() {
		showProgress(getString(R.string.me_user_detail_loading));
		RequestParams params = CommonUtils.buildCommonParams();
		params.putInt("userId", userId);
		RequestManager.getInstance().request(APIConfig.API.GetUserDetail, params, userCallback);
	}
	
	private ResponseCallback userCallback = new ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			// A fragment gone before the answer came (its page closed or made again) shows nothing.
			if (!isAdded()) {
				return;
			}
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				showToast(R.string.me_user_detail_load_success);
				JSONObject jsonData = result.getJsonData();
				// The user fields are read from the nested "user" object, while friendStatus is
				// read from the top level of the data.
				JSONObject userData = JsonUtils.getObject(jsonData, "user");
				String userName = JsonUtils.getString(userData, "userName");
				String iconUrl = JsonUtils.getString(userData, "iconUrl");
				String lastCheckIn = JsonUtils.getString(userData, "lastCheckIn");
				usernameView.setText(userName);
				// The last check-in value is placed into a formatted string resource rather than
				// shown bare.
				checkinView.setText(getString(R.string.me_last_checkin, lastCheckIn));
				// The icon is asked for at 80 dp, converted to pixels for this screen.
				ImageLoader.getInstance().displayImage(iconUrl, headIcon, CommonUtils.dpToPx(80));
				
				// The own-user layout shows the extra, friend and divider sections and hides the
				// other-user section and the add-friend button.
				if (userId == UserPrefs.getUserId()) {
					// this is current user
					extraInfoView.setVisibility(View.VISIBLE);
					friendInfoView.setVisibility(View.VISIBLE);
					middleDividerView.setVisibility(View.VISIBLE);
					himInfoView.setVisibility(View.GONE);
					addFriendButton.setVisibility(View.GONE);
				} else {
					// this is other people
					extraInfoView.setVisibility(View.GONE);
					friendInfoView.setVisibility(View.GONE);
					middleDividerView.setVisibility(View.GONE);
					himInfoView.setVisibility(View.VISIBLE);
					friendStatus = JsonUtils.getInt(jsonData, "friendStatus");
					// A status outside 0 to 3 matches no case and leaves the button as the layout
					// or an earlier answer left it.
					switch (friendStatus) {
					case 0: // not friend
						addFriendButton.setVisibility(View.VISIBLE);
						addFriendButton.setText(R.string.me_add_friends_request);
						break;
					case 1: // is friend
						addFriendButton.setVisibility(View.GONE);
						break;
					case 2: //friend request sent
						addFriendButton.setVisibility(View.VISIBLE);
						addFriendButton.setText(R.string.me_has_send_friend_request);
						break;
					case 3: //friend request received
						addFriendButton.setVisibility(View.VISIBLE);
						addFriendButton.setText(R.string.me_accept_friend);
						break;
					}
				}
			} else {
				showToast(R.string.me_user_detail_load_fail);
			}
		}
		
		@Override
		public void onFailure(int status) {
			// Same check as in onSuccess: a fragment no longer added ignores the failure and shows
			// nothing.
			if (!isAdded()) {
				return;
			}
			showToast(R.string.me_user_detail_load_fail);
			dismissProgress();
		}
	};
	
	/**
	 * add friend
	 */
	private void addFriend() {
		// Reached only from onClick with status 0; the userId sent is the shown user, not the
		// signed-in one.
		showProgress(getString(R.string.friend_add_ing));
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("userId", userId);
		RequestManager.getInstance().request(APIConfig.API.AddFriend, param, new ResponseCallback() {
			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				dismissProgress();
				ResponseResult result = CommonUtils.parseResponse(content);
				if (result.isSuccess()) {
					showToast(R.string.friend_add_success);
					// Success hides the button so no second request can be sent from it;
					// friendStatus keeps its old value.
					addFriendButton.setVisibility(View.GONE);
				} else {
					showToast(R.string.friend_add_fail);
				}
			}
			@Override
			public void onFailure(int status) {
				dismissProgress();
				showToast(R.string.friend_add_fail);
			}
		});
	}
	
	/**
	 * accept friend request
	 */
	private void acceptFriend() {
		// Reached only from onClick with status 3; on success the button hides just as in
		// addFriend.
		showProgress(getString(R.string.friend_accept_ing));
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("userId", userId);
		RequestManager.getInstance().request(APIConfig.API.AcceptFriend, param, new ResponseCallback() {
			@Override
			public void onSuccess(JSONObject content, RequestParams params) {
				dismissProgress();
				ResponseResult result = CommonUtils.parseResponse(content);
				if (result.isSuccess()) {
					showToast(R.string.friend_accept_success);
					addFriendButton.setVisibility(View.GONE);
				} else {
					showToast(R.string.friend_accept_fail);
				}
			}
			@Override
			public void onFailure(int status) {
				dismissProgress();
				showToast(R.string.friend_accept_fail);
			}
		});
	}
}
