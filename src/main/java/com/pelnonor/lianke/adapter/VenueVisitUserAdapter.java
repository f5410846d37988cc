/*
 * Shows User rows as VenueVisitUserItem views bound to the user alone. The constructor's Handler
 * is kept but is not passed to the rows.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.VenueVisitUserItem;
import com.pelnonor.lianke.model.User;

public class VenueVisitUserAdapter extends BaseItemAdapter<User> {

	public VenueVisitUserAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView gets a new VenueVisitUserItem. Otherwise the recycled one is rebound
		// to this position's user.
		VenueVisitUserItem view = (VenueVisitUserItem) convertView;
		if(view == null) {
			view = new VenueVisitUserItem(context);
		}
		
		final User user = getItem(position); 
		view.bind(user);
		return view;
	}

}
