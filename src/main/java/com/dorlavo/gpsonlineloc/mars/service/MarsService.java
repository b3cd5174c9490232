package com.dorlavo.gpsonlineloc.mars.service;

import android.content.Intent;
import android.os.IBinder;

import com.dorlavo.gpsonlineloc.ForeService;
import com.dorlavo.gpsonlineloc.mars.utils.BaseConstants;
import com.tencent.mars.BaseEvent;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.sdt.SdtLogic;
import com.tencent.mars.stn.StnLogic;
import com.tencent.mars.xlog.Log;

/**
 * Holds the Mars long link in the foreground; MarsAssistService shares its notification. The stub
 * it returns from onBind is also the callback of the Mars network layer.
 */
public class MarsService extends ForeService {
    private static final String TAG = MarsService.class.getSimpleName();

    private static MarsServiceProfileFactory gFactory = new MarsServiceProfileFactory() {
        @Override
        public MarsServiceProfile createMarsServiceProfile() {
            return new DebugMarsServiceProfile();
        }
    };

    private MarsServiceStub mStub;

    /**
     * The factory of the profile that services created from now on use.
     */
    public static void setProfileFactory(MarsServiceProfileFactory factory) {
        gFactory = factory;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MarsServiceProfile profile = gFactory.createMarsServiceProfile();
        mStub = new MarsServiceStub(this, profile);

        AppLogic.setCallBack(mStub);
        StnLogic.setCallBack(mStub);
        SdtLogic.setCallBack(mStub);

        StnLogic.setLonglinkSvrAddr(profile.longLinkHost(), profile.longLinkPorts());
        StnLogic.setShortlinkSvrAddr(profile.shortLinkPort());

        mStub.registerReceiver();
        Log.d(TAG, "mars service created");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mStub;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "mars service destroying");
        mStub.unregisterReceiver();
        mStub.clearHandler();
        // Closes the long link and drops the tasks still running.
        BaseEvent.onDestroy();
        super.onDestroy();
    }

    @Override
    public Intent getAssistIntent() {
        return new Intent(this, MarsAssistService.class);
    }

    @Override
    public int getNotifyId() {
        return BaseConstants.NOTIFY_ID_FOREGROUND;
    }
}
