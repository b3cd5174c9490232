package com.dorlavo.gpsonlineloc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tencent.mars.xlog.Log;

/**
 * Bound by a ForeService, which then puts this service in the foreground under its own
 * notification id, so both share one notification. Leaves the foreground when destroyed after the
 * unbind.
 */
public class AssistService extends Service
{
  private static final String TAG = AssistService.class.getSimpleName();

  private final LocalBinder mBinder = new LocalBinder();

  public class LocalBinder extends Binder
  {
    public AssistService getService()
    {
      return AssistService.this;
    }
  }

  @Override public IBinder onBind(Intent intent)
  {
    Log.d(TAG, "onBind");
    return mBinder;
  }

  @Override public void onDestroy()
  {
    Log.d(TAG, "onDestroy");
    stopForeground(true);
    super.onDestroy();
  }
}
