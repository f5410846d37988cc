/*
 * Shows the outcome of a cut from the state and special passed in the intent extras, and plays a
 * matching sound once. State 1 fills the success views from the special; any other state hides
 * them and shows the sad face and the fail tip.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Special;

public class PageDailyCutResult extends BaseActivity {

	private View backView;

	private View successView;
	private TextView titleView;
	private TextView contentView;
	private TextView failTipView;
	private ImageView photoView;
	
	private int dailyCutState;
	private Special special;
	
	private boolean soundPlayed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_daily_cut_result);

		backView = findViewById(R.id.page_daily_cut_result_back);

		successView = findViewById(R.id.page_daily_cut_result_success_view);
		titleView = (TextView) findViewById(R.id.page_daily_cut_success_title);
		contentView = (TextView) findViewById(R.id.page_daily_cut_result_content);
		failTipView = (TextView) findViewById(R.id.page_daily_cut_result_fail_tip_one);
		photoView = (ImageView) findViewById(R.id.page_daily_cut_result_photo);

		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Bundle bundle = getIntent().getExtras();
		dailyCutState = bundle.getInt("dailyCutState");
		special = (Special) bundle.getSerializable("special");
		
		// State 1 reads the title, description and picture from the special, so callers must pass
		// one along with that state.
		if(dailyCutState == 1){
			successView.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(special.getTitle());
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(special.getDescription());
			ImageLoader.getInstance().displayImage(special.getPic(), photoView);
		}else{
			successView.setVisibility(View.GONE);
			titleView.setVisibility(View.GONE);
			contentView.setVisibility(View.GONE);
			// Removes any background on the photo view before setting the sad-face image.
			photoView.setBackgroundDrawable(null);
			photoView.setImageResource(R.drawable.ic_daily_cut_sad_face);
			failTipView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag stops the sound from replaying each time the page returns to the foreground;
		// the sounds were loaded by the entry page.
		if(!soundPlayed){
			// sound 3 is fail, 4 is success
			if(dailyCutState == 0){
				GameContext.getInstance().getSoundPlayer().play((short) 3);
			}else{
				GameContext.getInstance().getSoundPlayer().play((short) 4);
			}
			soundPlayed = true;
		}
	}
	
	

}
