/*
 * Shows one Feed as a check-in row: the venue name prefixed with "@", the text, a middle-sized
 * picture, comment and praise counts, the time and the client type. The constructor looks up every
 * child view once, and bind only writes into them, so one row can be rebound for different feeds.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.util.DateUtils2;

import java.util.Date;

public class CheckinHistoryItem extends LinearLayout {

	private TextView poiNameView;
	private TextView contentView;
	private ImageView picView;
	private TextView commentCountView;
	private TextView praiseCountView;
	private TextView timeView;
	private TextView clientView;

	public CheckinHistoryItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_checkin_history, this);
		poiNameView = (TextView) findViewById(R.id.item_checkin_poiname);
		contentView = (TextView) findViewById(R.id.item_checkin_content);
		picView = (ImageView) findViewById(R.id.item_checkin_pic);
		commentCountView  = (TextView) findViewById(R.id.item_checkin_list_cmt_count);
		praiseCountView  = (TextView) findViewById(R.id.item_checkin_list_praise_count);
		timeView = (TextView) findViewById(R.id.item_checkin_list_time);
		clientView = (TextView) findViewById(R.id.item_checkin_list_client);
	}
	
	public void bind(Feed feed) {
		poiNameView.setText("@" + feed.getVenueName());
		contentView.setText(feed.getContent());
		// The picture URL is the feed's base URL followed by "middle." and the extension, so a
		// base of "x/" and an extension of "jpg" give "x/middle.jpg".
		String picUrl = feed.getPicUrl() + "middle." + feed.getPicExtName();
		// Visibility depends on the base URL and not on picUrl, because picUrl always contains at
		// least "middle.".
		if (TextUtils.isEmpty(feed.getPicUrl())) {
			picView.setVisibility(View.GONE);
		} else {
			picView.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(picUrl, picView);
		
		// The create time is taken as milliseconds since the epoch and formatted with the app-wide
		// feed date pattern.
		Date date = new Date(feed.getCreateTime());
		commentCountView.setText(String.valueOf(feed.getCommentCount()));
		praiseCountView.setText(String.valueOf(feed.getPraiseCount()));
		timeView.setText(DateUtils2.formatDate(date, QKApplication.getInstance().getString(R.string.feed_date_time_pattern)));
		// Only client type 2 shows the Android label; every other value, including 0, shows the
		// iOS label.
		if (feed.getClientType() == 2) {
			clientView.setText(R.string.common_client_type_android);
		} else {
			clientView.setText(R.string.common_client_type_ios);
		}
	}

}
