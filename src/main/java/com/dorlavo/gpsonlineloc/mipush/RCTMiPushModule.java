/*
 * Exposes two per-account notification switches to JavaScript as the native module RCTMiPush:
 * local notification sound and vibration. Each is stored as a boolean in a private
 * SharedPreferences file named by the account string. Each setter writes its own key and, when the
 * other key already exists, writes that key's current value back. getLocalNotifyType reads both
 * keys, treats an absent key as true, and resolves the promise with a map of the two flags.
 */
package com.dorlavo.gpsonlineloc.mipush;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class RCTMiPushModule extends ReactContextBaseJavaModule {

    private static final String REACT_CLASS = "RCTMiPush";

    public RCTMiPushModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void allowLocalNotifySound(String account,boolean on){
        SharedPreferences sp = getReactApplicationContext().getSharedPreferences(account, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("localNotifySound", on);
        // The other flag is written back only when it already exists, so an unset flag stays
        // absent and still reads as true.
        if(sp.contains("localNotifyVibration")){
            editor.putBoolean("localNotifyVibration",sp.getBoolean("localNotifyVibration",true));
        }
        // commit writes to storage synchronously on the calling bridge thread before returning,
        // unlike apply.
        editor.commit();
    }
    @ReactMethod
    public void allowLocalNotifyVibration(String account,boolean on){
        SharedPreferences sp = getReactApplicationContext().getSharedPreferences(account, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("localNotifyVibration", on);
        if(sp.contains("localNotifySound")){
            editor.putBoolean("localNotifySound",sp.getBoolean("localNotifySound",true));
        }
        editor.commit();
    }

    @ReactMethod
    public void getLocalNotifyType(String account,Promise promise){
        SharedPreferences sp = getReactApplicationContext().getSharedPreferences(account, Context.MODE_PRIVATE);
        WritableMap writableMap = Arguments.createMap();
        // Missing keys default to true, so an account that never set either switch gets sound and
        // vibration both on.
        writableMap.putBoolean("localNotifySound", sp.getBoolean("localNotifySound",true));
        writableMap.putBoolean("localNotifyVibration",sp.getBoolean("localNotifyVibration",true));
        promise.resolve(writableMap);
    }
}
