/*
 * Shows the images of a list of feeds in a swipeable pager with a zoom transition. The feed list
 * and the page to open arrive in the starting intent's extras, FeedImagePagerAdapter receives both
 * the feeds and the pager, and the back view closes the screen.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.view.View;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.pelnonor.lianke.adapter.FeedImagePagerAdapter;
import com.pelnonor.lianke.model.Feed;

import java.util.ArrayList;

public class PageViewImage extends BaseActivity {

	private View backView;
	
	private JazzyViewPager viewPager;
	
	private ArrayList<Feed> feeds;
	
	private int position;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_view_image);
		
		backView = findViewById(R.id.page_view_image_back);
		viewPager = (JazzyViewPager) findViewById(R.id.page_view_image_jazzy);
		
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Bundle bundle = this.getIntent().getExtras();
		// The "feeds" extra must hold a serializable ArrayList of Feed, and getExtras returns null
		// when the intent carries no extras.
		feeds = (ArrayList<Feed>) bundle.getSerializable("feeds");
		position = bundle.getInt("position");
		
		FeedImagePagerAdapter adapter = new FeedImagePagerAdapter(this);
		adapter.setFeeds(feeds);
		adapter.setPager(viewPager);
		
		viewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);
		viewPager.setAdapter(adapter);
		viewPager.setPageMargin(30);
		// This runs after setAdapter so the pager has pages to move to. A missing "position" extra
		// reads as 0, which opens the first page.
		viewPager.setCurrentItem(position);
	}
	
}
