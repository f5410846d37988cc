/*
 * Shows Feed rows as ImageWallItem views without a Handler. Each item gets its feed, its position
 * and the whole list.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnonor.lianke.adapteritem.ImageWallItem;
import com.pelnonor.lianke.model.Feed;

public class ImageWallAdapter extends BaseItemAdapter<Feed> {

	public ImageWallAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageWallItem item = (ImageWallItem) convertView;
		if(item == null) {
			item = new ImageWallItem(context);
		}
		
		final Feed feed = getItem(position);
		item.bind(feed, position);
		// getItems returns the adapter's own list, which setItems clears and refills in place.
		// Because of this, the item keeps seeing the current feeds.
		item.setFeedList(getItems());
		return item;
	}

}
