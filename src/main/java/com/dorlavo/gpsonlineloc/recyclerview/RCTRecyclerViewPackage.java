/*
 * Supplies React Native with the recycler view manager, created without an FpsListener, and the
 * item content view manager, and registers no native modules. Both component names become usable
 * from JavaScript only once this package is in the application's package list.
 */
package com.dorlavo.gpsonlineloc.recyclerview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RCTRecyclerViewPackage implements ReactPackage {
  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Arrays.asList(
      new RCTRecyclerViewManager(),
      new RCTRecyclerItemContentViewManager()
    );
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
