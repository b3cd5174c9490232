/*
 * React view group that stores a refresh scroll threshold, converting the value set from
 * JavaScript from density-independent units to pixels.
 */
package com.dorlavo.gpsonlineloc.pullview;

import android.content.Context;

import com.facebook.react.views.view.ReactViewGroup;

public class RCTPullFooterView extends ReactViewGroup {

    /**
     * Holds -10000 until setRefreshScrollY is first called.
     */
    private int mRefreshScrollY = -10000;

    public RCTPullFooterView(Context context) {
        super(context);
    }

    public void setRefreshScrollY(float value) {
        float density = getResources().getDisplayMetrics().density;
        // Example: 50 at density 2.0 gives 100 pixels, and the cast drops any fraction.
        mRefreshScrollY = (int)(value * density);
    }

    public int getRefreshScrollY() {
        return mRefreshScrollY;
    }
}
