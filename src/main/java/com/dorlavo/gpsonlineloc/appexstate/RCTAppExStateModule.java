/*
 * Exposes app-state queries to JavaScript as promises and pushes an event when the system date
 * changes. initialize registers an inner receiver on the application context for the date-changed
 * broadcast, and onCatalystInstanceDestroy unregisters that same receiver. The mReceiver field is
 * the state shared between these two lifecycle calls, so initialize has to run before teardown.
 * Each matching broadcast is forwarded to JavaScript as a "timeChange" event with no payload.
 */
package com.dorlavo.gpsonlineloc.appexstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RCTAppExStateModule extends ReactContextBaseJavaModule {

    private static final String REACT_CLASS = "RCTAppExState";
    private static final String TAG = RCTAppExStateModule.class.getSimpleName();

    public RCTAppExStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public void initialize() {
        IntentFilter intentFilter =
                new IntentFilter();
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        // The receiver is created here rather than when the field is declared, so mReceiver stays
        // null until initialize has run.
        mReceiver = new RecvMessageReceiver();
        getReactApplicationContext().getApplicationContext().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        getReactApplicationContext().getApplicationContext().unregisterReceiver(mReceiver);
    }
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Resolves true only when the installed package's versionCode equals the argument; for
     * example, installed 12 with argument 12 gives true and argument 13 gives false. A failed
     * package lookup rejects the promise instead.
     */
    @ReactMethod
    public void checkVersion(int version, Promise promise) {
        boolean result = false;
        try {
            Context context = getReactApplicationContext().getApplicationContext();
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            if (packInfo.versionCode == version) {
                result = true;
            }
            promise.resolve(result);
        }catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * From API 23 on, the power service is asked whether this package is exempt from battery
     * optimisation; below that level the method always resolves true.
     */
    @ReactMethod
    public void isIgnoreBatteryOption(Promise promise) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context context = getReactApplicationContext().getApplicationContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            promise.resolve(powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        }else {
            promise.resolve(true);
        }
    }
    private BroadcastReceiver mReceiver =
            null;

    private class RecvMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check guards the chained getAction call, and the action is compared again
            // before the event is emitted.
            if (intent != null && intent.getAction()
                    .equals(Intent.ACTION_DATE_CHANGED)) {
                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("timeChange", null);
            }
        }
    }
}
