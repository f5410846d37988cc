/*
 * Shows User rows as FriendItem views. Each row is bound with the user, the Handler, the activity
 * name and the isMe flag.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.FriendItem;
import com.pelnonor.lianke.model.User;

public class FriendAdapter extends BaseItemAdapter<User> {

	/**
	 * isMe starts false and activityName starts null until their setters run. Both are read on
	 * every bind, so a change reaches rows bound afterwards.
	 */
	private boolean isMe;
	private String activityName;
	
	public FriendAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	public void setActivityName(String name) {
		this.activityName = name;
	}
	
	public void setIsMe(boolean isme) {
		this.isMe = isme;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendItem view = (FriendItem) convertView;
		if(view == null) {
			view = new FriendItem(context);
		}
		
		User user = getItem(position);
		view.bind(user, handler, activityName, isMe);
		return view;
	}

}
