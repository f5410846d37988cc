/*
 * Displays one system message row: bind writes the message's owner, content and formatted creation
 * time into the text views of the message list layout.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonor.lianke.QKApplication;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.util.DateUtils2;
import com.pelnonor.lianke.model.SystemMsg;

import java.util.Date;

public class SystemMsgItem extends LinearLayout{
	private TextView ownerView;
	private TextView contentView;
	private TextView timeView;
	
	//message data
	private SystemMsg message;
	
	public SystemMsgItem(Context context) {
		this(context, null);
	}

	public SystemMsgItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The shared message list layout is reused, and only the time, content and username views
		// are looked up.
		LayoutInflater.from(context).inflate(R.layout.item_message_list, this);
		timeView = (TextView) findViewById(R.id.item_message_list_time);
		contentView = (TextView) findViewById(R.id.item_message_list_content);
		ownerView = (TextView) findViewById(R.id.item_message_list_username);
	}
	
	public void bind(SystemMsg systemMsg) {
		this.message = systemMsg;
		ownerView.setText(systemMsg.getOwner());
		contentView.setText(systemMsg.getContent());
		// getCreateDate is treated as milliseconds since the epoch, as the Date(long) constructor
		// expects, and is formatted with the pattern from the feed_date_time_pattern string
		// resource.
		Date date = new Date(systemMsg.getCreateDate());
		String dateStr = DateUtils2.formatDate(date, QKApplication.getInstance().getString(R.string.feed_date_time_pattern));
		timeView.setText(dateStr);
	}
}
