/*
 * Resolves a map of device details for JavaScript: an identifier under "uuid", the model stored as
 * both type and name, and the OS release string. The identifier's source depends on whether
 * READ_PHONE_STATE is granted. Without it, a new random UUID is produced on every call; with it,
 * the value is built from telephony and secure-settings identifiers, so repeated calls return the
 * same text while those inputs stay the same.
 */
package com.dorlavo.gpsonlineloc.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.UUID;

public class RCTDeviceExInfoModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RCTDeviceExInfo";

    public RCTDeviceExInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void deviceInfo(Promise promise) {
        try {
            int state = ActivityCompat.checkSelfPermission(getReactApplicationContext().getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
            WritableMap writableMap = Arguments.createMap();
            // The permission is checked on every call, so the same device can report different
            // identifiers as the grant changes.
            writableMap.putString("uuid", state != PackageManager.PERMISSION_GRANTED?getRandomUUID():getStaticUUID());
            writableMap.putString("deviceType",Build.MODEL);
            writableMap.putString("deviceName",Build.MODEL);
            writableMap.putString("systemVersion",Build.VERSION.RELEASE);
            promise.resolve(writableMap);
        }catch (Exception e) {
            promise.reject(e);
        }
    }

    private String getStaticUUID() {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        TelephonyManager tm = (TelephonyManager) reactApplicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;
        // String concatenation turns a null result into the text "null", so the hashCode calls
        // below never see a null reference.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + Settings.Secure.getString(reactApplicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The most significant 64 bits are the Android ID hash, sign-extended. The least
        // significant bits OR the device-ID hash, shifted into the top 32 bits, with the SIM
        // serial hash. A negative serial hash sign-extends and sets all top bits; for example, -1
        // yields all ones and hides the device-ID part.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();
        return deviceId.toUpperCase();
    }

    private String getRandomUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().toUpperCase();
    }
}
