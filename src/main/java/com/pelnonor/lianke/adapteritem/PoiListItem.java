/*
 * Shows one place as a row: name, address, distance in meters, icon, and a marker when the place
 * has specials. Tapping the row sends message 1 with the bound POI to the handler given in bind.
 * The check-in count text is filled on each bind, but its view stays hidden from construction
 * onward.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.POI;
import com.pelnonor.lianke.util.CommonUtils;

public class PoiListItem extends RelativeLayout {

	private ImageView iconView;
	private POI poi;
	private TextView nameView;
	private TextView addressView;
	private TextView distanceView;
	private TextView checkinCountView;
	private Handler handler;
	private Context context;
	private ImageView specialIconView;

	public PoiListItem(Context context) {
		this(context, null);
		// context is assigned after the delegated constructor returns, and bind reads it to format
		// the distance.
		this.context = context;

	}

	public PoiListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.item_poi_list, this);
		iconView = (ImageView) findViewById(R.id.item_poi_list_icon);
		nameView = (TextView) findViewById(R.id.item_poi_list_name);
		addressView = (TextView) findViewById(R.id.item_poi_list_address);
		distanceView = (TextView) findViewById(R.id.item_poi_list_distance);
		checkinCountView = (TextView) findViewById(R.id.item_poi_list_checkin_count);
		checkinCountView.setVisibility(View.GONE);
		specialIconView = (ImageView) findViewById(R.id.item_poi_list_special_icon);
	}

	public void bind(POI poi, Handler handler) {
		this.poi = poi;
		this.handler = handler;

		nameView.setText(poi.getmPoiName());
		addressView.setText(poi.getmAddress());
		// The distance is cast to int, which drops the fraction, so 152.9 becomes 152 before
		// formatting.
		distanceView.setText(context.getString(R.string.poi_list_unit_meter,
				(int) poi.getmDistance()));
		checkinCountView.setText(String.valueOf(poi.getmCheckInCount()));

		// The listener is replaced on each bind and reads handler and poi through
		// PoiListItem.this, so a reused row reports the latest place.
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = PoiListItem.this.handler.obtainMessage(1,
						PoiListItem.this.poi);
				PoiListItem.this.handler.sendMessage(msg);
			}
		});
		
		ImageLoader.getInstance().displayImage(poi.getmPoiImageUrl(), iconView, CommonUtils.dpToPx(44));
		
		// Any positive special count shows the marker; zero or a negative count hides it.
		if (poi.getmSpecialCount() > 0) {
			specialIconView.setVisibility(View.VISIBLE);
		} else {
			specialIconView.setVisibility(View.GONE);
		}
	}

}
