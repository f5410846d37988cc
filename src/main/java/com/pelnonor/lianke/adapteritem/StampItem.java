/*
 * Shows one stamp cell. bind fills the title, loads the picture scaled to 80dp, and shows the lock
 * and foreground overlays only while the stamp is not yet obtained. A tap anywhere on the cell
 * sends a message to the handler given in bind, with what 100 and the bound stamp as obj.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.model.Stamp;

public class StampItem extends LinearLayout implements View.OnClickListener {
	private Handler handler;
	private ImageView picView;
	private ImageView lockView;
	private ImageView foregroundView;

	private TextView titleView;
	private Stamp stamp;

	public StampItem(Context context) {
		this(context, null);
	}

	public StampItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.item_stamp, this);
		picView = (ImageView) findViewById(R.id.item_stamp_pic);
		foregroundView = (ImageView) findViewById(R.id.item_stamp_fg);
		lockView = (ImageView) findViewById(R.id.item_stamp_lock);
		titleView = (TextView) findViewById(R.id.item_stamp_title);

		setOnClickListener(this);
	}

	/**
	 * binding data to properties
	 */
	public void bind(Stamp stamp, Handler clickHandler) {
		this.stamp = stamp;
		this.handler = clickHandler;

		titleView.setText(stamp.getTitle());

		// Both overlays are set in each branch because the same view can be bound again with
		// another stamp and must not keep the earlier lock state.
		if (stamp.isHasObtain()) {
			foregroundView.setVisibility(View.GONE);
			lockView.setVisibility(View.GONE);
		} else {
			foregroundView.setVisibility(View.VISIBLE);
			lockView.setVisibility(View.VISIBLE);
		}

		ImageLoader.getInstance().displayScaledImage(stamp.getPicUrl(), picView,
				CommonUtils.dpToPx(80));
	}

	@Override
	public void onClick(View v) {
		// Before the first bind the handler is null, so the tap is dropped.
		if (handler != null) {
			// The handler identifies the tap by what 100 and reads the stamp from obj.
			handler.sendMessage(handler.obtainMessage(100, stamp));
		}
	}
}
