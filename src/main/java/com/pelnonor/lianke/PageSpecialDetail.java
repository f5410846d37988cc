/*
 * Shows one special, named by the specialId extra, and loads it from the server on create. The
 * answer is parsed into a Special, and bindSpecial fills in the title, description and provider.
 * The special's state picks what else shows: the check-in button, a state message or a picture,
 * and a locked or unlocked set of background pieces. Check-in opens PageCheckIn with the venue's
 * data. When that returns RESULT_OK, the detail is loaded again after 500 ms so the new state is
 * shown.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.Special;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import org.json.JSONObject;

public class PageSpecialDetail extends BaseActivity implements View.OnClickListener {

	private View backView;
	private ImageView topLeftView;
	private ImageView topMiddleView;
	private ImageView topRightView;
	private View ribbonView;
	private TextView ribbonText;
	private ImageView ribbonSticker;
	private ImageView mainLeftView;
	private ImageView mainRightView;
	private View mainMiddleView;
	private ImageView mainPic;
	private TextView mainText;
	private TextView fromText;
	private TextView checkInView;
	private TextView stateText;

	private int specialId;
	/**
	 * Null until the first successful load; bindSpecial and the check-in click both read it.
	 */
	private Special special;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_special_detail);

		backView = findViewById(R.id.page_special_detail_back);
		topLeftView = (ImageView) findViewById(R.id.special_background_top_left);
		topMiddleView = (ImageView) findViewById(R.id.special_background_top_middle);
		topRightView = (ImageView) findViewById(R.id.special_background_top_right);
		ribbonView = findViewById(R.id.special_background_ribbon);
		ribbonText = (TextView) findViewById(R.id.special_ribbon_text);
		ribbonSticker = (ImageView) findViewById(R.id.special_ribbon_sticker);
		mainLeftView = (ImageView) findViewById(R.id.special_background_main_left);
		mainMiddleView = findViewById(R.id.special_background_main_middle);
		mainRightView = (ImageView) findViewById(R.id.special_background_main_right);
		mainPic = (ImageView) findViewById(R.id.special_main_pic);
		mainText = (TextView) findViewById(R.id.special_main_text);
		fromText = (TextView) findViewById(R.id.spcial_main_from);
		checkInView = (TextView) findViewById(R.id.spcial_main_check_in);
		stateText = (TextView) findViewById(R.id.spcial_main_state);

		// specialId has to come in the launching intent's extras; getInt gives 0 when the key is
		// absent.
		specialId = getIntent().getExtras().getInt("specialId");

		backView.setOnClickListener(this);
		checkInView.setOnClickListener(this);

		// Made on the main thread so the delayed reload in onActivityResult runs there.
		handler = new Handler();
		// This progress dialog is closed by either branch of detailCallback.
		showProgress(getString(R.string.special_detail_loading));
		loadDetail();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.page_special_detail_back:
			finish();
			break;
		case R.id.spcial_main_check_in: {
			Intent intent = new Intent(this, PageCheckIn.class);
			// The venue fields come from the last loaded special and are passed on unchanged to
			// the check-in screen.
			intent.putExtra("venueId", special.getVenueId());
			intent.putExtra("venueName", special.getVenueName());
			intent.putExtra("venueIcon", special.getVenueIcon());
			intent.putExtra("address", special.getAddress());
			intent.putExtra("lat", special.getLat());
			intent.putExtra("lng", special.getLng());
			// Request code 100 is the one onActivityResult waits for to trigger a reload.
			startActivityForResult(intent, 100);
		}
			break;
		}
	}

	private void loadDetail() {
		RequestParams param = CommonUtils.buildCommonParams();
		param.putInt("specialId", specialId);
		RequestManager.getInstance().request(APIConfig.API.GetSpecialDetail,
				param, detailCallback);
	}

	private ResponseCallback detailCallback = new ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject specialJson = JsonUtils.getObject(
						result.getJsonData(), "special");
				// Each successful load replaces special, so a reload after check-in rebinds with
				// the fresh state.
				special = Special.parsePoiSpecial(specialJson);

				bindSpecial();

			} else {
				showToast(R.string.special_detail_load_fail);
			}

		}

		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.special_detail_load_fail);
		}
	};

	private void bindSpecial() {
		ribbonText.setText(special.getTitle());
		mainText.setText(special.getDescription());

		String from = getString(R.string.special_detail_from)
				+ special.getProvider();
		fromText.setText(from);

		// State 1 shows the check-in button on the locked background. State 2 shows the picture if
		// there is one, on the unlocked background. States 3 and 4 show the before-start and
		// expired messages on the locked background. Any other value leaves the views as they
		// were.
		switch (special.getState()) {
		case 1:
			checkInView.setVisibility(View.VISIBLE);
			stateText.setVisibility(View.GONE);
			applyBackground(true);
			break;
		case 2:
			// An empty pic string leaves mainPic as the layout set it.
			if (!TextUtils.isEmpty(special.getPic())) {
				mainPic.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(special.getPic(),
						mainPic);
			}
			checkInView.setVisibility(View.GONE);
			stateText.setVisibility(View.GONE);
			applyBackground(false);
			break;
		case 3:
			checkInView.setVisibility(View.GONE);
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.special_detail_state_before_start);
			applyBackground(true);
			break;
		case 4:
			checkInView.setVisibility(View.GONE);
			stateText.setVisibility(View.VISIBLE);
			stateText.setText(R.string.special_detail_state_expire);
			applyBackground(true);
			break;
		}
	}

	/**
	 * Both branches set the same eight views, so a later state change fully swaps between the
	 * locked and unlocked drawable sets.
	 */
	private void applyBackground(boolean locked) {
		if (locked) {
			topLeftView
					.setBackgroundResource(R.drawable.bg_special_background_top_left_locked);
			topMiddleView
					.setBackgroundResource(R.drawable.bg_special_background_top_middle_locked);
			topRightView
					.setBackgroundResource(R.drawable.bg_special_background_top_right_locked);
			ribbonView
					.setBackgroundResource(R.drawable.bg_special_background_ribbon_locked);
			ribbonSticker
					.setBackgroundResource(R.drawable.ic_special_sticker_checkin_locked);
			mainLeftView
					.setBackgroundResource(R.drawable.bg_special_background_main_left_locked);
			mainMiddleView
					.setBackgroundResource(R.drawable.bg_special_background_main_middle_locked);
			mainRightView
					.setBackgroundResource(R.drawable.bg_special_background_main_right_locked);
		} else {
			topLeftView
					.setBackgroundResource(R.drawable.bg_special_background_top_left_unlocked);
			topMiddleView
					.setBackgroundResource(R.drawable.bg_special_background_top_middle_unlocked);
			topRightView
					.setBackgroundResource(R.drawable.bg_special_background_top_right_unlocked);
			ribbonView
					.setBackgroundResource(R.drawable.bg_special_background_ribbon_unlocked);
			ribbonSticker
					.setBackgroundResource(R.drawable.ic_special_sticker_checkin_unlocked);
			mainLeftView
					.setBackgroundResource(R.drawable.bg_special_background_main_left_unlocked);
			mainMiddleView
					.setBackgroundResource(R.drawable.bg_special_background_main_middle_unlocked);
			mainRightView
					.setBackgroundResource(R.drawable.bg_special_background_main_right_unlocked);
		}
	}

	/**
	 * Assigned in onCreate before any delayed reload can be posted.
	 */
	private Handler handler;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the check-in screen started with code 100 reloads the
		// detail.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			showProgress(getString(R.string.special_detail_loading));
			// The progress dialog stays up during the 500 ms wait and is closed by detailCallback
			// when the reload answers.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadDetail();
				}
			}, 500);
		}
	}
}
