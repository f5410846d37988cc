/*
 * Shows Comment rows as CommentItem views. Each bind receives the comment and the Handler given to
 * the constructor.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.CommentItem;
import com.pelnonor.lianke.model.Comment;

public class CommentAdapter extends BaseItemAdapter<Comment> {

	public CommentAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is rebound to the comment at its new position, and a null convertView
		// gets a new CommentItem.
		CommentItem view = (CommentItem) convertView;
		if(view == null) {
			view = new CommentItem(context);
		}
		
		final Comment cmt = getItem(position);
		view.bind(cmt, handler);
		return view;
	}

}
