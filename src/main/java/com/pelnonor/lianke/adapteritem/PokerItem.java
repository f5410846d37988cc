package com.pelnonor.lianke.adapteritem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelnonor.lianke.R;
import com.pelnonor.lianke.image.ImageLoadListener;
import com.pelnonor.lianke.image.ImageLoader;
import com.pelnonor.lianke.util.CommonUtils;
import com.pelnonor.lianke.game.core.BitmapCache;
import com.pelnonor.lianke.model.PokerData;

/**
 * Card cell in the poker grid. Each bind reports to the handler once with what 100 and arg1 as the
 * position; arg2 is 1 after an image loads and 0 when there is no picture.
 */
public class PokerItem extends RelativeLayout implements ImageLoadListener {
    private Handler handler;
    private ImageView pokerView;
    private ImageView backgroundView;
    private int position;
    private Bitmap defaultBitmap;
    private Rect itemRect;


    public PokerItem(Context context) {
        this(context, null);
    }

    public PokerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.item_poker, this);
        backgroundView = (ImageView) findViewById(R.id.item_poker_bg);
        pokerView = (ImageView) findViewById(R.id.item_poker_iv);
    }

    /**
     * prepare data of poker
     */
    public void bind(PokerData poker, int position, Handler handler, Rect itemRect, Bitmap defaultBitmap) {
        this.position = position;
        this.handler = handler;
        this.itemRect = itemRect;
        this.defaultBitmap = defaultBitmap;

        if (poker.getSpecial() != null && !TextUtils.isEmpty(poker.getSpecial().getPic())) {
            String url = poker.getSpecial().getPic();
            // The picture is requested at 200dp width in pixels, whatever size the cell is drawn at.
            final int imageWidth = CommonUtils.dpToPx(200);
            ImageLoader.getInstance().loadImage(url, this, imageWidth);
        } else {
            showFailedPoker();
            // arg2 0 marks a card with no picture, so the handler still gets one message per
            // position.
            handler.sendMessage(Message.obtain(handler, 100, position, 0));
        }
    }

    /**
     * add image to this view
     */
    private void setImageBitmap(Bitmap bm) {
        // A null bitmap shows the card back and hides the face, so a reused cell never keeps an
        // old face.
        if (bm != null) {
            pokerView.setImageBitmap(bm);
            pokerView.setVisibility(View.VISIBLE);
        } else {
            backgroundView.setImageBitmap(BitmapCache.getInstance().getBitmap("DAILY_CUT_POKER_BACK"));
            pokerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * failed to fetch poker
     */
    private void showFailedPoker() {
        backgroundView.setImageBitmap(BitmapCache.getInstance().getBitmap(
                "DAILY_CUR_POKER_FAILED"));
        pokerView.setVisibility(View.INVISIBLE);
    }


    /**
     * render to the cache
     */
    private Bitmap cacheBitmap(String url, Bitmap bitmap) {
        // A mutable ARGB_8888 copy is drawn on, so the shared defaultBitmap is never changed;
        // defaultBitmap must not be null.
        BitmapCache.getInstance().renderToCache(url, defaultBitmap.copy(Bitmap.Config.ARGB_8888, true), bitmap, itemRect);
        return BitmapCache.getInstance().getBitmap(url);
    }

    @Override
    public void onLoadStart(String url) {
    }

    @Override
    public void onLoadComplete(String url, Bitmap bitmap) {
        // arg2 1 is sent even if the cache gave back null and the back is shown.
        setImageBitmap(cacheBitmap(url, bitmap));
        handler.sendMessage(Message.obtain(handler, 100, position, 1));
    }
}
