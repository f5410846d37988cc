/*
 * Shows the user's pending friend requests as a pull-to-refresh list that loads twenty at a time
 * and lets the user accept or deny each one. loadRequests sends the current pageIndex, and
 * loadCallback either replaces the list (page 1) or appends to it, using the server's hasNext flag
 * to decide whether reaching the last row fetches another page. Row buttons in FriendAdapter post
 * messages to a Handler, and FriendRequestHandler turns them into accept or deny requests. Their
 * callbacks find the user by id in requestUsers and drop that row. All callbacks share
 * requestUsers, pageIndex, hasMore and refreshing with the list listeners.
 */
package com.pelnonor.lianke;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnonor.lianke.adapter.FriendAdapter;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.User;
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
 * 申请好友列表界面
 *
 */
public class PageFriendRequestList extends BaseActivity {

    private View backButton;
    private TextView titleText;

    private TextView emptyText;
    private PullToRefreshListView listView;
    private FriendAdapter adapter;
    private Handler handler;
    /**
     * Backing list for the adapter: cleared when page 1 answers, appended to for later pages, and
     * shrunk by one row when an accept or deny succeeds.
     */
    private ArrayList<User> requestUsers;

    /**
     * 1-based page number sent with each load. It is reset to 1 on pull to refresh, raised when
     * the last row shows, and stepped back by rollBackPage after a failed later page.
     */
    private int pageIndex = 1;
    /**
     * Copied from the server's hasNext; while it is false, scrolling to the end asks for nothing.
     */
    private boolean hasMore;
    /**
     * Marks a load started by pulling, so whichever callback answers it closes the refresh header
     * and clears the flag.
     */
    private boolean refreshing = false;
    
