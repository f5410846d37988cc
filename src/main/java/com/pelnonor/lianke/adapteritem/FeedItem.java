/*
 * Shows one feed as a list row: author, venue, optional text and picture, counts, time and client
 * label. bind stores the feed, a handler and a User built from the feed's uid and name. onClick
 * then reports taps to that handler: 200 with the user for the avatar, and 100 with the feed for a
 * tap anywhere else on the row, which is itself a listener target. The block holding the text and
 * picture collapses when the feed has neither.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.util.DateUtils2;

import java.util.Date;

public class FeedItem extends RelativeLayout implements OnClickListener {

	private ImageView userIconView;
	private TextView userNameView;
	private TextView poiNameView;
	private TextView contentView;
	private ImageView picView;
	private TextView commentCountView;
	private TextView praiseCountView;
	private TextView timeView;
	private TextView clientView;
	private Feed feed;
	private Handler handler;
	private User user;
	/**
	 * Wraps the content text and the picture, so hiding it removes both at once when neither
	 * exists.
	 */
	private View mainView;

	public FeedItem(Context context) {
		this(context, null);
	}

	public FeedItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_feed_list, this);
		userIconView = (ImageView) findViewById(R.id.item_feed_list_usericon);
		userNameView = (TextView) findViewById(R.id.item_feed_list_username);
		poiNameView = (TextView) findViewById(R.id.item_feed_list_poiname);
		mainView = findViewById(R.id.item_feed_list_main);
		contentView = (TextView) findViewById(R.id.item_feed_list_content);
		picView = (ImageView) findViewById(R.id.item_feed_list_pic);
		commentCountView = (TextView) findViewById(R.id.item_feed_list_cmt_count);
		praiseCountView = (TextView) findViewById(R.id.item_feed_list_praise_count);
		timeView = (TextView) findViewById(R.id.item_feed_list_time);
		clientView = (TextView) findViewById(R.id.item_feed_list_client);

		// Registering the whole row lets a tap outside the avatar open the feed.
		setOnClickListener(this);
		userIconView.setOnClickListener(this);
	}

	public void bind(Feed feed, Handler handler) {
		this.feed = feed;
		this.handler = handler;
		user = new User();
		user.setmUserId(feed.getUid());
		user.setmUserName(feed.getUserName());

		if (TextUtils.isEmpty(feed.getIconUrl())) {
			userIconView.setImageResource(R.drawable.blank_boy);
		} else {
			ImageLoader.getInstance().displayImage(feed.getIconUrl(),
					userIconView, CommonUtils.dpToPx(44));
		}
		userNameView.setText(feed.getUserName());
		poiNameView.setText(feed.getVenueName());

		// Both checks use TextUtils.isEmpty, so null and "" both count as absent. For example,
		// content "hi" with no picture keeps the block visible but hides picView.
		if (TextUtils.isEmpty(feed.getContent())
				&& TextUtils.isEmpty(feed.getPicUrl())) {
			mainView.setVisibility(View.GONE);
		} else {
			mainView.setVisibility(View.VISIBLE);
			contentView.setText(feed.getContent());
			// The base URL is joined with "middle." and the extension, so "x/" and "png" give
			// "x/middle.png".
			String picUrl = feed.getPicUrl() + "middle." + feed.getPicExtName();
			if (TextUtils.isEmpty(feed.getPicUrl())) {
				picView.setVisibility(View.GONE);
			} else {
				picView.setVisibility(View.VISIBLE);
				// The image is requested only when a base URL exists; otherwise the view is hidden
				// and no load is started.
				ImageLoader.getInstance().displayImage(picUrl, picView);
			}
		}
		commentCountView.setText(String.valueOf(feed.getCommentCount()));
		praiseCountView.setText(String.valueOf(feed.getPraiseCount()));
		Date date = new Date(feed.getCreateTime());
		timeView.setText(DateUtils2.formatDate(date, QKApplication
				.getInstance().getString(R.string.feed_date_time_pattern)));
		// Client type 2 maps to the Android label, and any other value maps to iOS.
		if (feed.getClientType() == 2) {
			clientView.setText(R.string.common_client_type_android);
		} else {
			clientView.setText(R.string.common_client_type_ios);
		}
	}

	@Override
	public void onClick(View v) {
		// A click that arrives before bind has supplied a handler is ignored.
		if (handler != null) {
			Message msg = null;
			// Any view other than the avatar, including the row itself, produces code 100 with the
			// feed.
			if (v.getId() == R.id.item_feed_list_usericon) {
				msg = handler.obtainMessage(200, user);
			} else {
				msg = handler.obtainMessage(100, feed);
			}
			handler.sendMessage(msg);
		}
	}

}
