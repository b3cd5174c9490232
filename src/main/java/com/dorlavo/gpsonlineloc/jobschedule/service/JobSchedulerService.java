/*
 * Keeps a repeating broadcast going from a JobService by routing all work through one Handler on
 * the main thread. Job callbacks and the stop broadcast only post messages. The handler then
 * either sends the push broadcast, finishes the job and schedules the next one, or stops the
 * service. onDestroy clears queued messages before cancelling scheduled jobs, so a queued start
 * message cannot schedule a new job once the chain is cut. The foreground notification is raised
 * through a short-lived binding to JobAssistService.
 */
package com.dorlavo.gpsonlineloc.jobschedule.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.NotificationCompat;

import com.dorlavo.gpsonlineloc.AssistService;
import com.dorlavo.gpsonlineloc.R;
import com.dorlavo.gpsonlineloc.mars.NotificationReceiver;
import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;

/**
 * Started directly rather than by JobScheduler. On create it registers the stop receiver, goes
 * foreground and schedules its first job. Each job run broadcasts "com.dorlavo.gpsonlineloc.JobPush"
 * and then schedules the next run, forming a chain of one-shot jobs.
 */
@SuppressLint("NewApi")
public class JobSchedulerService extends JobService {

    private static final String TAG = JobSchedulerService.class.getSimpleName();
    private static final int MESSAGE_STARTJOB = 1;
    private static final int MESSAGE_STOP = 2;
    /**
     * The field is static, so ids keep rising across service instances in the same process. doJob
     * post-increments it, which is why its logs print gJobId - 1: the first job is scheduled with
     * id 0 and logged as 0, while gJobId becomes 1.
     */
    private static int gJobId = 0;

    private AssistServiceConnection mConnection;
    /**
     * The Handler is created on the thread that creates the service, which is the main thread, so
     * messages are handled there one at a time in order.
     */
    private final Handler mHandler = new JobHandler(this);
    private BroadcastReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver();
        setForeground();
        doJob();

        Log.d(TAG, "job service native created");
    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        mHandler.removeCallbacksAndMessages(null);
        JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // cancelAll drops every job this app has scheduled, not only the latest link of this
        // chain.
        scheduler.cancelAll();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.i(TAG, "onStartJob: %d", params.getJobId());
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_STARTJOB, params));
        // Returning true tells the system the work continues after this method returns; the job
        // stays held until the handler calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.i(TAG, "onStopJob: %d", params.getJobId());
        // Returning false means the system does not reschedule a job it stops early; the next job
        // comes only from doJob in the handler.
        return false;
    }

    public void doJob() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
            // Each run builds a one-shot job under a new id, since no periodic setting is made.
            // With 120000 ms latency and a 240000 ms deadline, each job runs 2 to 4 minutes after
            // it is scheduled, so pushes arrive roughly every 2 to 4 minutes plus handling time.
            JobInfo.Builder builder = new JobInfo.Builder(gJobId++,
                    new ComponentName(getApplicationContext(), JobSchedulerService.class));
            //间隔时间
            builder.setMinimumLatency(120000);
            //最多延迟
            builder.setOverrideDeadline(240000);
            //不限网络类型
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            //在充电时才执行任务
            builder.setRequiresCharging(false);
            //重启时是否继续
            builder.setPersisted(false);
            //任务是否仅当设备空闲时运行
            builder.setRequiresDeviceIdle(false);
            // schedule returns RESULT_SUCCESS (1) or RESULT_FAILURE (0), so a value of 0 or less
            // means this link failed and no further push follows from it.
            if (scheduler.schedule(builder.build()) <= 0) {
                Log.i(TAG, "job schedule error: %d", gJobId - 1);
            } else {
                Log.i(TAG, "job schedule success: %d", gJobId - 1);
            }
        }
    }

    public void setForeground() {
        // The connection is created lazily and set back to null after use, so each call binds
        // afresh.
        if (mConnection == null) {
            mConnection = new AssistServiceConnection();
        }
        Intent intent = new Intent(getApplicationContext(), JobAssistService.class);
        // BIND_AUTO_CREATE creates JobAssistService if it is not running. The foreground step
        // happens later, asynchronously, in onServiceConnected, not here.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private Notification getNotification() {
        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this receiver
        // across calls and updates it instead of making another. Tapping the notification sends a
        // broadcast to NotificationReceiver rather than opening an activity.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // setOngoing keeps the notification from being swiped away, and setDefaults(0) turns off
        // default sound, vibration and lights.
        builder.setContentTitle("GPS在线助手持续定位中……")
                .setContentText("点击查看详细信息")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setDefaults(0)
                .setSmallIcon(R.mipmap.ic_notification)
                .setContentIntent(broadcast);
        return builder.build();
    }

    public void registerReceiver() {
        // The null check prevents a second registration for the same action.
        if (mReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dorlavo.gpsonlineloc.StopPush");
            mReceiver = new RecvMessageReceiver();
            registerReceiver(mReceiver, filter);
        }
    }

    public void unregisterReceiver() {
        if (mReceiver != null) {
            // Unregistering a receiver that is not registered throws, hence the null guard;
            // resetting the field to null lets registerReceiver run again later.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private class RecvMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.dorlavo.gpsonlineloc.StopPush")) {
                // Stopping goes through the handler, so it runs after any job message already
                // queued.
                mHandler.sendEmptyMessage(MESSAGE_STOP);
            }
        }
    }

    private class AssistServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            // The binder must be an AssistService.LocalBinder; any other binder type fails this
            // cast.
            AssistService assistService = ((AssistService.LocalBinder) service).getService();
            // Both services call startForeground with the same id 100004 and a notification built
            // the same way, so they post to the same notification slot.
            startForeground(100004, getNotification());
            assistService.startForeground(100004, getNotification());
            Log.i(TAG, "start foreground");
            // 关闭 AssistService
            unbindService(mConnection);
            mConnection = null;
        }
    }

    private static class JobHandler extends Handler {

        private final WeakReference<JobSchedulerService> mService;

        private JobHandler(JobSchedulerService service) {
            // The weak reference lets the service be collected while messages remain queued;
            // handleMessage then ignores them.
            mService = new WeakReference<JobSchedulerService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JobSchedulerService service = mService.get();
            if (service != null) {
                try {
                    if (msg.what == MESSAGE_STARTJOB) {
                        // 执行推送
                        Context context = service.getApplicationContext();
                        Intent intent = new Intent("com.dorlavo.gpsonlineloc.JobPush");
                        context.sendBroadcast(intent);
                        // 任务执行完成，定义是否重新调度
                        service.jobFinished((JobParameters) msg.obj, false);
                        // 下一次执行
                        service.doJob();
                    } else if (msg.what == MESSAGE_STOP) {
                        // stopSelf leads to onDestroy, which cancels the pending job and removes
                        // the notification.
                        service.stopSelf();
                    }
                } catch (Exception e) {
                    // An exception here is only logged and skips the later steps, so a failure
                    // before doJob ends the chain.
                    Log.i(TAG, "job service handleMessage error: %s", e);
                }
            }
        }
    }
}
