/*
 * Stand-in for the mobile ads SDK, an ad service that is not rebuilt here: an empty view that the
 * layout can inflate; loading an ad shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
