/*
 * Native module that opens the system share chooser with plain text from JS and settles the given
 * promise.
 */
package com.dorlavo.gpsonlineloc.share;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Exposed as "RCTShare". Resolves with null once the chooser is started, or rejects with the
 * thrown exception.
 */
public class RCTShareModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RCTShare";

    public RCTShareModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void share(String text, Promise promise) {
        try {
            // The application context is not an activity, so the chooser must carry
            // FLAG_ACTIVITY_NEW_TASK to start from it. Any exception on the way rejects the
            // promise instead of resolving it.
            Context context = getReactApplicationContext().getApplicationContext();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            // A null title leaves the chooser heading to the system.
            Intent chooser = Intent.createChooser(intent, null);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
