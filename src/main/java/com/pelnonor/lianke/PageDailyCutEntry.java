/*
 * Shows a nine-card grid of today's specials and decides whether the cut game may start. onCreate
 * loads the game sounds and card bitmaps into shared singletons, then requests the cut result; the
 * response sets the cut state and fills the grid, padding it with empty cards. The adapter reports
 * each card's photo download through PhotoStateHandler, and the Try button proceeds only when the
 * number of positions reporting state 1 equals the number of specials. From there it opens either
 * the game page with those specials or a dialog leading to the result page.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import com.pelnonor.lianke.adapter.PokerAdapter;
import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.game.core.GameContext;
import com.pelnonor.lianke.model.PokerData;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.Special;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class PageDailyCutEntry extends BaseActivity implements View.OnClickListener {

	private View backView;
	private GridView gridView;
	private TextView ruleView;
	private TextView tryView;

	private PokerAdapter adapter;
	private ArrayList<PokerData> pokers;

	private Handler handler;
	private int dailyCutState;
	private Special special;
	private HashMap<Integer, Integer> photoStates;
	private int totalSpecials;
	private boolean recycleOnDestroy = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		totalSpecials = 0;
		
		GameContext manager = GameContext.getInstance();
		// Sounds are loaded here, into the GameContext singleton's player, so the game and result
		// pages can later play them by id.
		manager.setContext(QKApplication.getInstance());
		// sound ids: 1 knife, 2 poker fly, 5 poker wash, 4 success, 3 fail
		manager.getSoundPlayer().load((short) 1, "audio/knife.ogg");
		manager.getSoundPlayer().load((short) 2, "audio/poker_fly.ogg");
		manager.getSoundPlayer().load((short) 5, "audio/poker_wash.ogg");
		manager.getSoundPlayer().load((short) 4, "audio/success.ogg");
		manager.getSoundPlayer().load((short) 3, "audio/fail.ogg");

		setContentView(R.layout.page_daily_cut_entry);

		backView = findViewById(R.id.page_daily_cut_entry_back);
		gridView = (GridView) findViewById(R.id.page_daily_cut_entry_gridview);
		ruleView = (TextView) findViewById(R.id.page_daily_cut_entry_rule);
		tryView = (TextView) findViewById(R.id.page_daily_cut_entry_try);

		backView.setOnClickListener(this);
		ruleView.setOnClickListener(this);
		tryView.setOnClickListener(this);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);  
		wm.getDefaultDisplay().getMetrics(metrics);  
		// Card bitmaps are sized from the screen width and kept in the shared cache that the game
		// page later recycles.
		BitmapCache.getInstance().loadCardBitmaps(this, metrics.widthPixels);
		
		photoStates = new HashMap<Integer, Integer>();
		handler = new Handler(new PhotoStateHandler());
		pokers = new ArrayList<PokerData>();
		// The adapter gets the handler so it can send message 100 for each card's photo download.
		adapter = new PokerAdapter(this,handler);
		
		gridView.setAdapter(adapter);
		gridView.setSmoothScrollbarEnabled(true);

		loadCutData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared when the game page is opened, since that page then recycles the cache itself in
		// its onDestroy.
		if(recycleOnDestroy){
			BitmapCache.getInstance().recycleAll();	
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.page_daily_cut_entry_back:
			finish();
			break;
		case R.id.page_daily_cut_entry_rule:
			Intent ruleIntent = new Intent(this,PageDailyCutRule.class);
			startActivity(ruleIntent);
			break;
		case R.id.page_daily_cut_entry_try:
			onTryClicked();
			break;
		default:
			break;			
		}


	}
	
	private void onTryClicked(){
		// Counts positions whose last reported state is 1; a position that reports twice is
		// counted once because the map is keyed by position.
		int count = 0 ;
		for(Integer position:photoStates.keySet()){
			if(photoStates.get(position) == 1){
				count++;
			}
		}
		// Requires the count to equal totalSpecials exactly; for example, with 5 specials exactly
		// 5 positions must report state 1. While the counts differ, including before any photos
		// have reported, a toast is shown instead.
		if(count == totalSpecials){
			// Only state 2 opens the game; any other state offers the stored result instead.
			if(dailyCutState == 2){
				// Collects the specials in grid order, skipping the padding cards.
				ArrayList<Special> slist = new ArrayList<Special>();
				for(PokerData pd:pokers){
					if(pd.getSpecial() != null){
						slist.add(pd.getSpecial());
					}
				}
				Intent tryIntent = new Intent(this,PageDailyCut.class);
				tryIntent.putExtra("specials", slist);
				startActivity(tryIntent);
				// Leaves the bitmap cache to the game page, whose onDestroy recycles it.
				recycleOnDestroy = false;
				finish();
				
			}else{
				AlertDialog dlg = new AlertDialog.Builder(this).setTitle(R.string.daily_cut_title).setMessage(R.string.daily_cut_had_cut).setPositiveButton(R.string.daily_cut_view_result, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The entry page stays open beneath the result page.
						Intent intent = new Intent(PageDailyCutEntry.this,PageDailyCutResult.class);
						intent.putExtra("dailyCutState", dailyCutState);
						intent.putExtra("special", special);
						startActivity(intent);
					}
				}).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();
				dlg.show();
				
			}
		}else{
			showToast(R.string.daily_cut_load_photo_fail);
		}
		
	}

	private void loadCutData() {

		// On success the progress stays up until nine photo states arrive (see setPhotoState);
		// failures dismiss it at once.
		showProgress(getString(R.string.common_loading));
		RequestParams param = CommonUtils.buildCommonParams();
		RequestManager.getInstance().request(APIConfig.API.GetDailyCutResult, param, requestCallback);

	}

	private ResponseCallback requestCallback = new ResponseCallback() {

		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				JSONObject jsonData = result.getJsonData();
				JSONObject dcData = JsonUtils.getObject(jsonData, "dailyCut");
				dailyCutState = JsonUtils.getInt(dcData, "state");
				JSONObject sjson = JsonUtils.getObject(dcData, "special");
				if (sjson != null) {
					special = Special.parsePoiSpecial(sjson);
				}

				List<JSONObject> slist = JsonUtils.getObjectList(jsonData, "specials");
				// Counts the specials that get a card, the only ones whose photos report in.
				totalSpecials = Math.min(9, slist.size());
				int size = Math.min(9, slist.size());
				
				// Example: 12 specials give 9 cards built from the first nine; 4 specials give 4
				// cards followed by 5 empty ones.
				for (int i = 0; i < size; i++) {
					Special sp = Special.parsePoiSpecial(slist.get(i));
					PokerData pd = new PokerData();
					pd.setSpecial(sp);
					pokers.add(pd);
				}

				// fill the grid up to nine cards with empty ones
				if (size < 9) {
					for (int i = size; i < 9; i++) {
						pokers.add(new PokerData());
					}
				}

				// pokers is only ever appended to, which relies on loadCutData running just once,
				// from onCreate.
				adapter.setItems(pokers);
				adapter.notifyDataSetChanged();

			} else {
				dismissProgress();
				showToast(R.string.daily_cut_load_fail);
			}
		}
		
		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.daily_cut_load_fail);
		}
	};

	private class PhotoStateHandler implements Handler.Callback {

		private void setPhotoState(int position, int state) {
			photoStates.put(position, state);
			// Nine matches the fixed grid size, so the progress closes once nine distinct
			// positions have reported.
			if (photoStates.size() == 9) {
				dismissProgress();
			}
		}

		@Override
		public boolean handleMessage(Message msg) {

			switch (msg.what) {
			// photo download finished: arg1 position, arg2 state
			case 100:
				setPhotoState(msg.arg1, msg.arg2);
				break;
			default:
				break;
			}
			return false;
		}
	}
	
	

}
