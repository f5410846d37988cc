/*
 * Shows SystemMsg rows as SystemMsgItem views bound to the message alone. The Handler given to the
 * constructor is not passed on.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.SystemMsgItem;
import com.pelnonor.lianke.model.SystemMsg;

public class SystemMsgAdapter extends BaseItemAdapter<SystemMsg> {

	public SystemMsgAdapter(Context context, Handler handler) {
		super(context, handler);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A null convertView gets a new SystemMsgItem. Otherwise the recycled one is rebound to
		// this position's message.
		SystemMsgItem view = (SystemMsgItem) convertView;
		if(view == null) {
			view = new SystemMsgItem(context);
		}
		
		final SystemMsg systemMsg = getItem(position); 
		view.bind(systemMsg);
		return view;
	}

}
