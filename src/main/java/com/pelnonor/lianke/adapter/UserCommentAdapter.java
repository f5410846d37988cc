/*
 * Shows Comment rows as UserCommentItem views, binding each one with its comment and the
 * constructor's Handler.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.UserCommentItem;
import com.pelnonor.lianke.model.Comment;

public class UserCommentAdapter extends BaseItemAdapter<Comment> {

	public UserCommentAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the list handing back only views this adapter made. A null
		// convertView gets a new UserCommentItem.
		UserCommentItem view = (UserCommentItem) convertView;
		if(view == null) {
			view = new UserCommentItem(context);
		}
		
		final Comment userComment = getItem(position); 
		view.bind(userComment, handler);
		return view;
	}

}
