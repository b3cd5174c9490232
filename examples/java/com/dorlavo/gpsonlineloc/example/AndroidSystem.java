package com.dorlavo.gpsonlineloc.example;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of the Android system that Robolectric leaves to its caller, as shadows: services that
 * the code starts or binds run their lifecycle, posted notifications are shown (printed), and the
 * download provider keeps legacy public folders and answers sizes as int as well as long. A phone's
 * activities, its home launcher and the process state as the activity manager reports it, too.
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
      System.out.println("service stopped: " + name);
    }
  }

  /**
   * What a phone has for the app's intents (the two settings screens, the share chooser, the
   * package installer) and nothing else: any other intent makes startActivity throw. Its home
   * launcher takes the badge broadcast and prints the count.
   */
  public static void phone(Application app) throws Exception
  {
    shadowOf(app).checkActivities(true);
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    handle(packages, "com.android.settings/.applications.InstalledAppDetails",
        new IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), "package");
    handle(packages, "com.android.settings/.Settings$HighPowerApplicationsActivity",
        new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), null);
    handle(packages, "com.android.intentresolver/.ChooserActivity", new IntentFilter(Intent.ACTION_CHOOSER), null);
    handle(packages, "com.android.packageinstaller/.InstallStart",
        new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive"), null);
    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    handle(packages, "com.android.launcher3/.Launcher", home, null);
    IntentFilter badge = new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE");
    ComponentName badgeReceiver = ComponentName.unflattenFromString("com.android.launcher3/.BadgeReceiver");
    packages.addReceiverIfNotPresent(badgeReceiver);
    packages.addIntentFilterForReceiver(badgeReceiver, badge);
    app.registerReceiver(new BroadcastReceiver()
    {
      @Override public void onReceive(Context context, Intent intent)
      {
        System.out.println("launcher badge: " + intent.getIntExtra("badge_count", 0));
      }
    }, badge);
  }

  private static void handle(ShadowPackageManager packages, String component, IntentFilter filter,
      String scheme) throws Exception
  {
    ComponentName name = ComponentName.unflattenFromString(component);
    packages.addActivityIfNotPresent(name);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    if (scheme != null)
    {
      filter.addDataScheme(scheme);
    }
    packages.addIntentFilterForActivity(name, filter);
  }

  /**
   * The app's process as the activity manager reports it: foreground while an activity shows,
   * else a background one (a foreground-service one while a service is in the foreground).
   */
  public static void processShows(boolean activityShows)
  {
    Application app = RuntimeEnvironment.getApplication();
    RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
    process.importance = activityShows ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : foregroundNotifications().isEmpty() ? RunningAppProcessInfo.IMPORTANCE_CACHED
        : RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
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

  /** The notification shade: prints each notification posted or replaced, and keeps their order. */
  @Implements(NotificationManager.class)
  public static class Notifications extends ShadowNotificationManager
  {
    private static final List<Notification> POSTED = new ArrayList<>();

    @Implementation
    @Override
    protected void notify(String tag, int id, Notification notification)
    {
      super.notify(tag, id, notification);
      POSTED.add(notification);
      System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
          + " | sound " + yes(notification.defaults & Notification.DEFAULT_SOUND)
          + ", vibrate " + yes(notification.defaults & Notification.DEFAULT_VIBRATE)
          + ", lights " + yes(notification.defaults & Notification.DEFAULT_LIGHTS));
    }

    private static String yes(int flag)
    {
      return flag != 0 ? "yes" : "no";
    }

    /** Of the notifications shown, the one posted or replaced last. */
    public static Notification newest(List<Notification> shown)
    {
      for (int i = POSTED.size() - 1; i >= 0; i--)
      {
        if (shown.contains(POSTED.get(i)))
        {
          return POSTED.get(i);
        }
      }
      return null;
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
