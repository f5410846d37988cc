/*
 * Lists one venue's specials twenty at a time, with pull to refresh and loading of further pages
 * on scroll. onCreate reads venueId and userId from the extras, picks the title by whether userId
 * matches the id in UserPrefs, and loads page 1. page, hasNext and refreshing are shared between
 * the listeners and responseCallback: a refresh resets page to 1, and reaching the last item
 * advances it only while hasNext is true. The callback replaces the specials list on page 1 and
 * appends to it on later pages. On failure rollBackPage steps page back so that the same page is
 * asked for again.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.PoiSpecialAdapter;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.Special;
import com.pelnonor.lianke.prefs.UserPrefs;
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
 * 1. Pull to refresh
 * 2. Pull to load more
 * ================================================
 */
public class PagePOISpecialList extends BaseActivity {

    private View backView;

    private TextView titleView;

    private TextView emptyText;

    private PullToRefreshListView listView;

    private ArrayList<Special> specials;

    private PoiSpecialAdapter specialAdapter;

    private String venueId;

    private int userId;

    /**
     * Last "hasNext" value from the server; it is cleared while a further page is in flight and
     * set again by rollBackPage.
     */
    private boolean hasNext;

    /**
     * One-based page of the most recent request; responseCallback compares each answer against it.
     */
    private int page = 1;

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
        listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
        emptyText = (TextView) findViewById(R.id.page_list_empty_text);

        // The adapter starts empty and is given the specials list by setItems once data arrives.
        specialAdapter = new PoiSpecialAdapter(this, null);
        listView.setAdapter(specialAdapter);
        specials = new ArrayList<Special>();

        Bundle bundle = getIntent().getExtras();
        // A missing venueId is sent as an empty string, and a missing userId reads as 0.
        venueId = bundle.getString("venueId", "");
        userId = bundle.getInt("userId", 0);

        // The title shows whether the specials belong to the current user or to someone else.
        if (userId == UserPrefs.getUserId()) {
            titleView.setText(R.string.me_poi_special_title);
        } else {
            titleView.setText(R.string.detail_poi_spcial_title);
        }


        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Resetting to page 1 makes the next answer clear the list and replace it.
                page = 1;
                loadSpecials();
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
                    loadSpecials();
                } // end if
            }
        });

        loadSpecials();
    }

    private void loadSpecials() {
        // The loading dialog is shown on every load, including loads triggered by scrolling.
        showProgress(getString(R.string.common_loading));
        RequestParams param = CommonUtils.buildCommonParams();
        param.put("venueId", venueId);
        param.putInt("page", page);
        param.putInt("pageSize", 20);
        RequestManager.getInstance().request(APIConfig.API.GetPOISpecialList, param, responseCallback);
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

                List<JSONObject> specialList = JsonUtils.getObjectList(jsonData, "specials");
                // Only page 1 clears the list, so a refresh replaces the items and later pages
                // append to them.
                if (page == 1) {
                    specials.clear();
                }

                // The empty text shows only when nothing is held at all; for example, page 1 with
                // no specials shows it, while page 3 with no specials and 40 already listed keeps
                // the list.
                if (specialList.isEmpty() && specials.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.me_poi_specail_empty);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);

                    for (JSONObject specialJson : specialList) {
                        specials.add(Special.parsePoiSpecial(specialJson));
                    } // end for

                    specialAdapter.setItems(specials);
                    specialAdapter.notifyDataSetChanged();
                    // A page 1 answer closes the header even on the first load, when refreshing is
                    // still false.
                    if (page == 1) {
                        listView.onRefreshComplete();
                    } // end if
                } // end else
            } else {
                showToast(R.string.me_poi_special_fail);
                // A server-reported failure rolls page back in the same way as a network failure.
                rollBackPage();
            } // end else

            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }

        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.me_poi_special_fail);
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
        // For example, if page 3 fails, page becomes 2 and hasNext becomes true, so the next
        // scroll asks for 3 again; a failed page 1 changes nothing.
        if (page > 1) {
            page--;
            hasNext = true;
        }
    }
}
