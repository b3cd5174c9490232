/*
 * Gives the React bridge one new RCTMarsModule for each context it asks native modules for, and an
 * empty list of view managers.
 */
package com.dorlavo.gpsonlineloc.mars;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers only RCTMarsModule and no view managers.
 */
public class RCTMarsPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList returns a fixed-size list.
    return Arrays.<NativeModule>asList(new RCTMarsModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
