package com.dorlavo.gpsonlineloc;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import com.dorlavo.gpsonlineloc.mars.NotificationReceiver;
import com.tencent.mars.xlog.Log;

/**
 * Base for a long-running service kept in the foreground. Subclasses supply the assist service
 * intent and the notification id that both services share.
 */
public abstract class ForeService extends Service
{

  private static final String TAG = ForeService.class.getSimpleName();

  private AssistServiceConnection mConnection;

  @Override public void onCreate()
  {
    super.onCreate();
    setForeground();

    Log.d(TAG, "location service native created");
  }

  /**
   * START_REDELIVER_INTENT makes the system restart the service after its process is killed and
   * redeliver the last intent.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);
    return START_REDELIVER_INTENT;
  }

  @Override public void onDestroy()
  {
    stopForeground(true);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent)
  {
    return null;
  }

  /**
   * Below API 18 the service goes foreground at once, using the pid as notification id. From 18 on
   * it goes foreground only in onServiceConnected, after the assist service binds.
   */
  public void setForeground()
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      startForeground(android.os.Process.myPid(), getNotification());
      Log.i(TAG, "start foreground");
    } else
    {
      // A connection still waiting for its callback is reused; it is cleared once connected.
      if (mConnection == null)
      {
        mConnection = new AssistServiceConnection();
      }
      // the assist service also goes to the foreground once bound
      bindService(getAssistIntent(), mConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private class AssistServiceConnection implements ServiceConnection
  {
    @Override public void onServiceDisconnected(ComponentName name)
    {
      Log.d(TAG, "onServiceDisconnected");
    }

    @Override public void onServiceConnected(ComponentName name, IBinder service)
    {
      Log.d(TAG, "onServiceConnected");
      // The cast only holds when getAssistIntent resolves to an AssistService in this same
      // process.
      AssistService.LocalBinder binder = ((AssistService.LocalBinder) service);
      AssistService assistService = binder.getService();
      // Both services use the same id, so they post under a single notification id.
      startForeground(getNotifyId(), getNotification());
      assistService.startForeground(getNotifyId(), getNotification());
      Log.i(TAG, "start foreground");
      //解除绑定
      unbindService(mConnection);
      // Cleared so the next setForeground builds a fresh connection.
      mConnection = null;
    }
  }

  /**
   * A tap sends a broadcast to NotificationReceiver rather than opening an activity. Defaults of 0
   * turn off sound, vibration and lights.
   */
  private Notification getNotification()
  {
    Context context = getApplicationContext();
    Intent notificationIntent = new Intent(context, NotificationReceiver.class);
    PendingIntent pi =
        PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setContentTitle("GPS在线助手持续定位中……")
        .setContentText("点击查看详细信息")
        .setWhen(System.currentTimeMillis())
        .setPriority(Notification.PRIORITY_MAX)
        .setOngoing(true)
        .setDefaults(0)
        .setSmallIcon(R.mipmap.ic_notification)
        .setContentIntent(pi);
    return builder.build();
  }

  public abstract Intent getAssistIntent();

  public abstract int getNotifyId();
}
