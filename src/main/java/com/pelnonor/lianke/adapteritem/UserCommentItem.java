/*
 * Shows one of the user's own comments in the message list: bind sets the avatar, name, text,
 * formatted time and a new-marker dot from the Comment. Tapping the row starts PageFeedDetail with
 * the comment's feed under the extra key feed, using the context from construction. The comment
 * set by bind supplies that feed, so the row must be bound before it is tapped. The handler from
 * bind is read only by onClick, which sends the bound comment under what 100.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.PageFeedDetail;
import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.util.DateUtils2;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.model.Comment;

import java.util.Date;

/**
 * 消息列表中的用户自己评论item
 */
public class UserCommentItem extends RelativeLayout implements View.OnClickListener {
	private ImageView iconView;
	private TextView nameView;
	private TextView timeView;
	private TextView contentView;
	private ImageView newPointView;

	private Handler handler;

	/** 此item依附的comment */
	private Comment comment;
	private Context context;

	public UserCommentItem(Context context) {
		this(context, null);
	}

	public UserCommentItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The context is kept so the click listener can start an activity from it.
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_message_list,
				this);
		iconView = (ImageView) findViewById(R.id.item_message_list_usericon);
		nameView = (TextView) findViewById(R.id.item_message_list_username);
		timeView = (TextView) findViewById(R.id.item_message_list_time);
		contentView = (TextView) findViewById(R.id.item_message_list_content);
		newPointView = (ImageView) findViewById(R.id.item_message_new_point);

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserCommentItem.this.context,
						PageFeedDetail.class);
				// The comment field is read at tap time, so the feed always comes from the latest
				// bind.
				intent.putExtra("feed", comment.getFeed());
				UserCommentItem.this.context.startActivity(intent);
			}
		});
	}

	/**
	 * 通过方法处理用户获取的评论数据
	 */
	public void bind(Comment comment, Handler clickHandler) {
		this.comment = comment;
		this.handler = clickHandler;

		// A null or empty icon URL falls back to the blank_boy drawable without a load; otherwise
		// the image is requested scaled to 44dp.
		if (TextUtils.isEmpty(comment.getIconUrl())) {
			iconView.setImageResource(R.drawable.blank_boy);
		} else {
			ImageLoader
					.getInstance()
					.displayScaledImage(comment.getIconUrl(),
							iconView,
							CommonUtils
									.dpToPx(44));
		}

		nameView.setText(comment.getUserName());
		contentView.setText(comment.getContent());

		String date = DateUtils2.formatDate(new Date(comment.getCreateTime()),
				QKApplication.getInstance().getString(
						R.string.feed_date_time_pattern));
		timeView.setText(date);

		// Both branches set the visibility so a view bound again does not keep the dot from an
		// earlier comment.
		if (comment.isNew()) {
			newPointView.setVisibility(View.VISIBLE);
		} else {
			newPointView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Sends what 100 with the comment as obj only when a handler was bound.
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(100, comment));
		}
	}
}
