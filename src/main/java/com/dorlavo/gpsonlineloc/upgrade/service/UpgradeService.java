/*
 * Downloads an APK through the system DownloadManager and reports progress and the result to one
 * listener. Binding with a "url" extra enqueues the download, registers a content observer on the
 * downloads provider and a completion receiver, and returns a binder through which the client sets
 * the listener. Observer changes schedule updateProgress on a single-thread executor. It queries
 * the download row and posts the counts to UpgradeHandler, which calls the listener on the
 * handler's thread. Completion or destroy stops the executor and drops queued messages before the
 * observer and receiver are unregistered.
 */
package com.dorlavo.gpsonlineloc.upgrade.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UpgradeService extends Service {
    private static final String TAG = UpgradeService.class.getSimpleName();
    private UpgradeServiceBinder mBinder;
    private OnProgressListener mOnProgressListener;
    private DownloadManager mDownloadManager;
    /**
     * Set by enqueue and matched against the completion broadcast, so completions of other
     * downloads are ignored; it stays 0 until downloadApk runs.
     */
    private long mDownloadId;
    private DownloadChangeObserver mDownloadObserver;
    private BroadcastReceiver mDownLoadBroadcast;

    public static final int HANDLE_DOWNLOAD = 0X001;
    /**
     * Created with the service, so the no-argument Handler constructor ties it to that thread's
     * looper; it also dispatches the observer's onChange.
     */
    private final UpgradeHandler mDownLoadHandler = new UpgradeHandler(this);

    private ScheduledExecutorService mScheduledExecutorService;
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mBinder = new UpgradeServiceBinder();
        Log.d(TAG, "upgrade service native created");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "upgrade service native destroyed");
        super.onDestroy();
        // close runs first, stopping periodic queries and dropping queued progress messages; the
        // unregister calls do nothing if no download was started.
        close();
        unregisterBroadcast();
        unregisterContentObserver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Without a "url" extra the binder is still returned but nothing is enqueued.
        String url = intent.getStringExtra("url");
        if(null != url){
            downloadApk(url);
        }
        return mBinder;
    }

    public void setOnProgressListener(OnProgressListener listener) {
        this.mOnProgressListener = listener;
    }

    private void downloadApk(String url) {
        mDownloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
        // Constructing the observer also creates the executor, and it is registered before enqueue
        // so changes from the new row are seen.
        mDownloadObserver = new DownloadChangeObserver();
        registerContentObserver();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Allowed over Wi-Fi or mobile data but not while roaming; the notification is hidden
        // while the row stays listed in the Downloads UI.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        request.setAllowedOverRoaming(false);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir("/GPSOnlineLoc/download/", "gpsonlineloc.apk");
        mDownloadId = mDownloadManager.enqueue(request);
        registerBroadcast();
    }

    private void updateProgress() {
        int[] bytesAndStatus = getBytesAndStatus(mDownloadId);
        // arg1 holds bytes so far, arg2 the total and obj the boxed status; sending hands the
        // result from the executor thread to the handler's thread.
        mDownLoadHandler.sendMessage(mDownLoadHandler.obtainMessage(HANDLE_DOWNLOAD, bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }

    private int[] getBytesAndStatus(long downloadId) {
        // These defaults stay when no row matches. arg1 is then -1, so UpgradeHandler drops the
        // update, and onFinish sees status 0 and reports failure.
        int[] bytesAndStatus = new int[]{-1, -1, 0};
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = mDownloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                bytesAndStatus[0] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                bytesAndStatus[1] = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                bytesAndStatus[2] = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytesAndStatus;
    }

    private void registerContentObserver() {
        if (null != mDownloadObserver) {
            // notifyForDescendants is false, so only notifications on this exact URI reach the
            // observer.
            getContentResolver().registerContentObserver(
                    Uri.parse("content://downloads/my_downloads"), false, mDownloadObserver);
        }
    }

    private void unregisterContentObserver() {
        if (null != mDownloadObserver) {
            getContentResolver().unregisterContentObserver(mDownloadObserver);
            mDownloadObserver = null;
        }
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

        mDownLoadBroadcast = new DownLoadBroadcast();
        registerReceiver(mDownLoadBroadcast, intentFilter);
    }

    private void unregisterBroadcast(){
        if(null != mDownLoadBroadcast){
            unregisterReceiver(mDownLoadBroadcast);
            mDownLoadBroadcast = null;
        }
    }

    private void close() {
        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdown();
        }
        // The null token removes every pending message and callback on the handler.
        mDownLoadHandler.removeCallbacksAndMessages(null);
    }

    private class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(mDownLoadHandler);
            // Replaces the executor field; close shuts down whichever executor the latest observer
            // created.
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Starts a task that runs updateProgress at once and then every second until the
            // executor is shut down.
            mScheduledExecutorService.scheduleAtFixedRate(mProgressRunnable, 0, 1, TimeUnit.SECONDS);
        }
    }

    private static class UpgradeHandler extends Handler {

        /**
         * Held weakly so queued messages do not keep a destroyed service reachable.
         */
        private final WeakReference<UpgradeService> mService;

        private UpgradeHandler(UpgradeService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UpgradeService service = mService.get();
            if (service != null && service.mOnProgressListener != null && HANDLE_DOWNLOAD == msg.what) {
                // Passes on only a non-negative byte count with a positive total. For example,
                // arg1 = 512 and arg2 = 2048 give onProgress(512, 2048), while the -1 defaults are
                // dropped.
                if(msg.arg1 >= 0 && msg.arg2 > 0){
                    service.mOnProgressListener.onProgress(msg.arg1, msg.arg2);
                }
            }
        }
    }

    private class DownLoadBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            switch (action) {
                case DownloadManager.ACTION_DOWNLOAD_COMPLETE:
                    // A broadcast without the id extra reads as -1 and is ignored, as are the ids
                    // of other downloads.
                    if (mDownloadId == downId && downId != -1) {
                        if(mDownloadManager != null){
                            close();
                            // No later change may schedule on the executor that close() shut down.
                            unregisterContentObserver();
                            // The final status decides success: only STATUS_SUCCESSFUL gives true.
                            int[] bytesAndStatus = getBytesAndStatus(downId);
                            if(mOnProgressListener != null){
                                mOnProgressListener.onFinish(mDownloadId,
                                        bytesAndStatus[2] ==  DownloadManager.STATUS_SUCCESSFUL);
                            }
                        }
                    }
                    break;
                default:
                    break;

            }
        }
    }

    public class UpgradeServiceBinder extends Binder {
        public UpgradeService getService() {
            return UpgradeService.this;
        }
    }

    /**
     * onProgress arrives on the handler's thread; onFinish arrives from the receiver with the
     * download id and the success flag.
     */
    public interface OnProgressListener {
        public void onProgress(int bytesSoFar, int totalSize);

        public void onFinish(long downId, boolean bSuccess);
    }
}
