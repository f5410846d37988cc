package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for list adapters. It keeps its own copy of the items, and subclasses supply getView.
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

	protected Context 			context;
	protected Handler 			handler;
	protected LayoutInflater 	inflater;
	protected List<T>			items = new ArrayList<T>();
	
	public BaseItemAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
	}

	public BaseItemAdapter(Context context) {
		this(context, null);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows are identified only by position.
		return 0;
	}

	/**
	 * The given list is copied, so later changes to it do not show until set again. Null leaves
	 * the adapter empty; the adapter's own list (getItems) is kept as it is.
	 */
	public void setItems(List<T> items) {
		if(items != this.items) {
			this.items.clear();
			if(items != null) {
				this.items.addAll(items);
			}
		}
		
		notifyDataSetChanged();
	}

	public void setData(List<T> items) {
		setItems(items);
	}
	
	/**
	 * This is the adapter's internal list itself, not a copy.
	 */
	public List<T> getItems() {
		return this.items;
	}
	
}
