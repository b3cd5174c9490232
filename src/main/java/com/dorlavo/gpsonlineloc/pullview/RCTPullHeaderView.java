/*
 * React view group that serves as the header of an RCTPullView and reports the pull state to
 * JavaScript as topChange events tagged with its own view id. A reset sends refreshing false with
 * scrollY 0, and a refresh begin sends refreshing true. Each position change sends the current
 * offset in density-independent units, while prepare and complete send nothing. A changed ratio is
 * passed on to the enclosing RCTPullView once the header is attached.
 */
package com.dorlavo.gpsonlineloc.pullview;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

import javax.annotation.Nullable;

public class RCTPullHeaderView extends ReactViewGroup implements RCTPullUIHandler {

    private float mRatio = 1.2f;
    /**
     * Field initialisers run after the superclass constructor, so the resources are already
     * available here.
     */
    private float mDensity = getResources().getDisplayMetrics().density;

    public RCTPullHeaderView(Context context) {
        super(context);
    }

    public void setRatio(float value) {
        if (mRatio != value) {
            mRatio = value;
            if (getParent() != null) {
                // The header must sit exactly two levels below its RCTPullView, since the
                // grandparent is cast directly. Before attachment the ratio is only stored, and
                // can be read back through getRatio.
                RCTPullView view = (RCTPullView)getParent().getParent();
                view.setHeaderRatio(mRatio);
            }
        }
    }

    public float getRatio()
    {
        return mRatio;
    }

    public void onUIReset(RCTPullView frame) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("refreshing", false);
        event.putDouble("scrollY", 0);
        sendEvent("topChange", event);
    }

    public void onUIRefreshPrepare(RCTPullView frame) {
    }

    public void onUIRefreshBegin(RCTPullView frame) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("refreshing", true);
        sendEvent("topChange", event);
    }

    public void onUIRefreshComplete(RCTPullView frame) {
    }

    public void onUIPositionChange(RCTPullView frame, boolean isUnderTouch, byte status, RCTPullIndicator ptrIndicator)
    {
        WritableMap event = Arguments.createMap();
        // Example: a 120-pixel offset at density 2.0 is reported as scrollY 60.
        event.putDouble("scrollY", ptrIndicator.getCurrentPosY() / mDensity);
        sendEvent("topChange", event);
    }

    private void sendEvent(String eventName, @Nullable WritableMap event) {
        // The cast relies on the view having been created by its manager with a
        // ThemedReactContext.
        ThemedReactContext reactContext = (ThemedReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                getId(),
                eventName,
                event);
    }
}
