/*
 * Lets JavaScript start and stop the job service through the module name that getName returns.
 * Both calls are fire-and-forget: they return nothing to the caller and, on failure, only print a
 * stack trace.
 */
package com.dorlavo.gpsonlineloc.jobschedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dorlavo.gpsonlineloc.jobschedule.service.JobSchedulerService;

public class RCTJobScheduleModule extends ReactContextBaseJavaModule {
    private static final String TAG = RCTJobScheduleModule.class.getSimpleName();
    private static final String REACT_CLASS = "RCTJobSchedule";

    private BroadcastReceiver mReceiver = null;

    public RCTJobScheduleModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @ReactMethod
    public void startJobSchedule() {
        try {
            // Below API 21 nothing happens, because JobScheduler does not exist there, and the
            // call still returns normally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Context context = getReactApplicationContext().getApplicationContext();
                Intent service = new Intent(context, JobSchedulerService.class);
                // Starting the service runs its onCreate, which sets up the receiver, the
                // notification and the first job. While the service is already running, a second
                // call does not run onCreate again, so it starts no extra job chain.
                context.startService(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the same service from the same API level. Errors are swallowed here as well.
     */
    @ReactMethod
    public void stopJobSchedule() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Context context = getReactApplicationContext().getApplicationContext();
                Intent service = new Intent(context, JobSchedulerService.class);
                context.stopService(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
