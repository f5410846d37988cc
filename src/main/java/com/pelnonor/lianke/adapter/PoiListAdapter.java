/*
 * Shows POI rows as PoiListItem views, binding each one with its POI and the Handler passed to the
 * constructor.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.PoiListItem;
import com.pelnonor.lianke.model.POI;

public class PoiListAdapter extends BaseItemAdapter<POI> {

	public PoiListAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the list handing back only views this adapter made. A null
		// convertView gets a new PoiListItem.
		PoiListItem view = (PoiListItem) convertView;
		if(view == null) {
			view = new PoiListItem(context);
		}
		
		final POI poi = getItem(position);
		view.bind(poi, handler);
		return view;
	}

}
