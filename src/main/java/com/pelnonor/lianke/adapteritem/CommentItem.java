/*
 * Shows one comment as a row with the author's icon, name, content and time. Tapping the icon or
 * the name posts message 100, carrying a User built from the comment's uid and user name, to the
 * handler given in bind. Until bind runs, handler is null and clicks are dropped.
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
import com.pelnonor.lianke.model.Comment;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.util.DateUtils2;

import java.util.Date;

public class CommentItem extends RelativeLayout implements OnClickListener {

	private ImageView iconView;
	private TextView userNameView;
	private TextView timeView;
	private TextView contentView;
	private Comment comment;
	private Handler handler;
	/**
	 * Holds only the id and name copied from the comment and is rebuilt on each bind, so the click
	 * message describes the author of the currently bound comment.
	 */
	private User user;

	public CommentItem(Context context) {
		this(context, null);
	}

	public CommentItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_comment_list, this);
		iconView = (ImageView) findViewById(R.id.item_comment_usericon);
		userNameView = (TextView) findViewById(R.id.item_comment_username);
		contentView = (TextView) findViewById(R.id.item_comment_content);
		timeView = (TextView) findViewById(R.id.item_comment_time);

		iconView.setOnClickListener(this);
		userNameView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// The icon and the name share this listener and fall through to the same message.
		switch (v.getId()) {
		case R.id.item_comment_usericon:
		case R.id.item_comment_username:
			if (handler != null) {
				Message msg = handler.obtainMessage(100, user);
				handler.sendMessage(msg);
			}
			break;

		}

	}

	public void bind(Comment cmt, Handler handler) {
		this.comment = cmt;
		this.handler = handler;
		user = new User();
		user.setmUserId(cmt.getUid());
		user.setmUserName(cmt.getUserName());

		// A null or empty icon URL shows the default avatar; otherwise the image is loaded with
		// dpToPx(44) as the size argument.
		if (TextUtils.isEmpty(comment.getIconUrl())) {
			iconView.setImageResource(R.drawable.blank_boy);
		} else {
			ImageLoader.getInstance().displayImage(comment.getIconUrl(),
					iconView, CommonUtils.dpToPx(44));
		}
		userNameView.setText(comment.getUserName());
		contentView.setText(comment.getContent());
		// The create time is read as epoch milliseconds and formatted with the shared feed date
		// pattern.
		Date date = new Date(comment.getCreateTime());
		timeView.setText(DateUtils2.formatDate(date,
				QKApplication.getInstance().getString(
						R.string.feed_date_time_pattern)));
	}
}
