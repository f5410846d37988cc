/*
 * Shows one venue. It starts with the name and address passed in the Intent and every section in
 * its empty state. A single GetVenueDetail request then fills in the specials icon, location,
 * mayor, visit count, picture count, "more feeds" link and recent feeds. One click handler routes
 * each tappable view by id to another page, passing the venue values held in fields, some of which
 * the answer overwrites. Feed items bound here post message 100 or 200 through the handler to open
 * a feed or a user. Returning from check-in with RESULT_OK closes this page as well.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnonor.lianke.adapteritem.FeedItem;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;

import java.util.List;

import org.json.JSONObject;

/**
 * Venue Detail
 */
public class PageVenueDetail extends BaseActivity implements View.OnClickListener {
    // view
    private TextView nameView;
    private TextView addressView;
    private ImageView specialIconView;
    private ImageView mapView;
    private TextView checkinView;
    private View mayorshipView;
    private ImageView mayorIconView;
    private TextView mayorNameView;
    private View mayorEmptyView;
    private View visitView;
    private TextView visitTextView;
    private TextView visitEmptyView;
    private View picCountView;
    private TextView picCountTextView;
    private TextView picCountEmptyView;
    private TextView feedMoreView;
    private TextView emptyTipView;
    private LinearLayout feedListLayout;

    // data
    private String venueId;
    /**
     * These start from the Intent extras. lat, lng and address are overwritten when the answer
     * carries a location, so clicks made after loading pass the server's values.
     */
    private String venueName;
    private String venueIcon;
    private String address;
    private double lat;
    private double lng;
    /**
     * These stay 0 until a successful answer sets them. Because of that, a special tapped before
     * the answer opens the list page, and the mayor page gets uid 0 and a null name.
     */
    private int specialCount;
    private int specialId;
    private int mayorUid;
    private String mayorName;

