/*
 * Shows one venue on a Baidu map with the user's own position drawn beside it. onCreate gets the
 * shared BMapManager from QKApplication, initialising it once if it is absent, and finishes the
 * page if it is still null. It then reads the venue's lat, lng and venueName extras, configures
 * the map controller, starts a LocationClient, adds a MyLocationOverlay and finally the venue
 * marker. Each fix that reaches LocationUpdateListener is written into the single LocationData
 * object the overlay draws, and the map is then refreshed. onPause and onResume stop and restart
 * the map, manager, compass and location client together, and onDestroy releases the map and the
 * client.
 */
package com.pelnonor.lianke;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PagePOIMap extends BaseActivity {

    private View backView;

    private TextView titleView;

    private MapView mapView;

    /**
     * Venue latitude in degrees from the "lat" extra; addVenueMarker scales it to integer
     * microdegrees.
     */
    private double latitude;

    private double longitude;

    /**
     * Used as the page title and as both texts of the venue's overlay item.
     */
    private String venueName;

    /**
     * Fetched from QKApplication rather than created here; this page only starts and stops it.
     */
    private BMapManager mapManager;

    private MapController mapController;

    private MyLocationOverlay locationOverlay;

    private ItemizedOverlay<OverlayItem> venueOverlay;

    /**
     * One object shared by the overlay and the listener: each fix overwrites its fields, and the
     * listener hands it back to the overlay before refreshing.
     */
    private LocationData locationData;

    private LocationClient locationClient;

    private BDLocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the application has no manager yet, the map is initialised once and the lookup is
        // repeated; a second null finishes the page before any layout is set.
        mapManager = QKApplication.getInstance().getMapManager();
        if (mapManager == null) {
            QKApplication.getInstance().initBaiduMap();
            mapManager = QKApplication.getInstance().getMapManager();
        }

        if (mapManager == null) {
            finish();
            return;
        }
        setContentView(R.layout.page_poi_map);

        backView = findViewById(R.id.page_poi_map_back);
        titleView = (TextView) findViewById(R.id.page_poi_map_title);
        mapView = (MapView) findViewById(R.id.page_poi_map_mapview);

        // The page needs an extras bundle; a missing lat or lng reads as 0.0 through
        // Bundle.getDouble.
        Bundle bundle = getIntent().getExtras();
        latitude = bundle.getDouble("lat");
        longitude = bundle.getDouble("lng");
        venueName = bundle.getString("venueName");

        titleView.setText(venueName);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mapController = mapView.getController();
        mapController.setZoom(14.0f);
        mapController.enableClick(true);
        mapView.setBuiltInZoomControls(true);

        locationData = new LocationData();
        locationClient = new LocationClient(getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setAddrType("all");
        option.setCoorType("bd09ll");
        // A new fix is asked for every 2000 ms, so the position keeps moving while the page is
        // open.
        option.setScanSpan(2000);
        option.disableCache(true);
        locationClient.setLocOption(option);
        locationListener = new LocationUpdateListener();
        locationClient.registerLocationListener(locationListener);

        locationClient.start();

        locationOverlay = new MyLocationOverlay(mapView);
        locationOverlay.setData(locationData);
        mapView.getOverlays().add(locationOverlay);
        locationOverlay.enableCompass();
        mapView.refresh();

        addVenueMarker();
    }

    @Override
    protected void onDestroy() {
        // A page that finished without a map manager made no map.
        if (mapView != null) {
            mapView.destroy();
        }
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        locationOverlay.disableCompass();
        if (mapManager != null) {
            mapManager.stop();
        }

        if (locationClient != null) {
            locationClient.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();

        if (mapManager != null) {
            mapManager.start();
        }

        locationOverlay.enableCompass();

        if (locationClient != null) {
            locationClient.start();
            // requestLocation is called only once the client reports that it has started.
            if (locationClient.isStarted()) {
                locationClient.requestLocation();
            }
        }
    }

    private void addVenueMarker() {
        // Degrees are multiplied by a million and truncated to int, e.g. 39.915 becomes 39915000.
        GeoPoint point = new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
        Drawable mark = getResources().getDrawable(R.drawable.icon_gcoding);

        OverlayItem item = new OverlayItem(point, venueName, venueName);
        item.setMarker(mark);
        // The same drawable serves as the overlay's default marker and as the item's own marker.
        venueOverlay = new ItemizedOverlay<OverlayItem>(mark, mapView);
        mapView.getOverlays().add(venueOverlay);

        venueOverlay.addItem(item);
        mapView.refresh();

        // The map is centred on the venue, not on the user, after the marker is placed.
        mapController.setCenter(point);
    }

    private class LocationUpdateListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            locationData.latitude = location.getLatitude();
            locationData.longitude = location.getLongitude();
            locationData.accuracy = location.getRadius();
            locationData.direction = location.getDerect();

            // Handing the updated object back makes the overlay pick up the new values before the
            // refresh redraws it.
            locationOverlay.setData(locationData);
            mapView.refresh();
        }

        @Override
        public void onReceivePoi(BDLocation poi) {
        }
    }
}
