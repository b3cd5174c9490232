/*
 * Opens system screens from JavaScript: this app's store listing, this app's details page in
 * Settings, and the battery-optimization exemption list. The first two build their URI from the
 * running package name, so they follow whatever application id the app is built with.
 */
package com.dorlavo.gpsonlineloc.linking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposed as "RCTLinkingAndroid". Each method starts its activity in a new task from the
 * application context, then resolves with null once startActivity returns, or rejects with the
 * thrown exception.
 */
public class RCTLinkingAndroidModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RCTLinkingAndroid";

    public RCTLinkingAndroidModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void goToMarket(Promise promise) {
        try {
            Context context = getReactApplicationContext().getApplicationContext();
            // If no app handles market: links, startActivity throws ActivityNotFoundException and
            // the promise is rejected.
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
            // without it the call throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // Resolving only means the screen was launched; it says nothing about what the user
            // did there.
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void goToNotification(Promise promise) {
        try {
            Context context = getReactApplicationContext().getApplicationContext();
            // The package: scheme tells the details screen which app to show.
            Uri uri = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void goToIgnoreBattery(Promise promise) {
        try {
            Context context = getReactApplicationContext().getApplicationContext();
            // This action opens the general exemption list and takes no URI, so no package is
            // named.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
