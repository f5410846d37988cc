/*
 * Shows Mayorship rows as MayorshipItem views. The Handler given to the constructor is kept, but
 * each row is bound to its mayorship only.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.MayorshipItem;
import com.pelnonor.lianke.model.Mayorship;

public class MayorshipAdapter extends BaseItemAdapter<Mayorship> {

	public MayorshipAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView gets a new MayorshipItem. Otherwise the recycled one is rebound to
		// the entry at this position.
		MayorshipItem view = (MayorshipItem) convertView;
		if(view == null) {
			view = new MayorshipItem(context);
		}
		
		Mayorship mayorship = getItem(position);
		view.bind(mayorship);
		return view;
	}

}
