/*
 * Registers RCTPullHeadLoaderView as a leaf view and maps the angle, refreshing and color props
 * directly to the view's setters, each of which triggers a redraw only when its value changes.
 */
package com.dorlavo.gpsonlineloc.pullview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTPullHeadLoaderViewManager extends SimpleViewManager<RCTPullHeadLoaderView> {

    protected static final String REACT_CLASS = "RCTPullHeadLoaderView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public RCTPullHeadLoaderView createViewInstance(ThemedReactContext context) {
        return new RCTPullHeadLoaderView(context);
    }

    @ReactProp(name = "angle")
    public void setAngle(RCTPullHeadLoaderView view, float value) {
        view.setAngle(value);
    }

    @ReactProp(name = "refreshing")
    public void setRefreshing(RCTPullHeadLoaderView view, boolean value) {
        view.setRefreshing(value);
    }

    /**
     * The Color customType makes React Native convert the JavaScript color into an int before this
     * setter is called.
     */
    @ReactProp(name = "color", customType = "Color")
    public void setColor(RCTPullHeadLoaderView view, int value) {
        view.setColor(value);
    }

}
