/*
 * Shows Special rows as PoiSpecialItem views. The Handler is kept by the base class but is not
 * passed to the rows, which get only their Special.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.PoiSpecialItem;
import com.pelnonor.lianke.model.Special;

public class PoiSpecialAdapter extends BaseItemAdapter<Special> {

	public PoiSpecialAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView gets a new PoiSpecialItem. Otherwise the recycled one is rebound.
		PoiSpecialItem view = (PoiSpecialItem) convertView;
		if(view == null) {
			view = new PoiSpecialItem(context);
		}
		
		final Special special = getItem(position);
		view.bind(special);
		return view;
	}

}
