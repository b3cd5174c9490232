/*
 * Sets the launcher icon's badge count from JavaScript, choosing the delivery path by device
 * manufacturer.
 */
package com.dorlavo.gpsonlineloc.badge;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import me.leolin.shortcutbadger.ShortcutBadger;

public class RCTBadgeModule extends ReactContextBaseJavaModule {

    private static final String REACT_CLASS = "RCTBadge";
    public RCTBadgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * The call returns nothing to JavaScript, so a failure here gives the caller no result and no
     * error.
     */
    @ReactMethod
    public void setBadge(int badgeCount) {
        Context context = getReactApplicationContext().getApplicationContext();
        // MIUI
        if (Build.MANUFACTURER.equalsIgnoreCase(("Xiaomi"))) {
            context.startService(new Intent(context, BadgeIntentService.class).putExtra("badgeCount", badgeCount));
        } else {
            ShortcutBadger.applyCount(context, badgeCount);
        }
    }
}
