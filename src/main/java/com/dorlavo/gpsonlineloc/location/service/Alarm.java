/*
 * Schedules a single wake-up broadcast to this app and reports it back by id. start registers the
 * receiver once per application context, builds a PendingIntent carrying the id and sets it on the
 * elapsed clock. resetAlarm cancels that intent, and onReceive passes the id to the static
 * listener. All state is static, so every caller shares one listener and one pending alarm.
 */
package com.dorlavo.gpsonlineloc.location.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

/**
 * One pending wake-up alarm of the process, set through AlarmManager. When it goes off, the
 * listener set with setAlarmListener gets the id the alarm was started with.
 */
public class Alarm extends BroadcastReceiver {

    private static final String ACTION = "com.dorlavo.gpsonlineloc.location.Alarm";

    /**
     * While gListener is null, onReceive drops alarms that fire.
     */
    private static AlarmListener gListener = null;
    private static Alarm gReceiver = null;
    private static Context gReceiverContext = null;
    private static PendingIntent gPendingIntent = null;

    public static void setAlarmListener(AlarmListener listener) {
        gListener = listener;
    }

    /**
     * Goes off afterMillis from now, on the elapsed clock, waking the device.
     */
    public static void start(long id, long afterMillis, Context context) {
        Context appContext = context.getApplicationContext();
        // The receiver is registered once per application context.
        if (gReceiverContext != appContext) {
            gReceiver = new Alarm();
            gReceiverContext = appContext;
            IntentFilter filter = new IntentFilter(ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(gReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                // Before Android 13 the receiver is registered with a permission, so only senders
                // holding the app's .permission.INTERNAL permission can reach it.
                appContext.registerReceiver(gReceiver, filter, appContext.getPackageName() + ".permission.INTERNAL", null);
            }
        }
        Intent intent = new Intent(ACTION);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra("id", id);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse the same PendingIntent,
        // updated with the new id, so setting it again replaces the earlier alarm instead of
        // adding a second one.
        gPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // Elapsed time ignores wall-clock changes: an afterMillis of 60000 fires one minute from
        // now even if the user moves the clock.
        long triggerAt = SystemClock.elapsedRealtime() + afterMillis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, gPendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, gPendingIntent);
        }
        else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, gPendingIntent);
        }
    }

    /**
     * Cancels the pending alarm, if any.
     */
    public static void resetAlarm(Context context) {
        if (gPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(gPendingIntent);
            // Clearing the field makes a second resetAlarm do nothing.
            gPendingIntent = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (gListener != null) {
            // An intent without the extra reports id 0.
            gListener.onAlarm(intent.getLongExtra("id", 0));
        }
    }
}
