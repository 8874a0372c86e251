/*
 * Stand-in for the mobile ads SDK's banner view, which is not rebuilt here: a plain placeholder
 * banner with the word "Ad" that reports itself loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener listener = null;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(0xFF, 0xF1, 0x76));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    // the banner is there at once, reported as a loaded ad would be
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdLoaded();
            }
        });
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
    }
}
