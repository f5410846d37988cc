/*
 * Runs the cut game over the specials passed in by the entry page and turns its outcome into a
 * result page. The game signals through the handler registered with GameContext: message 100
 * starts the server request, and message 101 marks the end of the animation. Whichever of the
 * response and the animation comes second opens the result, or the failure dialog if the request
 * failed, so neither has to wait for a fixed order. The cut state and special read from the
 * response are handed on to the result page.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.pelnonor.lianke.game.PokerManager;
import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.game.core.GameEngine;
import com.pelnonor.lianke.game.core.SceneManager;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.Special;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class PageDailyCut extends BaseActivity {

	private View backView;
	private GameEngine gameView;

	private Handler handler;
	private int dailyCutState;
	private Special special;

	private ArrayList<Special> specials;

	/**
	 * Set by the response; animationFinished is set by message 101. Checking both on each side means
	 * the result opens exactly when both have happened.
	 */
	private boolean dataLoaded;
	private boolean animationFinished;
	private boolean loadFailed;
	private boolean leftForEntry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_daily_cut);

		backView = findViewById(R.id.page_daily_cut_back);

		gameView = (GameEngine) findViewById(R.id.page_daily_cut_game);
		GameContext manager = GameContext.getInstance();

		// The same handler instance is shared through the GameContext singleton, so messages the
		// game sends land in MessageHandler below.
		handler = new Handler(new MessageHandler());
		manager.setHandler(handler);

		// Expects the list under "specials" built by the entry page from its cards that carry a
		// special; with an empty or missing list, finish() is called but the rest of onCreate
		// still runs.
		specials = (ArrayList<Special>) getIntent().getExtras().getSerializable("specials");
		if (specials == null || specials.isEmpty()) {
			finish();
		}
		manager.setSpecials(specials);

		backView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PokerManager.getInstance().recycleAll();
		// When the failure dialog sends the user back to the entry page, that page loads card
		// bitmaps into the shared cache in its own onCreate, which can run before this onDestroy;
		// skipping the recycle keeps those bitmaps.
		if (!leftForEntry) {
			BitmapCache.getInstance().recycleAll();
		}
		SceneManager.getInstance().releaseScene();
	}

	/**
	 * Passes the state and special read from the response; special stays null when the response
	 * had none. Finishing removes the game page, so going back from the result does not return
	 * here.
	 */
	private void openResult() {
		Intent intent = new Intent(this, PageDailyCutResult.class);
		intent.putExtra("dailyCutState", dailyCutState);
		intent.putExtra("special", special);
		startActivity(intent);
		overridePendingTransition(R.anim.push_center_in, 0);
		finish();
	}

	private class MessageHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// the game asks for the cut result
			case 100:
				requestDailyCut();
				break;
			// the game animation is over; show the result once it is loaded
			case 101:
				animationFinished = true;
				if (dataLoaded) {
					openResult();
				} else if (loadFailed) {
					showFailDialog();
				}
				break;
			default:
				break;
			}
			return false;
		}
	}

	private void requestDailyCut() {
		RequestParams param = CommonUtils.buildCommonParams();
		RequestManager.getInstance().request(APIConfig.API.DailyCut, param, requestCallback);
	}

	private ResponseCallback requestCallback = new ResponseCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			ResponseResult result = CommonUtils.parseResponse(content);
			// Each branch records its outcome before checking animationFinished: if the animation
			// has already ended, the result or dialog shows now, otherwise message 101 shows it
			// later.
			if (result.isSuccess()) {
				dataLoaded = true;

				JSONObject dcData = JsonUtils.getObject(result.getJsonData(), "dailyCut");
				dailyCutState = JsonUtils.getInt(dcData, "state");
				JSONObject sjson = JsonUtils.getObject(dcData, "special");
				if (sjson != null) {
					special = Special.parsePoiSpecial(sjson);
				}

				if(animationFinished){
					openResult();
				}

			} else {
				loadFailed = true;

				if(animationFinished){
					showFailDialog();
				}

			}
		}
		
		@Override
		public void onFailure(int status) {
			loadFailed = true;

			if(animationFinished){
				showFailDialog();
			}

			
		}
	};
	
	private void showFailDialog(){
		// The response can arrive after the page has begun finishing; no dialog is built then.
		if(!isFinishing()){
			AlertDialog dlg = new AlertDialog.Builder(PageDailyCut.this).setTitle(R.string.common_hint).setMessage(R.string.daily_cut_fail_network_tips).setPositiveButton(R.string.daily_cut_dialog_cancel_tips, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton(R.string.daily_cut_dialog_OK_tips, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Tells onDestroy to leave the bitmap cache alone for the entry page being
					// started.
					leftForEntry = true;
					Intent intent = new Intent(PageDailyCut.this,PageDailyCutEntry.class);
					startActivity(intent);
					finish();
				}
			}).setCancelable(false).create();
			dlg.show();
		}
		
	}

}
