/*
 * Lists one user who visited a venue: bind loads the avatar scaled to 44dp and shows the name and
 * last check-in text. The whole row is clickable and opens PageUser with the user's id and name,
 * taken from the user set by the latest bind.
 */
package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnonor.lianke.PageUser;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.model.User;

public class VenueVisitUserItem extends RelativeLayout implements View.OnClickListener{
	private Context context;
	private ImageView iconView;
	private TextView nameView;
	private TextView checkInView;
	
	private User user;
	
	public VenueVisitUserItem(Context context) {
		// Only the single-argument constructor exists, so this view is built in code and cannot be
		// inflated from XML, which needs a constructor taking an AttributeSet.
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.item_venue_visit_user, this);
		iconView = (ImageView)findViewById(R.id.item_venue_visit_user_icon);
		nameView = (TextView)findViewById(R.id.item_venue_visit_user_name);
		checkInView = (TextView)findViewById(R.id.item_venue_visit_user_content);

		setOnClickListener(this);
	}
	
	public void bind(User user){
		this.user = user;
		
		ImageLoader.getInstance().displayScaledImage(user.getmIconUrl(), iconView, CommonUtils.dpToPx(44));
		nameView.setText(user.getmUserName());
		checkInView.setText(user.getmLastCheckIn());
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, PageUser.class);
		
		// The extras are keyed uid and userName and are read from the user field at tap time.
		intent.putExtra("uid", user.getmUserId());
		intent.putExtra("userName", user.getmUserName());
		
		context.startActivity(intent);
	}
}
