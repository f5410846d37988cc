/*
 * Lists stamps in a grid and opens a detail page when one is chosen. The "from" extra picks the
 * title and the request, either the current user's stamps or all stamps. Both requests share one
 * callback, which turns the "stamps" array of a successful answer into Stamp objects, appends them
 * to the kept list and hands that list to StampAdapter. An empty array swaps the grid for a hint
 * text. The adapter reports a chosen stamp back through the shared Handler as message 100, and
 * StampMessageHandler opens PageStampDetail with it.
 */
package com.pelnonor.lianke;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.pelnonor.lianke.adapter.StampAdapter;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.model.Stamp;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.twotoasters.jazzylistview.JazzyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 印花列表
 */
public class PageStampList extends BaseActivity {
    private View backView;
    private TextView titleView;
    private JazzyGridView gridView;
    private TextView emptyText;

    // bundle
    private String from;

    // adapter
    private StampAdapter adapter;
    /**
     * Only ever appended to by the callback and never cleared, so the adapter sees every stamp
     * received so far.
     */
    private ArrayList<Stamp> stamps;
    /**
     * Given to the adapter, which posts messages here that StampMessageHandler handles.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_image_wall);

        backView = findViewById(R.id.page_image_wall_back);
        titleView = (TextView) findViewById(R.id.page_image_wall_title);
        gridView = (JazzyGridView) findViewById(R.id.page_image_wall_grid);
        emptyText = (TextView) findViewById(R.id.page_image_wall_text);

        // bundle
        from = getIntent().getExtras().getString("from");

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The handler has to exist before the adapter is built, since the adapter takes it in its
        // constructor.
        handler = new Handler(new StampMessageHandler());
        stamps = new ArrayList<Stamp>();
        adapter = new StampAdapter(this, handler);
        gridView.setAdapter(adapter);
        gridView.setTransitionEffect(1);

        // 读取数据

        if (from.equals("user")) {
            // 用户印花
            titleView.setText(R.string.stamp_private);
            // Only the exact value "user" loads the user's stamps; any other value falls through
            // to the full list.
            loadUserStamps();
        } else {
            // 全部印花
            titleView.setText(R.string.stamp_all);
            loadAllStamps();
        }
    }

    /**
     * Both loaders send just the common parameters and differ only in the API called, so one
     * callback serves them both.
     */
    private void loadAllStamps() {
        RequestParams param = CommonUtils.buildCommonParams();
        RequestManager.getInstance().request(APIConfig.API.GetAllStamp, param, callback);
    }

    private void loadUserStamps() {
        RequestParams param = CommonUtils.buildCommonParams();
        RequestManager.getInstance().request(APIConfig.API.GetUserStampList, param, callback);
    }

    private ResponseCallback callback = new ResponseCallback() {
        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                List<JSONObject> list = JsonUtils.getObjectList(result.getJsonData(), "stamps");
                // An empty "stamps" array hides the grid and shows the hint text instead of an
                // empty grid.
                if (list.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    emptyText.setText(R.string.stamp_empty_hint);
                } else {
                    emptyText.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    // Each JSON object becomes a Stamp appended to the kept list. The whole list
                    // is then handed to the adapter and the grid is redrawn.
                    for (JSONObject stampJson : list) {
                        stamps.add(Stamp.parseStamp(stampJson));
                    }
                    adapter.setData(stamps);
                    adapter.notifyDataSetChanged();
                }
            } else {
                // When the server reports failure, only a toast is shown and the grid and hint
                // keep their earlier state.
                showToast(R.string.stamp_load_fail);
            }
        }

        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.stamp_load_fail);
        }
    };

    /**
     * Runs on the thread of the handler built in onCreate. Returning false lets the Handler's own
     * handleMessage run after this callback.
     */
    private class StampMessageHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // 打开印花
                case 100:
                    // Message 100 carries the chosen Stamp in obj. Other codes fall through and
                    // are ignored.
                    Stamp stamp = (Stamp) msg.obj;
                    openDetail(stamp);
                    break;
            }
            return false;
        }

        private void openDetail(Stamp stamp) {
            Intent intent = new Intent(PageStampList.this, PageStampDetail.class);
            // The key "stamp" is the one PageStampDetail reads, and the Stamp travels as a
            // Serializable extra.
            intent.putExtra("stamp", stamp);
            startActivity(intent);
        }
    }
}
