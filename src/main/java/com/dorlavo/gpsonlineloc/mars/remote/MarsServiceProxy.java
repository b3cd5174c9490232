package com.dorlavo.gpsonlineloc.mars.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorlavo.gpsonlineloc.mars.service.MarsService;
import com.dorlavo.gpsonlineloc.mars.utils.BaseConstants;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.xlog.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Keeps the app bound to MarsService from a worker thread, binds again after a disconnect, hands
 * queued tasks to the service and routes pushes to handlers by cmdid.
 */
public class MarsServiceProxy implements ServiceConnection {
    private static final String TAG = MarsServiceProxy.class.getSimpleName();
    private boolean mExitWork;
    // Tasks to send, and wake-up tokens from stopWork and disconnects.
    private LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue();
    private ConcurrentHashMap<Integer, PushMessageHandler> mPushMessageHandlerHashMap = new ConcurrentHashMap();
    private final Object mBindLock = new Object();
    private IMarsService mService;
    private Context mContext;
    private Worker mWorker;
    private AppLogic.AccountInfo mAccountInfo = new AppLogic.AccountInfo();
    private String mUdid;
    private boolean mLocalNotifySound = true;
    private boolean mLocalNotifyVibration = true;
    private boolean mForeground;
    private static MarsServiceProxy gInstance;

    private MarsServiceProxy(Context context) {
        this.mContext = context;
    }

    /**
     * Only the first call's context is kept until release(); later calls change nothing.
     */
    public static void init(Context context) {
        if (gInstance == null) {
            gInstance = new MarsServiceProxy(context);
        }
    }

    public static void release() {
        gInstance = null;
    }

    public static MarsServiceProxy getInstance() {
        return gInstance;
    }

    /**
     * manual is true when JS stops the work: the service stops too. Otherwise only the binding
     * ends, and the service keeps the long link with its own push handling.
     */
    public void stopWork(boolean manual) {
        if (this.mWorker != null) {
            this.mExitWork = true;
            // Wakes the worker if it is blocked in mQueue.take(), so it sees mExitWork and ends.
            this.mQueue.offer(new Object());
            this.mWorker = null;
        }

        if (this.mService != null) {
            // A null name skips the extra wake-up token, since one was already queued above when a
            // worker existed.
            this.onServiceDisconnected(null);
            this.mContext.unbindService(this);
        }

        if (manual) {
            Intent intent = new Intent(this.mContext, MarsService.class);
            this.mContext.stopService(intent);
        }

    }

    /**
     * Account, udid and notify settings go to the service as soon as it is bound, and at once when
     * it already is.
     */
    public void startWork(AppLogic.AccountInfo accountInfo, String udid, boolean sound, boolean vibration) {
        this.mAccountInfo = accountInfo;
        this.mUdid = udid;
        this.mLocalNotifySound = sound;
        this.mLocalNotifyVibration = vibration;
        if (this.mService != null) {
            try {
                this.handOver();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (this.mWorker == null) {
            this.mExitWork = false;
            this.mWorker = new Worker();
            this.mWorker.start();
        }

    }

    public void setForeground(boolean isForeground) {
        this.mForeground = isForeground;
        if (this.mService != null) {
            try {
                this.mService.setForeground(isForeground ? 1 : 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setOnPushMessageListener(int cmdID, PushMessageHandler pushMessageHandler) {
        if (pushMessageHandler == null) {
            this.mPushMessageHandlerHashMap.remove(cmdID);
        } else {
            this.mPushMessageHandlerHashMap.put(cmdID, pushMessageHandler);
        }

    }

    public AppLogic.AccountInfo getAccountInfo() {
        return this.mAccountInfo;
    }

    /**
     * The task waits in the queue until the worker hands it to the bound service.
     */
    public void send(TaskWrapperStub taskWrapper) {
        this.mQueue.offer(taskWrapper);
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "remote mars service connected");

        try {
            this.mService = IMarsService.Stub.asInterface(service);
            this.handOver();
            this.mService.registerPushMessageFilter(this.mFilter);
            // The foreground flag makes the service connect the long link.
            this.mService.setForeground(this.mForeground ? 1 : 0);
        } catch (Exception e) {
            // Leaving mService null makes the worker try to bind again on its next pass.
            this.mService = null;
        }

        synchronized (this.mBindLock) {
            this.mBindLock.notifyAll();
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // mService may already be null or dead; the exception is only printed so the reference is
        // still cleared.
        try {
            this.mService.unregisterPushMessageFilter();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.mService = null;

        Log.d(TAG, "remote mars service disconnected");
        // Only a disconnect reported by the system wakes the worker to bind again.
        if (name != null) {
            this.mQueue.offer(new Object());
        }

    }

    private void handOver() throws RemoteException {
        this.mService.setAccountInfo(this.mAccountInfo.uin, this.mAccountInfo.userName);
        this.mService.setUdid(this.mUdid);
        this.mService.setLocalNotifySetting(this.mLocalNotifySound, this.mLocalNotifyVibration);
    }

    private void continueProcessTaskWrappers() {
        try {
            if (this.mService == null && !this.mExitWork) {
                Log.d(TAG, "try to bind remote mars service");
                Intent intent = new Intent(this.mContext, MarsService.class);
                this.mContext.startService(intent);
                if (!this.mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, "remote mars service bind failed");
                }

                // Gives onServiceConnected up to 2 s to set mService; without this wait the loop
                // would start and bind the service repeatedly.
                synchronized (this.mBindLock) {
                    if (this.mService == null) {
                        this.mBindLock.wait(2000L);
                    }
                }
            } else {
                // Blocks until a task, stopWork or a disconnect arrives.
                Object item = this.mQueue.take();
                if (item instanceof TaskWrapperStub) {
                    TaskWrapperStub taskWrapper = (TaskWrapperStub)item;
                    IMarsService service = this.mService;
                    if (service == null) {
                        // Kept for the next binding.
                        this.mQueue.offer(taskWrapper);
                    } else {
                        int taskId = service.send(taskWrapper, taskWrapper.getProperties());
                        taskWrapper.getProperties().putInt("task_id", taskId);
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    private IMarsPushMessageFilter mFilter = new IMarsPushMessageFilter.Stub() {
        public boolean onRecv(int cmdId, int taskID, byte[] buffer) throws RemoteException {
            boolean processed = true;
            PushMessageHandler pushMessageHandler = MarsServiceProxy.this.mPushMessageHandlerHashMap.get(cmdId);
            if (pushMessageHandler != null) {
                Log.i(TAG, "processing push message, cmdid = %d", cmdId);
                pushMessageHandler.process(cmdId, taskID, buffer);
            } else {
                Log.i(TAG, "no push message listener set for cmdid = %d, just ignored", cmdId);
                processed = false;
            }

            return processed;
        }

        /**
         * Finished tasks go to the handler set for PUSHTASK_CMDID.
         */
        public boolean onTaskEnd(IMarsTaskWrapper wrapper) throws RemoteException {
            PushMessageHandler pushMessageHandler = MarsServiceProxy.this.mPushMessageHandlerHashMap.get(BaseConstants.PUSHTASK_CMDID);
            if (pushMessageHandler == null) {
                return false;
            }
            pushMessageHandler.process(wrapper);
            return true;
        }
    };

    private class Worker extends Thread {
        private Worker() {
        }

        public void run() {
            while(!MarsServiceProxy.this.mExitWork) {
                MarsServiceProxy.this.continueProcessTaskWrappers();
            }

        }
    }
}
