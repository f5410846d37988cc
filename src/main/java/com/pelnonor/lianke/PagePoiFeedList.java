/*
 * Lists the feeds posted at one venue twenty at a time, with pull to refresh and loading of
 * further pages on scroll. onCreate reads venueId from the extras, sets a fixed title and loads
 * page 1. page, hasNext and refreshing are shared between the listeners and responseCallback: a
 * refresh resets page to 1, and reaching the last item advances it only while hasNext is true. The
 * callback replaces the feeds list on page 1 and appends to it on later pages. On failure
 * rollBackPage steps page back so that the same page is asked for again.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.FeedAdapter;
import com.pelnonor.lianke.model.Feed;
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
 * Features：
 * 1. Pull to refresh;
 * 2. Pull to load more;
 * ================================================
 */
public class PagePoiFeedList extends BaseActivity {

    private View backView;

    private TextView titleView;

    private TextView emptyText;

    private PullToRefreshListView listView;

    /**
     * Venue whose feeds are listed; a missing extra is sent as an empty string.
     */
    private String venueId;

    private ArrayList<Feed> feeds;

    private FeedAdapter feedAdapter;

    /**
     * One-based page of the most recent request; responseCallback compares each answer against it.
     */
    private int page = 1;

    /**
     * Last "hasNext" value from the server; it is cleared while a further page is in flight and
     * set again by rollBackPage.
     */
    private boolean hasNext;

    /**
     * Marks that a pull to refresh is waiting for responseCallback to close its header.
     */
    private boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);

        backView = findViewById(R.id.page_list_back);
        titleView = (TextView) findViewById(R.id.page_list_title);
        emptyText = (TextView) findViewById(R.id.page_list_empty_text);

        listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
        // The adapter starts empty and is given the feeds list by setItems once data arrives.
        feedAdapter = new FeedAdapter(this, null);
        listView.setAdapter(feedAdapter);
        feeds = new ArrayList<Feed>();

        Bundle bundle = getIntent().getExtras();
        venueId = bundle.getString("venueId", "");

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setText(R.string.feed_detail_poi_feed_title);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // Resetting to page 1 makes the next answer clear the list and replace it.
                page = 1;
                loadFeeds();
                refreshing = true;
            }
        });

        listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (hasNext) {
                    // No further page is asked for until this one answers.
                    hasNext = false;
                    page++;
                    loadFeeds();
                }
            }
        });

        loadFeeds();
    }

    private void loadFeeds() {
        // The loading dialog appears only while no feeds are held, so later pages and refreshes of
        // a filled list load without it.
        if (feeds.isEmpty()) {
            showProgress(getString(R.string.common_loading));
        }
        RequestParams param = CommonUtils.buildCommonParams();
        param.put("venueId", venueId);
        param.putInt("page", page);
        param.putInt("pageSize", 20);
        RequestManager.getInstance().request(APIConfig.API.getPOIFeedList, param, responseCallback);
    }

    private ResponseCallback responseCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            // An answer for an earlier page that comes after a pull to refresh is dropped.
            if (!String.valueOf(page).equals(params.get("page"))) {
                return;
            }
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                JSONObject jsonData = result.getJsonData();
                // hasNext is taken from each successful answer and decides whether scrolling to
                // the end loads more.
                hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
                List<JSONObject> feedList = JsonUtils.getObjectList(jsonData, "feeds");
                // Only page 1 clears the list, so a refresh replaces the items and later pages
                // append to them.
                if (page == 1) {
                    feeds.clear();
                }

                // The empty text shows only when nothing is held at all; a later page that returns
                // no feeds leaves the existing ones visible.
                if (feedList.isEmpty() && feeds.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.feed_detail_poi_feed_empty);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);

                    for (JSONObject feedJson : feedList) {
                        feeds.add(Feed.parseFeed(feedJson));
                    } // end for
                    feedAdapter.setItems(feeds);
                    feedAdapter.notifyDataSetChanged();
                    // A page 1 answer closes the header even on the first load, when refreshing is
                    // still false.
                    if (page == 1) {
                        listView.onRefreshComplete();
                    }
                }
            } else {
                showToast(R.string.feed_detail_poi_feed_fail);
                // A server-reported failure rolls page back in the same way as a network failure.
                rollBackPage();
            }

            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }

        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.feed_detail_poi_feed_fail);
            rollBackPage();

            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }
    };

    /**
     * A later page that failed is asked for again on the next scroll to the end.
     */
    private void rollBackPage() {
        // For example, if page 2 fails, page returns to 1 and hasNext becomes true, so the next
        // scroll asks for 2 again; a failed page 1 changes nothing.
        if (page > 1) {
            page--;
            hasNext = true;
        }
    }
}
