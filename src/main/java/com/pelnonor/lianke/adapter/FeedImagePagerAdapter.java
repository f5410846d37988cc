/*
 * Supplies one ViewImageItem page per Feed to a JazzyViewPager and binds each feed as its page is
 * created. setFeeds replaces the list, and setPager must be called before any page is created or
 * destroyed, because both callbacks use the pager to record and look up the view that belongs to
 * each position. isViewFromObject unwraps an OutlineContainer, since the pager may wrap each page
 * in one, which makes the object returned by instantiateItem that container's first child.
 */
package com.pelnonor.lianke.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.jfeinstein.jazzyviewpager.OutlineContainer;
import com.pelnonor.lianke.adapteritem.ViewImageItem;
import com.pelnonor.lianke.model.Feed;

import java.util.ArrayList;

public class FeedImagePagerAdapter extends PagerAdapter {
	
	private Context context;
	private ArrayList<Feed> feeds = new ArrayList<>();
	private JazzyViewPager pager;

	public FeedImagePagerAdapter(Context context) {
		this.context = context;
	}
	
	public void setFeeds(ArrayList<Feed> feeds) {
		this.feeds = feeds;
	}
	
	public void setPager(JazzyViewPager pager) {
		this.pager = pager;
	}

	@Override
	public int getCount() {
		// The count is read from whatever list setFeeds last stored, so replacing the list changes
		// the number of pages reported.
		return feeds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		if (view instanceof OutlineContainer) {
            return ((OutlineContainer) view).getChildAt(0) == object;
        } else {
            return view == object;
        }
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		// Removes the view that instantiateItem registered for this position, not object directly.
		container.removeView(pager.findViewFromObject(position));
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, final int position) {
		ViewImageItem item = new ViewImageItem(context);
		item.bind(feeds.get(position));
		container.addView(item);
		// Recording the item against its position is what lets destroyItem find it later through
		// findViewFromObject.
		pager.setObjectForPosition(item, position);
		return item;
    }
}
