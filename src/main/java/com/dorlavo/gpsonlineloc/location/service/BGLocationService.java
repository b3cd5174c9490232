/*
 * Runs the background location work as a ForeService, with its own notification id and
 * BGAssistService as its assist intent. onCreate builds a BGLocationServiceStub and feeds it
 * battery percent and GSM signal strength from a broadcast receiver and a PhoneStateListener. Each
 * start intent passes its extras to the stub's setLocationTimeInfo and then calls startClient.
 * Binding clients get the stub itself. onDestroy stops the client and undoes each registration
 * made in onCreate.
 */
package com.dorlavo.gpsonlineloc.location.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.dorlavo.gpsonlineloc.ForeService;
import com.tencent.mars.xlog.Log;

/**
 * The background location service. It runs in the foreground with BGAssistService, takes the
 * location time info from each start intent, and hands the binder stub to the app.
 */
public class BGLocationService extends ForeService {

    private static final String TAG = BGLocationService.class.getSimpleName();

    private static final int NOTIFY_ID_FOREGROUND = 100002;

    /**
     * Created in onCreate and shared by the binder, the battery receiver and the signal listener.
     */
    private BGLocationServiceStub mStub = null;

    /**
     * Battery level in percent, from the sticky battery broadcast.
     */
    private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Both extras default to -1 when absent, and a scale of 0 would divide by zero, so
            // only valid pairs are reported: level 45 with scale 50 gives 90.
            if (level >= 0 && scale > 0) {
                mStub.setBattery(level * 100 / scale);
            }
        }
    };

    /**
     * GSM signal strength as asu (0-31, 99 unknown).
     */
    private PhoneStateListener mPhoneStateListener = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // The stub must exist before the battery receiver and the signal listener are registered,
        // since both call into it.
        mStub = new BGLocationServiceStub(this);
        mStub.registerReceiver();
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                mStub.setSignalStrength(signalStrength.getGsmSignalStrength());
            }
        };
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        Log.d(TAG, "location service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart by the system redelivers the last intent, so the time info survives.
        if (intent != null) {
            try {
                // Missing extras fall back to null strings, week 0 and seconds 0.
                mStub.setLocationTimeInfo(intent.getStringExtra("imei"), intent.getByteExtra("week", (byte) 0),
                        intent.getStringExtra("beginTime"), intent.getStringExtra("endTime"), intent.getIntExtra("seconds", 0));
                // startClient runs after setLocationTimeInfo, so the client starts with the
                // schedule from this intent.
                mStub.startClient();
            } catch (RemoteException e) {
                Log.e(TAG, "start client error: %s", e);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    @Override
    public void onDestroy() {
        try {
            // A failing stopClient is only logged, so the unregistering below still runs.
            mStub.stopClient();
        } catch (RemoteException e) {
            Log.e(TAG, "stop client error: %s", e);
        }
        mStub.unregisterReceiver();
        mStub.clearHandler();
        unregisterReceiver(mBatteryReceiver);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE detaches the signal listener registered in onCreate.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public Intent getAssistIntent() {
        return new Intent(this, BGAssistService.class);
    }

    @Override
    public int getNotifyId() {
        return NOTIFY_ID_FOREGROUND;
    }
}
