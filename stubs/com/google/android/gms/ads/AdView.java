package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ads SDK's banner, which no registry serves: a plain view that shows where
 * the banner stands and keeps its state; no ad is fetched.
 */
public class AdView extends TextView {
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        if (!destroyed) setText("Ad");
    }

    /** Nothing plays, so there is nothing to pause or resume. */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        setText(null);
    }
}