    private View backView;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_venue_detail);
        backView = findViewById(R.id.page_venue_detail_back);
        nameView = (TextView) findViewById(R.id.page_venue_detail_name);
        addressView = (TextView) findViewById(R.id.page_venue_detail_address);
        specialIconView = (ImageView) findViewById(R.id.page_venue_detail_special);
        mapView = (ImageView) findViewById(R.id.page_venue_detail_map);
        checkinView = (TextView) findViewById(R.id.page_venue_detal_checkin);
        mayorshipView = findViewById(R.id.page_venue_detail_mayorship);
        mayorIconView = (ImageView) findViewById(R.id.page_venue_detail_mayorship_icon);
        mayorNameView = (TextView) findViewById(R.id.page_venue_detail_mayorship_username);
        mayorEmptyView = findViewById(R.id.page_venue_detail_mayorship_empty);
        visitView = findViewById(R.id.page_venue_detail_visit);
        visitTextView = (TextView) findViewById(R.id.page_venue_detail_visit_text);
        visitEmptyView = (TextView) findViewById(R.id.page_venue_detail_visit_empty);
        picCountView = findViewById(R.id.page_venue_detail_pic_count);
        picCountTextView = (TextView) findViewById(R.id.page_venue_detail_pic_count_text);
        picCountEmptyView = (TextView) findViewById(R.id.page_venue_detail_pic_count_empty);
        feedMoreView = (TextView) findViewById(R.id.page_venue_detail_feed_more);
        emptyTipView = (TextView) findViewById(R.id.page_venue_detail_empty_tip);
        feedListLayout = (LinearLayout) findViewById(R.id.page_venue_detail_feed_list);

        Bundle bundle = getIntent().getExtras();
        // Missing string extras become empty strings. Missing lat and lng become 0.0 through
        // getDouble's default.
        venueId = bundle.getString("venueId", "");
        venueName = bundle.getString("venueName", "");
        venueIcon = bundle.getString("venueIcon", "");
        address = bundle.getString("address", "");
        lat = bundle.getDouble("lat");
        lng = bundle.getDouble("lng");

        // Created before any feed is bound, since every FeedItem is given this handler.
        handler = new Handler(new VenueMessageHandler());

        // Every tappable view shares this activity's onClick, which tells them apart by view id.
        backView.setOnClickListener(this);
        checkinView.setOnClickListener(this);
        mayorshipView.setOnClickListener(this);
        visitView.setOnClickListener(this);
        picCountView.setOnClickListener(this);
        feedMoreView.setOnClickListener(this);
        mapView.setOnClickListener(this);
        specialIconView.setOnClickListener(this);

        nameView.setText(venueName);
        addressView.setText(address);
        // Each section starts in its empty state, with placeholders visible and content hidden. If
        // the request fails, the page stays this way.
        mayorshipView.setVisibility(View.GONE);
        mayorEmptyView.setVisibility(View.VISIBLE);
        visitView.setVisibility(View.GONE);
        visitEmptyView.setVisibility(View.VISIBLE);
        picCountView.setVisibility(View.GONE);
        picCountEmptyView.setVisibility(View.VISIBLE);
        emptyTipView.setVisibility(View.VISIBLE);
        feedMoreView.setVisibility(View.GONE);
        feedListLayout.setVisibility(View.GONE);

        loadVenueDetail();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.page_venue_detail_back:
                finish();
                break;

            case R.id.page_venue_detail_map:
                Intent mapIntent = new Intent(this, PagePOIMap.class);
                mapIntent.putExtra("lat", lat);
                mapIntent.putExtra("lng", lng);
                mapIntent.putExtra("venueName", venueName);
                startActivity(mapIntent);
                break;

            case R.id.page_venue_detail_special:
                Intent specialIntent = null;
                // A venue with exactly one special opens that special's detail by specialId. Any
                // other count opens the venue's special list. For example, a count of 3 opens the
                // list.
                if (specialCount == 1) {
                    specialIntent = new Intent(this, PageSpecialDetail.class);
                    specialIntent.putExtra("specialId", specialId);
                } else {
                    specialIntent = new Intent(this, PagePOISpecialList.class);
                    specialIntent.putExtra("venueId", venueId);
                }
                startActivity(specialIntent);
                break;

            case R.id.page_venue_detal_checkin:
                Intent intent = new Intent(this, PageCheckIn.class);
                intent.putExtra("venueId", venueId);
                intent.putExtra("venueName", venueName);
                intent.putExtra("venueIcon", venueIcon);
                intent.putExtra("address", address);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                // Request code 100 is checked in onActivityResult to close this page after a
                // completed check-in.
                startActivityForResult(intent, 100);
                break;

            case R.id.page_venue_detail_mayorship:
                Intent userIntent = new Intent(this, PageUser.class);
                // The mayor row only becomes visible once an answer with a mayorship has set these
                // values.
                userIntent.putExtra("uid", mayorUid);
                userIntent.putExtra("userName", mayorName);
                startActivity(userIntent);
                break;

            case R.id.page_venue_detail_visit:
                Intent visitIntent = new Intent(this, PageVenueVisitUserList.class);
                visitIntent.putExtra("venueId", venueId);
                startActivity(visitIntent);
                break;

            case R.id.page_venue_detail_pic_count:
                Intent picIntent = new Intent(this, PageImageWall.class);
                picIntent.putExtra("title", getString(R.string.poi_pic_title));
                picIntent.putExtra("type", 1);
                picIntent.putExtra("venueId", venueId);
                startActivity(picIntent);
                break;

            case R.id.page_venue_detail_feed_more:
                Intent feedsIntent = new Intent(this, PagePoiFeedList.class);
                feedsIntent.putExtra("venueId", venueId);
                startActivity(feedsIntent);
                break;
        }
    }

    private void loadVenueDetail() {
        // The progress shown here is dismissed in both the success and the failure path of the
        // callback.
        showProgress(getString(R.string.venue_load_ing));
        RequestParams param = CommonUtils.buildCommonParams();
        param.put("venueId", venueId);
        RequestManager.getInstance().request(APIConfig.API.GetVenueDetail, param, callback);
    }

    private ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                JSONObject jsonData = result.getJsonData();
                // poi
                JSONObject poiJson = JsonUtils.getObject(jsonData, "poi");
                specialCount = JsonUtils.getInt(poiJson, "specialCount");
                specialId = JsonUtils.getInt(poiJson, "specialId");
                // The specials icon shows for any count above zero and is hidden otherwise.
                if (specialCount > 0) {
                    specialIconView.setVisibility(View.VISIBLE);
                } else {
                    specialIconView.setVisibility(View.GONE);
                }
                JSONObject locJson = JsonUtils.getObject(poiJson, "location");
                // The location object may be missing. Then the lat, lng and address from the
                // Intent stay in use. When it is present, lat and lng are read as floats and
                // widened to double, so they keep only float precision.
                if (locJson != null) {
                    lat = JsonUtils.getFloat(locJson, "lat");
                    lng = JsonUtils.getFloat(locJson, "lng");
                    address = JsonUtils.getString(locJson, "address");
                    addressView.setText(address);
                }

                // mayorship
                JSONObject mayorship = JsonUtils.getObject(jsonData, "mayorship");
                // Without a mayorship the row is hidden and its placeholder is shown. With one,
                // the uid and name are kept for the click and the icon is loaded at 44 dp
                // converted to pixels.
                if (mayorship != null) {
                    mayorshipView.setVisibility(View.VISIBLE);
                    mayorEmptyView.setVisibility(View.GONE);
                    mayorUid = JsonUtils.getInt(mayorship, "uid");
                    mayorName = JsonUtils.getString(mayorship, "userName");
                    String mayorIconUrl = JsonUtils.getString(mayorship, "iconUrl");
                    mayorNameView.setText(mayorName);
                    ImageLoader.getInstance().displayImage(mayorIconUrl, mayorIconView, CommonUtils.dpToPx(44));
                } else {
                    mayorshipView.setVisibility(View.GONE);
                    mayorEmptyView.setVisibility(View.VISIBLE);
                }

                // visit
                int visitCount = JsonUtils.getInt(jsonData, "visitCount");
                // A positive visit count is filled into the visit text and shows the tappable row.
                // Zero keeps the placeholder.
                if (visitCount > 0) {
                    visitView.setVisibility(View.VISIBLE);
                    visitEmptyView.setVisibility(View.GONE);
                    visitTextView.setText(getString(R.string.venue_detail_visit_tip, visitCount));
                } else {
                    visitView.setVisibility(View.GONE);
                    visitEmptyView.setVisibility(View.VISIBLE);
                }
                // pic count
                int picCount = JsonUtils.getInt(jsonData, "picCount");
                if (picCount > 0) {
                    picCountView.setVisibility(View.VISIBLE);
                    picCountEmptyView.setVisibility(View.GONE);
                    picCountTextView.setText(getString(R.string.venue_detail_piccount, picCount));
                } else {
                    picCountView.setVisibility(View.GONE);
                    picCountEmptyView.setVisibility(View.VISIBLE);
                }
                // checkIn
                int checkCount = JsonUtils.getInt(jsonData, "checkInCount");
                // The "more feeds" link depends only on the check-in count, not on how many feeds
                // came back in this answer.
                if (checkCount > 0) {
                    feedMoreView.setVisibility(View.VISIBLE);
                } else {
                    feedMoreView.setVisibility(View.GONE);
                }

                // feed list
                List<JSONObject> feedList = JsonUtils.getObjectList(jsonData, "feeds");
                // Each feed adds a bound FeedItem followed by a divider, so n feeds add 2n
                // children, with a divider after the last one too.
                if (feedList.size() > 0) {
                    emptyTipView.setVisibility(View.GONE);
                    feedListLayout.setVisibility(View.VISIBLE);
                    for (JSONObject item : feedList) {
                        Feed feed = Feed.parseFeed(item);
                        FeedItem feedItem = new FeedItem(PageVenueDetail.this);
                        feedItem.bind(feed, handler);
                        feedListLayout.addView(feedItem);

                        ImageView dividerView = new ImageView(PageVenueDetail.this);
                        dividerView.setBackgroundResource(R.color.font_text_grey);
                        // The divider spans the full width at a height of one pixel.
                        dividerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        feedListLayout.addView(dividerView);
                    }
                } else {
                    emptyTipView.setVisibility(View.VISIBLE);
                    feedListLayout.setVisibility(View.GONE);
                }
            } else {
                // On a server-reported failure only a toast is shown, and the sections keep their
                // empty state.
                showToast(R.string.venue_load_fail);
            }
        }

        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.venue_load_fail);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a check-in started from this page with request code 100 that ended with RESULT_OK
        // closes the venue page. Any other result keeps it open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Feed items report taps here: 100 carries a Feed and 200 carries a User. Other codes are
     * ignored. Returning false lets the Handler's own handleMessage run as well.
     */
    private class VenueMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 打开Feed
                case 100:
                    Feed feed = (Feed) msg.obj;
                    openFeed(feed);
                    break;

                // 打开用户主页
                case 200:
                    User user = (User) msg.obj;
                    openUser(user);
                    break;
            }
            return false;
        }

        private void openFeed(Feed feed) {
            Intent intent = new Intent(PageVenueDetail.this, PageFeedDetail.class);
            intent.putExtra("feed", feed);
            startActivity(intent);
        }

        private void openUser(User user) {
            Intent intent = new Intent(PageVenueDetail.this, PageUser.class);
            // "uid" and "userName" are the keys PageUser reads to choose its title and fragment.
            intent.putExtra("uid", user.getmUserId());
            intent.putExtra("userName", user.getmUserName());
            startActivity(intent);
        }
    }
}
