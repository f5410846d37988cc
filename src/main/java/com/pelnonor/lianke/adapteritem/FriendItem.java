/*
 * Shows one user row whose buttons depend on the hosting screen, named by the activityName given
 * to bind. On the friend list, only a remove button appears, and only when isMe is true. On the
 * friend request list, both accept and decline appear. On any other screen, the layout follows the
 * user's friend status. Buttons and the avatar report clicks by sending the bound User to the
 * handler with a code: 100 avatar, 1 add, 2 remove, 3 accept, 4 decline.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.PageFriendList;
import com.pelnonor.lianke.PageFriendRequestList;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.util.CommonUtils;

public class FriendItem extends RelativeLayout {

	private ImageView iconView;
	private TextView nameView;
	private ImageView okButton;
	private ImageView noButton;
	private Handler handler;
	private User user;
	private TextView tipView;
	private String activityName;
	private TextView lastCheckInView;
	private boolean isMe;

	public FriendItem(Context context) {
		this(context, null);
	}

	public FriendItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_friend_list, this);
		iconView = (ImageView) findViewById(R.id.item_friend_list_icon);
		nameView = (TextView) findViewById(R.id.item_friend_list_name);
		lastCheckInView = (TextView) findViewById(R.id.item_friend_last_checkin);
		okButton = (ImageView) findViewById(R.id.item_friend_list_ok_btn);
		noButton = (ImageView) findViewById(R.id.item_friend_list_no_btn);
		tipView = (TextView) findViewById(R.id.item_friend_list_tip);
	}

	/**
	 * activityName must be non-null, because equals is called on it; the caller passes a class's
	 * simple name, such as "PageFriendList".
	 */
	public void bind(final User user, Handler handler, String activityName, boolean isMe) {

		this.user = user;
		this.handler = handler;
		this.activityName = activityName;
		this.isMe = isMe;

		nameView.setText(user.getmUserName());
		lastCheckInView.setText(user.getmLastCheckIn());

		if (TextUtils.isEmpty(user.getmIconUrl())) {
			iconView.setImageResource(R.drawable.blank_boy);
		} else {
			ImageLoader.getInstance().displayImage(user.getmIconUrl(), iconView, CommonUtils.dpToPx(44));
		}
		
		// The listeners are reattached on each bind and read handler and user through
		// FriendItem.this, so a reused row reports the latest user.
		iconView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Message msg = null;
				// An avatar click is dropped when no handler was passed.
				if (FriendItem.this.handler != null) {
					msg = FriendItem.this.handler.obtainMessage(100, FriendItem.this.user);
					FriendItem.this.handler.sendMessage(msg);
				}
			}
		});

		// The check compares against getSimpleName, so the string must match the class name
		// exactly, without its package.
		if (this.activityName.equals(PageFriendList.class.getSimpleName())) {
			okButton.setVisibility(View.GONE);
			if (this.isMe) {
				noButton.setVisibility(View.VISIBLE);
			} else {
				noButton.setVisibility(View.GONE);
			}
			tipView.setVisibility(View.GONE);

			noButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Message msg = FriendItem.this.handler.obtainMessage(2, FriendItem.this.user);
					FriendItem.this.handler.sendMessage(msg);
				}
			});
		} else if (this.activityName.equals(PageFriendRequestList.class.getSimpleName())) {
			okButton.setVisibility(View.VISIBLE);
			// okButton is shared by several branches, so its image is set on every bind that shows
			// it: accept here, add or accept below.
			okButton.setImageResource(R.drawable.btn_accept_friend_press);
			noButton.setVisibility(View.VISIBLE);
			tipView.setVisibility(View.GONE);
			okButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Message msg = FriendItem.this.handler.obtainMessage(3, FriendItem.this.user);
					FriendItem.this.handler.sendMessage(msg);
				}
			});

			noButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Message msg = FriendItem.this.handler.obtainMessage(4, FriendItem.this.user);
					FriendItem.this.handler.sendMessage(msg);
				}
			});
		} else {

			// On other screens, the friend status decides the layout: 0 offers an add button, 1
			// shows the friend_my_title tip, 2 shows the friend_has_request tip, and 3 offers
			// accept. Any other value leaves the views as the previous bind set them.
			switch (this.user.getmFriendStat()) {
			case 0:
				okButton.setVisibility(View.VISIBLE);
				okButton.setImageResource(R.drawable.btn_add_friend_press);
				noButton.setVisibility(View.GONE);
				tipView.setVisibility(View.GONE);

				okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = FriendItem.this.handler.obtainMessage(1, FriendItem.this.user);
						FriendItem.this.handler.sendMessage(msg);
					}
				});
				break;
			case 1:
				okButton.setVisibility(View.GONE);
				noButton.setVisibility(View.GONE);
				tipView.setVisibility(View.VISIBLE);
				tipView.setText(R.string.friend_my_title);
				break;
			case 2:
				okButton.setVisibility(View.GONE);
				noButton.setVisibility(View.GONE);
				tipView.setVisibility(View.VISIBLE);
				tipView.setText(R.string.friend_has_request);
				break;
			case 3:
				okButton.setVisibility(View.VISIBLE);
				okButton.setImageResource(R.drawable.btn_accept_friend_press);
				noButton.setVisibility(View.GONE);
				tipView.setVisibility(View.GONE);

				okButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message msg = FriendItem.this.handler.obtainMessage(3, FriendItem.this.user);
						FriendItem.this.handler.sendMessage(msg);
					}
				});
				break;
			default:
				break;
			}
		}
	}

}
