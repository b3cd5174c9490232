/*
 * Registers RCTPullHeaderView under that name, creates plain instances of it, and forwards the
 * ratio prop to the view, which passes a changed value on to its RCTPullView if the header is
 * attached.
 */
package com.dorlavo.gpsonlineloc.pullview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTPullHeaderViewManager extends ViewGroupManager<RCTPullHeaderView> {

    protected static final String REACT_CLASS = "RCTPullHeaderView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public RCTPullHeaderView createViewInstance(ThemedReactContext context) {
        return new RCTPullHeaderView(context);
    }

    @ReactProp(name = "ratio")
    public void setRatio(RCTPullHeaderView view, float value) {
        view.setRatio(value);
    }

}
