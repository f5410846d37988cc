/*
 * Shows one Special as a row: its icon, its title, and its start and end dates as yyyy-MM-dd.
 * Tapping anywhere opens PageSpecialDetail with the bound id as the extra "specialId". The click
 * listener is set once in the constructor and reads specialId at click time, so each bind changes
 * where the next tap goes.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonor.lianke.PageSpecialDetail;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Special;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.util.DateUtils2;

public class PoiSpecialItem extends LinearLayout {

	private ImageView iconView;
	private TextView startTimeView;
	private TextView titleView;
	private TextView endTimeView;
	/**
	 * Defaults to 0 until bind runs, so a tap before bind sends 0.
	 */
	private int specialId;
	private Context context;

	public PoiSpecialItem(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_poi_special_list, this);
		iconView = (ImageView) findViewById(R.id.poi_special_icon);
		startTimeView = (TextView) findViewById(R.id.me_special_start_time);
		titleView = (TextView) findViewById(R.id.me_special_title);
		endTimeView = (TextView) findViewById(R.id.me_special_end_time);
		
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PoiSpecialItem.this.context,
						PageSpecialDetail.class);
				intent.putExtra("specialId", specialId);
				PoiSpecialItem.this.context.startActivity(intent);
			}
		});
		
	}
	
	public void bind(final Special special) {
		// Only the id is kept on the item; the other fields are written straight into the views.
		this.specialId = special.getId(); 
			ImageLoader.getInstance().displayImage(special.getIcon(),iconView, CommonUtils.dpToPx(44));
			startTimeView.setText(DateUtils2.formatDate(special.getStartTime(), "yyyy-MM-dd"));
			titleView.setText(special.getTitle());
			endTimeView.setText(DateUtils2.formatDate(special.getEndTime(), "yyyy-MM-dd"));
	}

}
