/*
 * Shows one Mayorship entry as a row: the venue icon loaded with a 44dp size, the venue name and
 * the address. The check-in count view is hidden in the constructor, and bind never touches it, so
 * it stays hidden.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Mayorship;
import com.pelnonor.lianke.util.CommonUtils;

public class MayorshipItem extends RelativeLayout {

	private ImageView poiIconView;
	private TextView poiNameView;
	private TextView addressView;
	private TextView checkinCountView;
	private Mayorship mayorship;

	public MayorshipItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.item_mayorship_list, this);
		poiIconView = (ImageView) findViewById(R.id.item_mayorship_list_poiicon);
		poiNameView = (TextView) findViewById(R.id.item_mayorship_list_poiname);
		addressView = (TextView) findViewById(R.id.item_mayorship_list_address);
		checkinCountView = (TextView) findViewById(R.id.item_mayorship_list_checkincount);
		checkinCountView.setVisibility(View.GONE);
	}

	public void bind(Mayorship mayorship) {
		this.mayorship = mayorship;
		// The icon URL is passed to the loader as is, with no empty check or default image.
		ImageLoader.getInstance().displayImage(mayorship.getPoiIcon(),
				poiIconView, CommonUtils.dpToPx(44));
		poiNameView.setText(mayorship.getPoiName());
		addressView.setText(mayorship.getAddress());
	}

}
