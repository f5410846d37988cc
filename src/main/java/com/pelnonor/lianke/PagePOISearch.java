/*
 * Lets the user search venues by keyword near their current position and open one of the results.
 * A LocationClient stores userLatitude, userLongitude and accuracy from its first fix and then
 * stops itself, so each start yields one fix; it is started in onResume and again on every pull to
 * refresh. doSearch sends the keyword with that stored position to the SearchPoi API, and
 * searchCallback replaces poiList with the parsed results or shows the empty hint. Messages from
 * PoiListAdapter arrive through the Handler at PoiClickHandler, which opens PageVenueDetail with
 * the chosen venue's data. The refreshing flag links a pull to refresh to whichever path must
 * close its header.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
 * ================================================
 * Features:
 * 1. Search venue;
 * 2. Location user;
 * ================================================
 */
public class PagePOISearch extends BaseActivity {

    private View backView;

    private EditText searchInput;

    private TextView searchButton;

    private PullToRefreshListView resultList;

    private TextView emptyHint;

    private ArrayList<POI> poiList;

    private PoiListAdapter poiAdapter;

    private LocationClient locationClient;

    private BDLocationListener locationListener;

    private Handler handler;

    /**
     * Both stay 0.0 until the first fix arrives; doSearch reads a zero in either one as no
     * position yet.
     */
    private double userLatitude = 0.0;

    private double userLongitude = 0.0;

    /**
     * Radius of the last fix, sent to the server as "acc".
     */
    private float accuracy = 0.0f;

    /**
     * Set by a pull to refresh and cleared by whichever path closes the header: the search
     * callback, or doSearch itself when it sends no request.
     */
    private boolean refreshing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_search_poi);

        backView = findViewById(R.id.page_search_poi_back);
        searchInput = (EditText) findViewById(R.id.page_search_poi_input);
        searchButton = (TextView) findViewById(R.id.page_search_poi_btn);
        resultList = (PullToRefreshListView) findViewById(R.id.page_search_poi_listview);
        emptyHint = (TextView) findViewById(R.id.page_search_poi_empty_hint);

        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        // Fixes are asked for every 5000 ms, but SearchLocationListener stops the client after the
        // first one.
        option.setScanSpan(5000);
        option.disableCache(true);
        locationClient.setLocOption(option);
        locationListener = new SearchLocationListener();
        locationClient.registerLocationListener(locationListener);

        // The handler routes adapter messages to PoiClickHandler and also runs the delayed header
        // close in doSearch.
        handler = new Handler(new PoiClickHandler());
        poiList = new ArrayList<POI>();
        poiAdapter = new PoiListAdapter(this, handler);
        resultList.setAdapter(poiAdapter);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSearch();
            }
        });

        resultList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // A running client is asked for a new fix, and a stopped one (stopped after its
                // previous fix) is started first; doSearch below still reads the position already
                // stored.
                if (locationClient != null && locationClient.isStarted()) {
                    locationClient.requestLocation();
                } else if (locationClient != null) {
                    locationClient.start();
                    locationClient.requestLocation();
                }

                // The flag must be set before doSearch, because doSearch may close the header
                // straight away when it sends no request.
                refreshing = true;
                doSearch();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationClient != null) {
            locationClient.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (locationClient != null) {
            locationClient.start();
            if (locationClient.isStarted()) {
                locationClient.requestLocation();
            }
        }
    }

    private class SearchLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            userLatitude = location.getLatitude();
            userLongitude = location.getLongitude();
            accuracy = location.getRadius();

            // Stopping after one fix makes location one-shot: for example, onResume starts the
            // client, the first fix is stored, the client stops, and only the next pull or resume
            // starts it again.
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }
        }

        @Override
        public void onReceivePoi(BDLocation poi) {
        }
    }

    private class PoiClickHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Only messages whose what is 1 are handled, and their obj must be a POI.
            switch (msg.what) {
                case 1:
                    POI poi = (POI) msg.obj;
                    openVenueDetail(poi);
                    break;
            }
            // Returning false lets the Handler run its own handleMessage after this callback.
            return false;
        }

        private void openVenueDetail(POI poi) {
            Intent intent = new Intent(PagePOISearch.this, PageVenueDetail.class);
            intent.putExtra("venueId", poi.getmPoiID());
            intent.putExtra("venueName", poi.getmPoiName());
            intent.putExtra("venueIcon", poi.getmPoiImageUrl());
            intent.putExtra("address", poi.getmAddress());
            intent.putExtra("lat", poi.getmLat());
            intent.putExtra("lng", poi.getmLng());
            startActivity(intent);
        }
    }

    private ResponseCallback searchCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                List<JSONObject> poiJsonList = JsonUtils.getObjectList(result.getJsonData(), "pois");

                // Every successful answer clears the list first, so each search replaces earlier
                // results instead of adding to them.
                poiList.clear();
                // An empty answer hides the list and shows the hint without re-binding the
                // adapter.
                if (poiJsonList.isEmpty()) {
                    resultList.setVisibility(View.GONE);
                    emptyHint.setVisibility(View.VISIBLE);
                } else {
                    resultList.setVisibility(View.VISIBLE);
                    emptyHint.setVisibility(View.GONE);

                    for (JSONObject poiJson : poiJsonList) {
                        poiList.add(POI.parsePoi(poiJson));
                    } // end for each
                    poiAdapter.setItems(poiList);
                    poiAdapter.notifyDataSetChanged();
                } // end else
            } else {
                // A server-reported failure leaves the previous results in place.
                showToast(R.string.search_poi_fail);
            } // end else

            // The header is closed only if this request came from a pull to refresh.
            if (refreshing) {
                resultList.onRefreshComplete();
                refreshing = false;
            }
        }

        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.search_poi_fail);

            if (refreshing) {
                resultList.onRefreshComplete();
                refreshing = false;
            }
        }
    };

    private void doSearch() {
        hideKeyboard();
        String keyWord = searchInput.getText().toString();

        // An empty keyword sends nothing; during a refresh the header is closed 500 ms later on
        // the handler rather than at once.
        if (TextUtils.isEmpty(keyWord)) {
            showToast(R.string.search_poi_input_hint);

            if (refreshing) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        resultList.onRefreshComplete();
                        refreshing = false;
                    }
                }, 500);

            }
        } else {
            // Both coordinates start at 0.0, so a search made before the first fix only shows a
            // toast.
            if (userLatitude == 0 || userLongitude == 0) {
                showToast(R.string.search_poi_location_ing);
                // No request is made here either, so the header is closed at once.
                if (refreshing) {
                    resultList.onRefreshComplete();
                    refreshing = false;
                }
            } else {
                // The loading dialog appears only while no results are shown; later searches keep
                // the old list visible instead.
                if (poiList.isEmpty()) {
                    showProgress(getString(R.string.common_loading));
                }
                RequestParams param = CommonUtils.buildCommonParams();
                param.putDouble("lat", userLatitude);
                param.putDouble("lng", userLongitude);
                param.putFloat("acc", accuracy);
                // Asks for at most 50 venues per search.
                param.putInt("limit", 50);
                param.put("geo", "44");
                param.put("keyWord", keyWord);
                RequestManager.getInstance().request(APIConfig.API.SearchPoi, param, searchCallback);
            } // end else
        } // end else
    }

    /**
     * The soft keyboard is dismissed through the input field's window token before the search
     * runs.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
    }

}
