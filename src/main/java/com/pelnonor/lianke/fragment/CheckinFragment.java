/*
 * Lists venues near the device's position. onCreateView builds the list with an adapter whose
 * handler opens a venue page, and sets up a Baidu LocationClient. locate starts the client and
 * requests a fix. The listener stops the client and passes the fix to loadPois, which sends
 * latitude, longitude and radius to GetPoiList. poiCallback replaces the list with the answer. A
 * pull sets refreshing and locates again. The callback ends the pull animation only when
 * refreshing is set, then clears it.
 */
package com.pelnonor.lianke.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.PageVenueDetail;
import com.pelnonor.lianke.R;
import com.pelnonor.lianke.adapter.PoiListAdapter;
import com.pelnonor.lianke.model.POI;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Check-in tab: the venues near one location fix, listed as in PagePOISearch. A pull locates
 * again and replaces the list.
 */
public class CheckinFragment extends BaseFragment {
	
	private TextView emptyText;
	private PullToRefreshListView listView;
	private PoiListAdapter adapter;
	private ArrayList<POI> pois;
	private LocationClient locationClient;
	/**
	 * Set only by a pull; the first load leaves it false, so the callbacks do not end a pull that
	 * never started.
	 */
	private boolean refreshing = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.page_feed, null);
		emptyText = (TextView) view.findViewById(R.id.page_feed_empty_text);
		listView = (PullToRefreshListView) view.findViewById(R.id.page_feed_listview);
		pois = new ArrayList<POI>();
		// PoiListItem posts what 1 with the tapped POI.
		adapter = new PoiListAdapter(getActivity(), new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == 1) {
					openVenueDetail((POI) msg.obj);
				}
				// Returning false lets the Handler's own handleMessage run as well, which a plain
				// Handler leaves empty.
				return false;
			}
		}));
		listView.setAdapter(adapter);
		
		locationClient = new LocationClient(getActivity().getApplicationContext());
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// Coordinates come back in Baidu's bd09ll system and are sent to the server unchanged.
		option.setCoorType("bd09ll");
		locationClient.setLocOption(option);
		locationClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				// One fix per start.
				locationClient.stop();
				// Every fix is passed on, whatever kind of result it reports.
				loadPois(location);
			}
			@Override
			public void onReceivePoi(BDLocation poi) {
			}
		});
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshing = true;
				locate();
			}
		});
		locate();
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stopping the client here means no later fix calls loadPois on a destroyed fragment.
		locationClient.stop();
	}
	
	private void locate() {
		// start must come before requestLocation. The client is stopped again after each fix, so
		// every locate restarts it.
		locationClient.start();
		locationClient.requestLocation();
	}
	
	private void loadPois(BDLocation location) {
		// The progress dialog appears only while nothing is listed; a pull relies on its own
		// indicator instead.
		if (pois.isEmpty()) {
			showProgress(getString(R.string.common_loading));
		}
		RequestParams param = CommonUtils.buildCommonParams();
		param.putDouble("lat", location.getLatitude());
		param.putDouble("lng", location.getLongitude());
		// The fix radius is sent as its accuracy.
		param.putFloat("acc", location.getRadius());
		RequestManager.getInstance().request(APIConfig.API.GetPoiList, param, poiCallback);
	}
	
	private void openVenueDetail(POI poi) {
		// The same extras as PagePOISearch.
		Intent intent = new Intent(getActivity(), PageVenueDetail.class);
		intent.putExtra("venueId", poi.getmPoiID());
		intent.putExtra("venueName", poi.getmPoiName());
		intent.putExtra("venueIcon", poi.getmPoiImageUrl());
		intent.putExtra("address", poi.getmAddress());
		intent.putExtra("lat", poi.getmLat());
		intent.putExtra("lng", poi.getmLng());
		startActivity(intent);
	}
	
	private ResponseCallback poiCallback = new ResponseCallback() {
		@Override
		public void onSuccess(JSONObject content, RequestParams params) {
			dismissProgress();
			ResponseResult result = CommonUtils.parseResponse(content);
			if (result.isSuccess()) {
				List<JSONObject> plist = JsonUtils.getObjectList(result.getJsonData(), "pois");
				// Each successful answer replaces the whole list; no entries from the previous fix
				// remain.
				pois.clear();
				// The list stays under the empty text, so a pull can locate again.
				emptyText.setVisibility(plist.isEmpty() ? View.VISIBLE : View.GONE);
				emptyText.setText(R.string.poi_list_empty);
				for (JSONObject jj : plist) {
					pois.add(POI.parsePoi(jj));
				}
				// The adapter is given the same list object every time, so notifyDataSetChanged is
				// what makes the new contents show.
				adapter.setItems(pois);
				adapter.notifyDataSetChanged();
			} else {
				// On a failed result, the previous venues stay listed.
				showToast(R.string.poi_list_fail);
			}
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
		@Override
		public void onFailure(int status) {
			dismissProgress();
			showToast(R.string.poi_list_fail);
			if (refreshing) {
				listView.onRefreshComplete();
				refreshing = false;
			}
		}
	};
}