    /**
     * Handles the reply to a deny request; on success it removes the denied user's row.
     */
    private ResponseCallback denyCallback = new ResponseCallback() {
        
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                showToast(R.string.friend_deny_success);
                
                // The id is read back from the request's own parameters, so each reply removes the
                // user it was sent for even when several requests are in flight.
                int userId = Integer.parseInt(params.getValue("userId"));
                // Linear search for the row. For ids [7, 9, 12] and userId 9, the loop stops at
                // index 1; with no match, index ends equal to size and nothing is removed.
                int index = 0;
                for (User user : requestUsers) {
                    if (user.getmUserId() == userId) {
                        break;
                    }
                    index++;
                }
                
                if (index < requestUsers.size()) {
                    requestUsers.remove(index);
                }
                // The adapter is given the list again and redrawn even when no row matched.
                adapter.setItems(requestUsers);
                adapter.notifyDataSetChanged();
                
            } else {
                showToast(R.string.friend_deny_fail);
            }
        }
        
        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.friend_deny_fail);
        }
    };
    
    /**
     * Same flow as denyCallback for an accepted request: toast, find the row by the echoed userId,
     * remove it and redraw.
     */
    private ResponseCallback acceptCallback = new ResponseCallback() {
        
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                showToast(R.string.friend_accept_success);
                
                int userId = Integer.parseInt(params.getValue("userId"));
                int index = 0;
                for (User user : requestUsers) {
                    if (user.getmUserId() == userId) {
                        break;
                    }
                    index++;
                }
                
                if (index < requestUsers.size()) {
                    requestUsers.remove(index);
                }
                adapter.setItems(requestUsers);
                adapter.notifyDataSetChanged();
                
            } else {
                showToast(R.string.friend_accept_fail);
            }
        }
        
        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.friend_accept_fail);
        }
    };
    
    /**
     * Handles one page of requests; page 1 replaces the list, later pages are appended.
     */
    private ResponseCallback loadCallback = new ResponseCallback() {
        
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            // An answer for an earlier page that comes after a pull to refresh is dropped.
            if (!String.valueOf(pageIndex).equals(params.get("page"))) {
                return;
            }
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                JSONObject jsonData = result.getJsonData();
                // hasMore is re-armed here from hasNext, after the scroll listener cleared it.
                hasMore = JsonUtils.getBoolean(jsonData, "hasNext");
                
                List<JSONObject> ulist = JsonUtils.getObjectList(jsonData, "user");
                // The list is cleared only when page 1 answers, so the old rows stay on screen
                // while a refresh is in flight.
                if (pageIndex == 1) {
                    requestUsers.clear();
                }
                
                // The empty text appears only when both the new page and the existing list are
                // empty; an empty later page leaves the current rows showing.
                if (ulist.isEmpty() && requestUsers.isEmpty()) {
                    listView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.friend_request_empty);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    for (JSONObject jj : ulist) {
                        User user = User.parseUser(jj);
                        requestUsers.add(user);
                    }
                    
                    adapter.setItems(requestUsers);
                    adapter.notifyDataSetChanged();
                    if (pageIndex == 1) {
                        listView.onRefreshComplete();
                    }
                }

            } else {
                showToast(R.string.friend_request_fail);
                // On an error result, a later page is stepped back so that the next scroll to the
                // end retries it.
                rollBackPage();
            }
            
            // Closes the pull header for a load that pulling started, in the success and the error
            // branch alike.
            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }
        
        @Override
        public void onFailure(int status) {
            // A transport failure is handled like an error result: toast, step back a later page,
            // close the header.
            dismissProgress();
            showToast(R.string.friend_request_fail);
            rollBackPage();
            if (refreshing) {
                listView.onRefreshComplete();
                refreshing = false;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_list);
        
        backButton = findViewById(R.id.page_list_back);
        titleText = (TextView) findViewById(R.id.page_list_title);
        emptyText = (TextView) findViewById(R.id.page_list_empty_text);
        listView = (PullToRefreshListView) findViewById(R.id.page_list_listview);
        
        requestUsers = new ArrayList<User>(); 
        // The adapter posts accept and deny messages to this Handler, whose callback runs them on
        // the main thread.
        handler = new Handler(new FriendRequestHandler());
        adapter = new FriendAdapter(this, handler);
        adapter.setActivityName(PageFriendRequestList.class.getSimpleName());
        listView.setAdapter(adapter);
        
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                PageFriendRequestList.this.finish();
            }
        });
        
        titleText.setText(R.string.me_my_friend_request);

        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Stamps the pull header with the current date and time, abbreviated, as its
                // last-updated label.
                String label = DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Restarting at page 1 makes the answer replace the whole list rather than append
                // to it.
                pageIndex = 1;
                loadRequests();
                refreshing = true;
            }
        });
        
        listView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                if (hasMore) {
                    // No further page is asked for until this one answers.
                    hasMore = false;
                    pageIndex++;
                    loadRequests();
                }
            }
        });

        loadRequests();
    }
    
    /**
     * Asks for page pageIndex at 20 rows per page. loadCallback drops replies whose page differs
     * from pageIndex, so pageIndex must be set before this is called.
     */
    private void loadRequests() {
        showProgress( getString(R.string.common_loading));
        RequestParams param = CommonUtils.buildCommonParams();
        param.putInt("page", pageIndex);
        param.putInt("pageSize", 20);
        RequestManager.getInstance().request(APIConfig.API.GetRequestFriends, param, loadCallback);
    }
    
    /**
     * Turns adapter messages into actions; msg.obj carries the User of the tapped row.
     */
    private class FriendRequestHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // accept a friend request
                case 3:
                    acceptRequest((User) msg.obj);
                    break;
                // deny a friend request
                case 4:
                    showDenyDialog((User) msg.obj);
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }

        /**
         * Denying needs confirmation: only the positive button sends DenyFriend, and the negative
         * one just closes the dialog.
         */
        private void showDenyDialog(final User user) {
            AlertDialog dlg = new AlertDialog.Builder(PageFriendRequestList.this).setTitle(R.string.common_hint)
                    .setMessage(getString(R.string.friend_deny_tip, user.getmUserName()))
                    .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PageFriendRequestList.this.showProgress(getString(R.string.friend_deny_ing));
                            RequestParams param = CommonUtils.buildCommonParams();
                            param.putInt("userId", user.getmUserId());
                            RequestManager.getInstance().request(APIConfig.API.DenyFriend, param, denyCallback);
                        }
                    })
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            dlg.show();
        }
        
        /**
         * Accepting sends at once with no confirmation; the progress shown here stays up until
         * acceptCallback dismisses it.
         */
        private void acceptRequest(User user) {
            PageFriendRequestList.this.showProgress(getString(R.string.friend_accept_ing));
            RequestParams param = CommonUtils.buildCommonParams();
            param.putInt("userId", user.getmUserId());
            RequestManager.getInstance().request(APIConfig.API.AcceptFriend, param, acceptCallback);
        }
    }

    /**
     * A later page that failed is asked for again on the next scroll to the end.
     */
    private void rollBackPage() {
        // Page 1 is never stepped back and hasMore is left unchanged, so a failed first load is
        // retried only by pulling again. For example, if page 3 fails, pageIndex becomes 2 and
        // hasMore true, and the next scroll to the end asks for page 3 again.
        if (pageIndex > 1) {
            pageIndex--;
            hasMore = true;
        }
    }
}
