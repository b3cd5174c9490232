/*
 * Native module that lets JS start an app upgrade from a URL. upgrade binds UpgradeService with
 * the URL as an intent extra, and the new UpgradeConnection registers itself as the service's
 * progress listener once connected. Progress and finish callbacks are forwarded to JS as device
 * events. On a successful finish, the downloaded file is looked up by its DownloadManager id and
 * opened with the package installer, and the connection then unbinds.
 */
package com.dorlavo.gpsonlineloc.upgrade;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.dorlavo.gpsonlineloc.upgrade.service.UpgradeService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mars.xlog.Log;

/**
 * Exposed as "RCTUpgrade". Downloads the APK through UpgradeService and reports "upgradeProgress"
 * (bytesSoFar, totalSize) and "upgradeFinish" (success) to JS; a successful download is opened for
 * install.
 */
public class RCTUpgradeModule extends ReactContextBaseJavaModule {
    private static final String REACT_CLASS = "RCTUpgrade";
    private static final String TAG = RCTUpgradeModule.class.getSimpleName();

    public RCTUpgradeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void upgrade(String url) {
        Context context = getReactApplicationContext().getApplicationContext();
        Intent intent = new Intent(context, UpgradeService.class);
        intent.putExtra("url", url);
        // BIND_AUTO_CREATE creates the service if it is not running; each upgrade call binds with
        // its own connection object.
        context.bindService(intent, new UpgradeConnection(), Context.BIND_AUTO_CREATE);
    }

    /**
     * Events go out through RCTDeviceEventEmitter, so JS listens for them by name rather than
     * through a view or callback.
     */
    private void sendEvent(String eventName, WritableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    private class UpgradeConnection implements ServiceConnection, UpgradeService.OnProgressListener {

        /**
         * The binder is cast to UpgradeServiceBinder to reach the service object itself and
         * register this connection as its listener.
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((UpgradeService.UpgradeServiceBinder) service).getService().setOnProgressListener(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onProgress(int bytesSoFar, int totalSize) {
            WritableMap params = Arguments.createMap();
            params.putInt("bytesSoFar", bytesSoFar);
            params.putInt("totalSize", totalSize);
            sendEvent("upgradeProgress", params);
        }

        @Override
        public void onFinish(long downId, boolean bSuccess) {
            WritableMap params = Arguments.createMap();
            params.putBoolean("success", bSuccess);
            sendEvent("upgradeFinish", params);
            Context context = getReactApplicationContext().getApplicationContext();
            // Only a successful download is opened. The id from onFinish gives a content URI,
            // which the installer can read because of FLAG_GRANT_READ_URI_PERMISSION. NEW_TASK is
            // needed because the start comes from the application context.
            if (bSuccess) {
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri apk = manager.getUriForDownloadedFile(downId);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apk, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(install);
            }
            // Unbinding runs on both outcomes, after the finish event and any install start, so
            // each finished download releases its connection.
            context.unbindService(this);
        }
    }
}
