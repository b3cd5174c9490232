/*
 * Registers RCTPullFooterView with React Native under that name, creates plain instances of it,
 * and forwards the refreshScrollY prop to the view unchanged.
 */
package com.dorlavo.gpsonlineloc.pullview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTPullFooterViewManager extends ViewGroupManager<RCTPullFooterView> {

    protected static final String REACT_CLASS = "RCTPullFooterView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public RCTPullFooterView createViewInstance(ThemedReactContext context) {
        return new RCTPullFooterView(context);
    }

    /**
     * The value arrives in density-independent units, and the view itself converts it to pixels.
     */
    @ReactProp(name = "refreshScrollY")
    public void setRefreshScrollY(RCTPullFooterView view, float value) {
        view.setRefreshScrollY(value);
    }

}
