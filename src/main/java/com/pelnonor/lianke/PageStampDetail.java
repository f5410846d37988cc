/*
 * Shows one stamp passed in the launching Intent under the key "stamp": its title, description and
 * picture, then either the day it was obtained or a locked state. The locked state shows a string
 * resource in place of the date and shows the overlay and lock images. Tapping the back view
 * finishes the activity.
 */
package com.pelnonor.lianke;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.model.Stamp;

import org.apache.http.impl.cookie.DateUtils;

/**
 * 印花详细
 */
public class PageStampDetail extends BaseActivity {
    private View backView;
    private TextView titleView;
    private TextView timeView;
    private TextView descView;
    private ImageView picView;
    private ImageView foregroundView;
    private ImageView lockView;

    // bundle
    private Stamp stamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.page_stamp_detail);

        backView = findViewById(R.id.page_stamp_detail_back);
        titleView = (TextView) findViewById(R.id.page_stamp_detail_title);
        timeView = (TextView) findViewById(R.id.page_stamp_detail_time);
        descView = (TextView) findViewById(R.id.page_stamp_detail_desc);
        picView = (ImageView) findViewById(R.id.page_stamp_detail_pic);
        foregroundView = (ImageView) findViewById(R.id.page_stamp_detail_fg);
        lockView = (ImageView) findViewById(R.id.page_stamp_detail_lock);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 读取数据
        stamp = (Stamp) getIntent().getExtras().getSerializable("stamp");

        // 绑定数据
        titleView.setText(stamp.getTitle());
        descView.setText(stamp.getDesc());
        ImageLoader.getInstance().displayImage(stamp.getPicUrl(), picView);
        // An obtained stamp shows its obtain time as year-month-day and hides the overlay and lock
        // images, so the picture shows uncovered.
        if (stamp.isHasObtain()) {
            String timeStr = DateUtils.formatDate(stamp.getObtainTime(), "yyyy-MM-dd");
            timeView.setText(timeStr);
            foregroundView.setVisibility(View.GONE);
            lockView.setVisibility(View.GONE);
        } else {
            // A stamp not yet obtained has no obtain time to show, so the time view holds the
            // locked text and the picture is covered by the foreground and lock images.
            timeView.setText(R.string.stamp_still_lock);
            foregroundView.setVisibility(View.VISIBLE);
            lockView.setVisibility(View.VISIBLE);
        }
    }
}
