/*
 * Lists, page by page, the users who recently visited a venue, 20 per request. A pull to refresh
 * restarts at page 1. Reaching the last item asks for the next page, but only while the server's
 * last answer said more pages remain. The fields page, hasNext and refreshing are shared by both
 * listeners and the callback. The callback drops answers for a page other than the current one,
 * replaces the list on page 1 and appends on later pages. On failure, rollBackPage steps a later
 * page back so it can be asked for again.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.VenueVisitUserAdapter;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.User;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 最近来过的人
 */
public class PageVenueVisitUserList extends BaseActivity {
    // bundle
    private String venueId;

    // view
    private View backView;
    private TextView titleView;
    private PullToRefreshListView listView;
    private TextView emptyView;

    // adapter
    private VenueVisitUserAdapter adapter;
    private ArrayList<User> users;

    /**
     * The page most recently asked for. The callback compares answers against it.
     */
    private int page = 1;
    /**
     * Stays false until the first successful answer, so scrolling to the end before then asks for
     * nothing.
     */
    private boolean hasNext;
    /**
     * Marks a pull to refresh that is still waiting for an answer, so the callback can end the
     * refresh indicator.
     */
    private boolean refreshing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
        emptyView = (TextView) findViewById(R.id.page_list_empty_text);
        backView = findViewById(R.id.page_list_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.page_list_title);
        titleView.setText(R.string.feed_detail_visit_title);
        listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
        adapter = new VenueVisitUserAdapter(this, null);
        listView.setAdapter(adapter);
        // The adapter only sees this list once the callback hands it over with setData.
        users = new ArrayList<User>();

        // bundle
        venueId = getIntent().getExtras().getString("venueId", "");

        // 读取数据
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Sets the pull header's label to the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(PageVenueVisitUserList.this.getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Going back to page 1 also makes any answer still pending for a later page be
                // dropped. For example, if page was 3, a late answer for page 3 no longer matches
                // page 1.
                page = 1;
                loadUsers();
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
                    loadUsers();
                }
            }
        });
        loadUsers();
    }

    private void loadUsers() {
        // The progress dialog only shows while nothing is listed yet. Refreshes and later pages
        // rely on the list's own indicators.
        if (users.isEmpty()) {
            showProgress(getString(R.string.common_loading));
        }

        RequestParams param = CommonUtils.buildCommonParams();
        param.put("venueId", venueId);
        param.put("page", page);
        param.put("pageSize", 20);
        RequestManager.getInstance().request(APIConfig.API.GetVenueVisitUser, param, callback);
    }

    private ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            // An answer for an earlier page that comes after a pull to refresh is dropped.
            if (!String.valueOf(page).equals(params.get("page"))) {
                // A dropped answer leaves progress, hasNext and the refresh indicator untouched.
                // The answer for the current page settles them.
                return;
            }
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                JSONObject jsonData = result.getJsonData();
                // A successful answer is the only place that sets hasNext from the server.
                // rollBackPage is the only other place that sets it back to true.
                hasNext = JsonUtils.getBoolean(jsonData, "hasNext");
                List<JSONObject> userList = JsonUtils.getObjectList(jsonData, "users");
                // Page 1 replaces the list, and later pages append to it.
                if (page == 1) {
                    users.clear();
                }
                // The empty text only shows when this answer has no users and none are kept. A
                // later page that comes back empty leaves the earlier users listed.
                if (userList.isEmpty() && users.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(R.string.feed_detail_visit_empty);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    for (JSONObject userJson : userList) {
                        users.add(User.parseUser(userJson));
                    }
                    adapter.setData(users);
                    adapter.notifyDataSetChanged();
                    if (page == 1) {
                        listView.onRefreshComplete();
                    }
                }
            } else {
                showToast(R.string.feed_detail_visit_fail);
                // A failed page is undone here so that the same page is asked for again next time.
                rollBackPage();
            }

            // This ends a pending pull to refresh whatever the outcome, including the empty and
            // failure branches above.
            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }

        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.feed_detail_visit_fail);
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
        // On page 1 nothing changes, so a failed first page waits for a pull to refresh. For
        // example, if page 3 fails, page becomes 2 and hasNext becomes true, so the next scroll to
        // the end asks for page 3 again.
        if (page > 1) {
            page--;
            hasNext = true;
        }
    }
}
