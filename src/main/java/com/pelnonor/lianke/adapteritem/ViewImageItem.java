/*
 * Shows one feed picture at full size with an info panel holding the author, text and time, and
 * tapping the picture hides or shows that panel. bind builds the image URL, fills the text views
 * and resets the panel to shown. onClick flips the expanded flag together with the panel so the
 * two stay in step.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.util.DateUtils2;
import com.pelnonor.lianke.model.Feed;

import java.util.Date;

public class ViewImageItem extends RelativeLayout implements View.OnClickListener {
	private ImageView contentView;
	private TextView usernameView;
	private TextView timeView;
	private TextView textView;
	private View infoView;
	
	/**
	 * True while the info panel is visible; bind sets it to true together with showing the panel.
	 */
	private boolean expanded;

	public ViewImageItem(Context context) {
		this(context, null);
	}

	public ViewImageItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_view_image, this);
		contentView = (ImageView) findViewById(R.id.item_view_image_content);
		infoView = findViewById(R.id.item_view_image_info);
		usernameView = (TextView) findViewById(R.id.item_view_image_username);
		timeView = (TextView) findViewById(R.id.item_view_image_time);
		textView = (TextView) findViewById(R.id.item_view_image_text);

		// Only the picture listens for taps, so touches on the info panel do not toggle it.
		contentView.setOnClickListener(this);
	}

	public void bind(Feed feed) {
		// The large image URL is the pic URL followed by big. and the extension; for example, a
		// base of abc/ with extension jpg gives abc/big.jpg.
		String contentImgUrl = feed.getPicUrl() + "big." + feed.getPicExtName();
		ImageLoader.getInstance().displayImage(contentImgUrl, contentView);

		usernameView.setText(feed.getUserName());
		
		textView.setText(feed.getContent());

		String date = DateUtils2.formatDate(new Date(feed.getCreateTime()),
				QKApplication.getInstance().getString(R.string.feed_date_time_pattern));
		timeView.setText(date);
		
		// show info content
		expanded = true;
		// Each bind shows the panel again, even if it was hidden for the previous feed.
		infoView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if(expanded){
			infoView.setVisibility(View.GONE);
		}else{
			infoView.setVisibility(View.VISIBLE);
		}
		
		// The flag flips after the visibility change, so the next tap takes the other branch.
		expanded = !expanded;
	}
}
