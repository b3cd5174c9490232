package com.dorlavo.gpsonlineloc.example;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves to its caller, as shadows: services that
 * the code starts or binds run their lifecycle, and the download provider keeps legacy public
 * folders and answers sizes as int as well as long.
 */
public class AndroidSystem
{
  private static final Map<String, ServiceController<? extends Service>> RUNNING = new LinkedHashMap<>();
  private static final Set<String> STARTED = new HashSet<>();
  private static final Map<ServiceConnection, String> BOUND = new HashMap<>();
  private static int startId;

  /** The running service of the intent's component, created when it runs not yet. */
  @SuppressWarnings("unchecked")
  public static ServiceController<? extends Service> service(Intent intent)
  {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = RUNNING.get(name);
    if (controller == null)
    {
      try
      {
        controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
      } catch (ClassNotFoundException e)
      {
        throw new IllegalArgumentException(e);
      }
      // create() runs the looper after onCreate, whose tasks may start or bind this same service.
      RUNNING.put(name, controller);
      controller.create();
    }
    return controller;
  }

  private static void stopIfUnused(String name)
  {
    if (!STARTED.contains(name) && !BOUND.containsValue(name) && RUNNING.containsKey(name))
    {
      RUNNING.remove(name).destroy();
    }
  }

  /** The notifications of the running services that are in the foreground. */
  public static List<Notification> foregroundNotifications()
  {
    List<Notification> result = new ArrayList<>();
    for (ServiceController<? extends Service> controller : RUNNING.values())
    {
      Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
      if (notification != null && !shadowOf(controller.get()).isForegroundStopped())
      {
        result.add(notification);
      }
    }
    return result;
  }

  /** Destroys the started services that stopped themselves. */
  public static void reapStopped()
  {
    for (Map.Entry<String, ServiceController<? extends Service>> entry : new HashMap<>(RUNNING).entrySet())
    {
      if (shadowOf(entry.getValue().get()).isStoppedBySelf())
      {
        STARTED.remove(entry.getKey());
        BOUND.values().removeIf(entry.getKey()::equals);
        stopIfUnused(entry.getKey());
      }
    }
  }

  /** Only services that the manifest declares can be started or bound. */
  private static boolean declared(Intent intent)
  {
    return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0) != null;
  }

  @Implements(className = ShadowContextImpl.CLASS_NAME)
  public static class Services extends ShadowContextImpl
  {
    @Implementation
    @Override
    protected ComponentName startService(Intent intent)
    {
      if (!declared(intent))
      {
        return null;
      }
      new Handler(Looper.getMainLooper()).post(() -> {
        STARTED.add(intent.getComponent().getClassName());
        service(intent).startCommand(0, ++startId);
      });
      return intent.getComponent();
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent)
    {
      String name = intent.getComponent().getClassName();
      boolean running = STARTED.remove(name);
      stopIfUnused(name);
      return running;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags)
    {
      if (!declared(intent))
      {
        return false;
      }
      new Handler(Looper.getMainLooper()).post(() -> {
        IBinder binder = service(intent).get().onBind(intent);
        BOUND.put(conn, intent.getComponent().getClassName());
        conn.onServiceConnected(intent.getComponent(), binder);
      });
      return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn)
    {
      String name = BOUND.remove(conn);
      if (name != null)
      {
        stopIfUnused(name);
      }
    }
  }

  /**
   * The app targets SDK 25, so it keeps legacy external storage, where a download may go to any
   * public folder; Robolectric's request allows only the standard ones.
   */
  @Implements(DownloadManager.Request.class)
  public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest
  {
    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
    {
      File dir = Environment.getExternalStoragePublicDirectory(dirType);
      dir.mkdirs();
      setDestinationFromBase(dir, subPath);
      return null;
    }
  }

  /** The download provider's rows, whose sizes read as int as well as long. */
  @Implements(DownloadManager.class)
  public static class Downloads extends ShadowDownloadManager
  {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query)
    {
      Cursor rows = super.query(query);
      String[] columns = {DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
          DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS};
      MatrixCursor result = new MatrixCursor(columns);
      while (rows.moveToNext())
      {
        result.addRow(new Object[]{rows.getLong(rows.getColumnIndex(columns[0])),
            rows.getLong(rows.getColumnIndex(columns[1])), rows.getInt(rows.getColumnIndex(columns[2]))});
      }
      return result;
    }
  }
}
