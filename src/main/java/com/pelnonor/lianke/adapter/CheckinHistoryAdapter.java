/*
 * Shows check-in history as Feed rows, each drawn by a CheckinHistoryItem. The Handler passed in
 * is kept by the base class but is not given to the rows.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.CheckinHistoryItem;
import com.pelnonor.lianke.model.Feed;

public class CheckinHistoryAdapter extends BaseItemAdapter<Feed> {

	public CheckinHistoryAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the list handing back only views this adapter made. A null
		// convertView gets a new row.
		CheckinHistoryItem view = (CheckinHistoryItem) convertView;
		if(view == null) {
			view = new CheckinHistoryItem(context);
		}
		
		final Feed feed = getItem(position);
		view.bind(feed);
		return view;
	}

}
