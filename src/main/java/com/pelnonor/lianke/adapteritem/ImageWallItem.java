/*
 * Shows one feed's middle-sized picture as a grid tile. Tapping it opens PageViewImage with the
 * whole feed list and this tile's index as the extras "feeds" and "position". bind sets the
 * picture and the index, and setFeedList supplies the list the viewer pages through, so both
 * should be called before a tap.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelnonor.lianke.PageViewImage;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Feed;

import java.util.ArrayList;
import java.util.List;

public class ImageWallItem extends FrameLayout implements OnClickListener {

	private ImageView contentView;
	private int position;
	private Context context;
	private ArrayList<Feed> feeds;

	public ImageWallItem(Context context) {
		this(context, null);

	}

	public ImageWallItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_image_wall, this);
		contentView = (ImageView) findViewById(R.id.item_image_wall_content);
		contentView.setOnClickListener(this);
		feeds = new ArrayList<Feed>();
	}

	public void bind(Feed feed, int position) {
		// The URL is built as base plus "middle." plus extension, so "x/" and "jpg" give
		// "x/middle.jpg".
		String picUrl = feed.getPicUrl() + "middle." + feed.getPicExtName();
		ImageLoader.getInstance().displayImage(picUrl, contentView);
		this.position = position;
	}

	/**
	 * Copies the entries into this tile's own list instead of keeping the caller's reference, so
	 * later changes to the caller's list are not seen here.
	 */
	public void setFeedList(List<Feed> list) {
		feeds.clear();
		feeds.addAll(list);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, PageViewImage.class);
		intent.putExtra("feeds", feeds);
		// The index stored by bind tells the viewer which entry of the feeds list to start from.
		intent.putExtra("position", position);
		context.startActivity(intent);

	}
}
