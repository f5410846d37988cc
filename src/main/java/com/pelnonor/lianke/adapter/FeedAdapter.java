/*
 * Shows Feed rows as FeedItem views, binding each one with its feed and the constructor's Handler.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.FeedItem;
import com.pelnonor.lianke.model.Feed;

public class FeedAdapter extends BaseItemAdapter<Feed> {

	public FeedAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the list handing back only views this adapter made. A null
		// convertView gets a new FeedItem.
		FeedItem view = (FeedItem) convertView;
		if(view == null) {
			view = new FeedItem(context);
		}
		
		final Feed feed = getItem(position);
		view.bind(feed, handler);
		return view;
	}

}
