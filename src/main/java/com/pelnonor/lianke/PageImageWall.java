/*
 * Shows up to 100 pictures in a grid, for either a user or a venue, as chosen by the launching
 * intent's extras. onCreate reads the title, the type and the matching id, then one of the two
 * load methods sends a single first-page request. Both share the callback, which parses each entry
 * as a Feed, appends it to feeds and switches between the grid and an empty-state text.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnonor.lianke.adapter.ImageWallAdapter;
import com.pelnonor.lianke.model.Feed;
import com.pelnonor.lianke.model.ResponseResult;
import com.pelnonor.lianke.server.APIConfig;
import com.pelnonor.lianke.server.JsonUtils;
import com.pelnonor.lianke.server.RequestManager;
import com.pelnonor.lianke.server.RequestParams;
import com.pelnonor.lianke.server.ResponseCallback;
import com.pelnonor.lianke.util.CommonUtils;
import com.twotoasters.jazzylistview.JazzyGridView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 图片列表界面
 * 
 */
public class PageImageWall extends BaseActivity {

    private View backButton;
    private TextView titleText;
    private JazzyGridView gridView;
    private TextView emptyText;

    /**
     * Only one of venueId and uid is set, depending on type.
     */
    private String venueId;
    private int uid;
    private int type;
    /**
     * Filled only by the callback and never cleared; it holds the result of the one request made
     * in onCreate.
     */
    private ArrayList<Feed> feeds;
    
    private ImageWallAdapter adapter;

    private ResponseCallback callback = new ResponseCallback() {

        @Override
        public void onSuccess(JSONObject content, RequestParams params) {
            dismissProgress();
            ResponseResult result = CommonUtils.parseResponse(content);
            if (result.isSuccess()) {
                List<JSONObject> list = JsonUtils.getObjectList(result.getJsonData(), "feeds");

                for (JSONObject json : list) {
                    feeds.add(Feed.parseFeed(json));
                }
                // The hint shows when no feed was parsed. An error result leaves both views as
                // laid out and only shows a toast.
                if (feeds.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText(R.string.image_wall_empty_hint);
                    gridView.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);
                    adapter.setItems(feeds);
                    adapter.notifyDataSetChanged();
                }
            } else {
                showToast(R.string.image_wall_load_fail);
            }
        }
        
        @Override
        public void onFailure(int status) {
            dismissProgress();
            showToast(R.string.image_wall_load_fail);
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_image_wall);

        backButton = findViewById(R.id.page_image_wall_back);
        titleText = (TextView) findViewById(R.id.page_image_wall_title);
        gridView = (JazzyGridView) findViewById(R.id.page_image_wall_grid);
        emptyText = (TextView) findViewById(R.id.page_image_wall_text);
        
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                PageImageWall.this.finish();
            }
        });
        
        feeds = new ArrayList<Feed>();
        adapter = new ImageWallAdapter(this);
        gridView.setAdapter(adapter);
        gridView.setTransitionEffect(1);
        
        // The launching intent must carry extras with a title and a type, plus uid for type 2 or
        // venueId for any other type.
        Bundle bundle = getIntent().getExtras();
        String title = bundle.getString("title");
        titleText.setText(title);
        
        // type 2 shows a user's pictures, anything else a venue's
        type = bundle.getInt("type");
        if (type == 2) {
            uid = bundle.getInt("uid");
            loadUserPics();
        } else {
            venueId = bundle.getString("venueId");
            loadVenuePics();
        }
        
    }
    
    /**
     * Asks for page 1 with pageSize 100 and never for a later page, so the grid shows at most one
     * page of venue pictures.
     */
    private void loadVenuePics() {
        showProgress(getString(R.string.image_wall_load_ing));
        RequestParams param = CommonUtils.buildCommonParams();
        param.put("venueId", venueId);
        param.putInt("page", 1);
        param.putInt("pageSize", 100);
        RequestManager.getInstance().request(APIConfig.API.GetVenuePics, param, callback);
    }
    
    /**
     * Same single-page request for a user's pictures, keyed by the int userId instead of a venue
     * id string.
     */
    private void loadUserPics() {
        showProgress(getString(R.string.image_wall_load_ing));
        RequestParams param = CommonUtils.buildCommonParams();
        param.putInt("userId", uid);
        param.putInt("page", 1);
        param.putInt("pageSize", 100);
        RequestManager.getInstance().request(APIConfig.API.GetUserPicList, param, callback);
    }
}
