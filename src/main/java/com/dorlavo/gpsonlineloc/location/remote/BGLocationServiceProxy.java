/*
 * Keeps a background location service started and bound while work is active, and sends each
 * message the service delivers back to the handler registered for its command id. startWork
 * records the time settings and starts a Worker thread. While no service is bound, the worker
 * starts and binds the service with those settings as intent extras, then waits two seconds; once
 * bound, it blocks on a queue until woken. When connected, the proxy registers mFilter with the
 * service, and stopWork sets the exit flag, wakes and joins the worker, then unbinds and
 * optionally stops the service. getInstance returns null until init has run.
 */
package com.dorlavo.gpsonlineloc.location.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorlavo.gpsonlineloc.location.LocationTimeInfo;
import com.dorlavo.gpsonlineloc.location.service.BGLocationService;
import com.tencent.mars.xlog.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BGLocationServiceProxy implements ServiceConnection {
    private static final String TAG = BGLocationServiceProxy.class.getSimpleName();
    /**
     * Read by the worker loop on each pass; stopWork sets it, and startWork clears it before
     * creating a new worker.
     */
    private boolean mExitWork;
    /**
     * Entries carry no data; each one only wakes a worker blocked in take().
     */
    private LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue();
    /**
     * Maps command id to handler; onRecv reads it on the binder call's thread while listeners may
     * be set from another.
     */
    private ConcurrentHashMap<Integer, LocMessageHandler> mLocMessageHandlerHashMap = new ConcurrentHashMap();
    private IBGLocationService mService;
    private Context mContext;
    private Worker mWorker;
    private LocationTimeInfo mLocTimeInfo;
    private static BGLocationServiceProxy gInstance;

    private BGLocationServiceProxy(Context context) {
        this.mContext = context;
    }

    public static void init(Context context) {
        // Only the first call creates the instance, so a later call with another context is
        // ignored until release has run.
        if (gInstance == null) {
            gInstance = new BGLocationServiceProxy(context);
        }
    }

    public static void release() {
        gInstance = null;
    }

    public static BGLocationServiceProxy getInstance() {
        return gInstance;
    }

    public void stopWork(boolean stopService) {
        if (this.mWorker != null) {
            this.mExitWork = true;
            // Wakes the worker if it is blocked in mQueue.take(), so it sees mExitWork and ends, and
            // waits for that, so a following startWork cannot reset mExitWork before it is seen.
            this.mQueue.offer(new Object());
            try {
                this.mWorker.join();
            } catch (InterruptedException e) {
            }
            this.mWorker = null;
        }

        if (this.mService != null) {
            // Passing null unregisters the filter and clears mService without putting a wake token
            // on the queue.
            this.onServiceDisconnected(null);
            this.mContext.unbindService(this);
        }

        if (stopService) {
            Intent intent = new Intent(this.mContext, BGLocationService.class);
            this.mContext.stopService(intent);
        }

    }

    /**
     * With the same settings, only mLocTimeInfo is replaced and the running worker and service
     * stay; if a worker runs with no settings recorded, it is stopped first.
     */
    public void startWork(LocationTimeInfo locTimeInfo) {
        // The service is restarted when imei, week, beginTime, endTime or seconds change.
        if (this.mWorker != null && (this.mLocTimeInfo == null || !this.mLocTimeInfo.imei.equals(locTimeInfo.imei) || this.mLocTimeInfo.week != locTimeInfo.week || !this.mLocTimeInfo.beginTime.equals(locTimeInfo.beginTime) || !this.mLocTimeInfo.endTime.equals(locTimeInfo.endTime) || this.mLocTimeInfo.seconds != locTimeInfo.seconds)) {
            this.stopWork(true);
        }

        this.mLocTimeInfo = locTimeInfo;
        if (this.mWorker == null) {
            this.mExitWork = false;
            // Drops leftover tokens, e.g. one offered by stopWork while the worker was sleeping
            // rather than taking, so the new worker does not skip a wait.
            this.mQueue.clear();
            this.mWorker = new Worker();
            this.mWorker.start();
        }

    }

    /**
     * A null handler removes the entry for cmdID; a second handler for the same id replaces the
     * first.
     */
    public void setOnLocMessageListener(int cmdID, LocMessageHandler locMessageHandler) {
        if (locMessageHandler == null) {
            this.mLocMessageHandlerHashMap.remove(cmdID);
        } else {
            this.mLocMessageHandlerHashMap.put(cmdID, locMessageHandler);
        }

    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "remote location service connected");

        try {
            this.mService = com.dorlavo.gpsonlineloc.location.remote.IBGLocationService.Stub.asInterface(service);
            this.mService.registerLocMessageFilter(this.mFilter);
        } catch (Exception e) {
            // A failed registration leaves mService null, so the worker binds again on its next
            // pass.
            this.mService = null;
        }

    }

    public void onServiceDisconnected(ComponentName name) {
        try {
            this.mService.unregisterLocMessageFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mService = null;

        Log.d(TAG, "remote location service disconnected");
        // A system disconnect passes a component name; the token wakes the worker so it rebinds.
        if (name != null) {
            this.mQueue.offer(new Object());
        }

    }

    private void continueProcessTaskWrappers() {
        try {
            if (this.mService == null && !this.mExitWork) {
                Log.d(TAG, "try to bind remote location service");
                Intent intent = new Intent(this.mContext, BGLocationService.class);
                intent.putExtra("imei", this.mLocTimeInfo.imei);
                intent.putExtra("week", this.mLocTimeInfo.week);
                intent.putExtra("beginTime", this.mLocTimeInfo.beginTime);
                intent.putExtra("endTime", this.mLocTimeInfo.endTime);
                intent.putExtra("seconds", this.mLocTimeInfo.seconds);
                this.mContext.startService(intent);
                if (!this.mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "remote location service bind failed");
                }

                // Gives onServiceConnected time to set mService; if it has not by then, the next
                // pass starts and binds again.
                Thread.sleep(2000L);
            } else {
                this.mQueue.take();
            }
        } catch (Exception e) {
            // A start or bind that throws, e.g. from the background, waits as a sent one does, so
            // the loop does not spin.
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException ie) {
            }
        }

    }

    /**
     * Returns true only when a handler is registered for the id; otherwise the message is logged
     * and reported unhandled.
     */
    private IBGLocationMessageFilter mFilter = new IBGLocationMessageFilter.Stub() {
        public boolean onRecv(int cmdid, byte[] message) throws RemoteException {
            boolean processed = true;
            LocMessageHandler locMessageHandler = BGLocationServiceProxy.this.mLocMessageHandlerHashMap.get(cmdid);
            if (locMessageHandler != null) {
                Log.i(TAG, "processing location message, cmdid = %d", cmdid);
                locMessageHandler.process(cmdid, message);
            } else {
                Log.i(TAG, "no location message listener set for cmdid = %d, just ignored", cmdid);
                processed = false;
            }

            return processed;
        }
    };

    private class Worker extends Thread {
        private Worker() {
        }

        public void run() {
            // Each pass either makes one bind attempt or waits for a single wake token.
            while(!BGLocationServiceProxy.this.mExitWork) {
                BGLocationServiceProxy.this.continueProcessTaskWrappers();
            }

        }
    }
}
