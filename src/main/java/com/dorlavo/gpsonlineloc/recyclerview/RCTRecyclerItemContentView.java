/*
 * A React Native container view whose onLayout is empty, so it does not position its own children.
 * setOptions turns a Bundle into a WritableMap and sends it to JavaScript as a "topChange" event
 * addressed by this view's id. The parent tag is only stored and returned here.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import javax.annotation.Nullable;

public class RCTRecyclerItemContentView extends ViewGroup {
  private int mParentTag = 0;

  public RCTRecyclerItemContentView(Context context) {
    super(context);
  }

  public void setParentTag(int parentTag) {
    mParentTag = parentTag;
  }

  public int getParentTag() {
    return mParentTag;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
  }

  public void setOptions(Bundle options) {
    sendEvent(Arguments.fromBundle(options));
  }

  private void sendEvent(@Nullable WritableMap event) {
    // The cast requires a ThemedReactContext, which the manager's createViewInstance supplies; any
    // other Context throws ClassCastException.
    ThemedReactContext reactContext = (ThemedReactContext) getContext();
    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "topChange", event);
  }
}
