/*
 * Registers RCTRecyclerItemContentView with React Native under "RCTRecyclerItemContentView",
 * builds instances from the themed context, and copies the JavaScript "tag" prop into the view's
 * parent tag, falling back to 0 when the prop is absent or cleared.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class RCTRecyclerItemContentViewManager extends ViewGroupManager<RCTRecyclerItemContentView> {
  public static final String REACT_CLASS = "RCTRecyclerItemContentView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public RCTRecyclerItemContentView createViewInstance(ThemedReactContext reactContext) {
    return new RCTRecyclerItemContentView(reactContext);
  }

  @ReactProp(name="tag", defaultInt=0)
  public  void setTag(RCTRecyclerItemContentView view, int tag) {
    view.setParentTag(tag);
  }
}
