/*
 * Shows Stamp rows as StampItem views, each bound with its stamp and the constructor's Handler.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.StampItem;
import com.pelnonor.lianke.model.Stamp;

public class StampAdapter extends BaseItemAdapter<Stamp> {

	public StampAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on the list handing back only views this adapter made. A null
		// convertView gets a new StampItem.
		StampItem view = (StampItem) convertView;
		if(view == null) {
			view = new StampItem(context);
		}
		
		final Stamp stamp = getItem(position);
		view.bind(stamp, handler);
		return view;
	}

}
