// Stand-in for the Appodeal ads SDK (not served here): the view that holds a banner ad.
// Here it is a grey strip, about 50dp high, with the word "Ad"; it stays hidden (GONE) until
// Appodeal.show(activity, Appodeal.BANNER_VIEW) and goes back to GONE on Appodeal.hide.
package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BannerView extends FrameLayout {
    static final int HEIGHT_DP = 50;

    /** Set by Appodeal.show / hide: the banner is to be visible once it is loaded. */
    boolean showRequested;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEIGHT_DP,
                context.getResources().getDisplayMetrics()));
        setBackgroundColor(Color.rgb(0xC0, 0xC0, 0xC0));
        setMinimumHeight(height);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(Color.DKGRAY);
        label.setGravity(Gravity.CENTER);
        addView(label, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        setVisibility(View.GONE);
    }
}
