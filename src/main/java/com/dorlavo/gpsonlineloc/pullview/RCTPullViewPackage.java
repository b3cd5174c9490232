/*
 * Registers the four pull-to-refresh view managers, for the pull view, its header, the loader
 * indicator and the footer, so React Native can create these views by name. The package adds no
 * native modules, and each createViewManagers call builds new manager instances.
 */
package com.dorlavo.gpsonlineloc.pullview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RCTPullViewPackage implements ReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList(
                new RCTPullViewManager(),
                new RCTPullHeaderViewManager(),
                new RCTPullHeadLoaderViewManager(),
                new RCTPullFooterViewManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
