/*
 * Shows one leaderboard row: rank label, user name, last check-in, mayorship count and avatar.
 * Tapping the avatar opens PageUser for the bound user with the extras "uid" and "userName". bind
 * must run before a tap, because onClick reads the stored rank.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.PageUser;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.MayorshipRank;
import com.pelnonor.lianke.util.CommonUtils;

public class MayorshipRankItem extends RelativeLayout implements
		OnClickListener {

	private TextView positionView;
	private TextView nameView;
	private TextView checkinView;
	private TextView countView;
	private ImageView iconView;
	private Context context;
	private MayorshipRank rank;

	public MayorshipRankItem(Context context) {
		this(context, null);

	}

	public MayorshipRankItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_mayorship_rank, this);
		positionView = (TextView) findViewById(R.id.item_mayorship_rank_position);
		nameView = (TextView) findViewById(R.id.item_mayorship_rank_name);
		checkinView = (TextView) findViewById(R.id.item_mayorship_rank_checkin);
		countView = (TextView) findViewById(R.id.item_mayorship_rank_count);
		iconView = (ImageView) findViewById(R.id.item_mayorship_rank_icon);
		iconView.setOnClickListener(this);
	}

	public void bind(MayorshipRank rank, int position) {
		this.rank = rank;
		// Positions are zero-based, and only the first three rows get a label, formatted with
		// position + 1. Position 0 shows rank 1; position 3 onward gets empty text, which also
		// clears any label left over from an earlier bind.
		if (position < 3) {
			positionView.setText(context.getString(
					R.string.mayorship_rank_postion, position + 1));
		} else {
			positionView.setText("");
		}
		nameView.setText(rank.getUserName());
		// Reuses the me_last_checkin format string, filled with the rank's last check-in value.
		checkinView.setText(context.getString(R.string.me_last_checkin,
				rank.getLastCheckIn()));
		countView.setText(context.getString(R.string.mayorship_rank_count,
				rank.getMayorshipCount()));

		// A null or empty icon URL shows the default avatar instead of starting a load.
		if (TextUtils.isEmpty(rank.getIconUrl())) {
			iconView.setImageResource(R.drawable.blank_boy);
		} else {
			ImageLoader.getInstance().displayImage(rank.getIconUrl(), iconView,
					CommonUtils.dpToPx(44));
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, PageUser.class);
		intent.putExtra("uid", rank.getUserId());
		intent.putExtra("userName", rank.getUserName());
		context.startActivity(intent);

	}
}
