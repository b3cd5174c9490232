/*
 * Bridges JS and the background location service. The constructor initializes
 * BGLocationServiceProxy with the application context. startLocation copies the JS options into a
 * LocationTimeInfo, makes this module the handler for the coord, status and address command ids,
 * then starts the service work. Incoming messages reach process, which turns the byte payload into
 * a UTF-8 string or a big-endian int and emits it to JS. Tearing down the React instance calls
 * stopWork with false and then releases the proxy, while stopLocation calls stopWork with true.
 */
package com.dorlavo.gpsonlineloc.location;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorlavo.gpsonlineloc.location.remote.BGLocationServiceProxy;
import com.dorlavo.gpsonlineloc.location.remote.LocMessageHandler;
import com.dorlavo.gpsonlineloc.location.utils.BaseConstants;
import com.tencent.mars.xlog.Log;

/**
 * React Native module "RCTBGLocation": starts and stops the background location service through
 * BGLocationServiceProxy and sends its messages on to JS as events: "locationData" (the fix as
 * JSON), "locationStatus" (11 locating, 12 failed) and "locationAddress" (the address as JSON).
 */
public class RCTBGLocationModule extends ReactContextBaseJavaModule implements LocMessageHandler {
    private static final String TAG = RCTBGLocationModule.class.getSimpleName();
    private static final String REACT_CLASS = "RCTBGLocation";

    public RCTBGLocationModule(ReactApplicationContext reactContext) {
        super(reactContext);
        BGLocationServiceProxy.init(reactContext.getApplicationContext());
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // The service keeps locating without the app; only the binding ends.
        BGLocationServiceProxy.getInstance().stopWork(false);
        BGLocationServiceProxy.release();
    }

    /**
     * options: imei, week (day mask), beginTime, endTime, seconds (interval).
     */
    @ReactMethod
    public void startLocation(ReadableMap options) {
        LocationTimeInfo locTimeInfo = new LocationTimeInfo();
        locTimeInfo.imei = options.getString("imei");
        // The JS number is narrowed to one byte, keeping only its low eight bits: a week of 127
        // stays 127, while 200 becomes -56 with the same bit pattern.
        locTimeInfo.week = (byte) options.getInt("week");
        locTimeInfo.beginTime = options.getString("beginTime");
        locTimeInfo.endTime = options.getString("endTime");
        locTimeInfo.seconds = options.getInt("seconds");
        // One module instance handles all three command ids, and process tells them apart by
        // cmdid.
        BGLocationServiceProxy.getInstance().setOnLocMessageListener(BaseConstants.PUSHCOORD_CMDID, this);
        BGLocationServiceProxy.getInstance().setOnLocMessageListener(BaseConstants.PUSHLOCSTATUS_CMDID, this);
        BGLocationServiceProxy.getInstance().setOnLocMessageListener(BaseConstants.PUSHADDRESS_CMDID, this);
        BGLocationServiceProxy.getInstance().startWork(locTimeInfo);
    }

    @ReactMethod
    public void stopLocation() {
        BGLocationServiceProxy.getInstance().stopWork(true);
    }

    @Override
    public void process(int cmdid, byte[] message) {
        try {
            DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
            // Any failure in these branches, such as a status payload shorter than four bytes or
            // an unsupported charset name, is caught below and only logged, so JS gets no event
            // for that message.
            if (cmdid == BaseConstants.PUSHCOORD_CMDID) {
                emitter.emit("locationData", new String(message, "utf-8"));
            }
            else if (cmdid == BaseConstants.PUSHLOCSTATUS_CMDID) {
                // 4 bytes big-endian
                int status = ((message[0] & 0xff) << 24) + ((message[1] & 0xff) << 16) + ((message[2] & 0xff) << 8) + (message[3] & 0xff);
                // The status was built from the first four bytes, most significant first: {0, 0,
                // 1, 2} gives 256 + 2 = 258, and any bytes after the fourth are ignored.
                emitter.emit("locationStatus", status);
            }
            else if (cmdid == BaseConstants.PUSHADDRESS_CMDID) {
                emitter.emit("locationAddress", new String(message, "utf-8"));
            }
        } catch (Exception e) {
            Log.e(TAG, "%s", e);
        }
    }
}
