package com.dorlavo.gpsonlineloc.example;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.dorlavo.gpsonlineloc.MainActivity;
import com.dorlavo.gpsonlineloc.MainApplication;
import com.facebook.react.bridge.HostCatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Boots the app under Robolectric as Android would (MainApplication from the manifest, then
 * MainActivity, whose splash starts the React host), then plays the host's part from a script:
 * each line calls a native module as JS would, or does what the Android system would. Every
 * promise result and every event sent to JS is printed.
 *
 *   call Module method [json arguments]   a @ReactMethod; a trailing Promise is added and printed
 *   advance ms                             runs the clock forward (handlers, alarms, jobs)
 *   sleep ms                               waits that long for the network, running the looper
 *   gps latitude longitude                 the GPS device reports that position from now on
 *   broadcast action                       sends that broadcast
 *   tap                                    taps the newest notification
 *   pause / resume                         pauses or resumes the app's activity and the host
 *   close                                  the user swipes the app away: activity and host are
 *                                          destroyed, the services and the process stay
 *   download ok|fail                       completes the pending download
 *
 * Run: mvn -q test-compile exec:exec -Dscript=examples/demo.script
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSystem.Services.class, AndroidSystem.Notifications.class,
    AndroidSystem.LegacyStorageRequest.class, AndroidSystem.Downloads.class})
public class HostScript
{
  private Application app;
  private ActivityController<MainActivity> activity;
  private HostCatalystInstance host;
  private final Map<Integer, Long> jobsSeen = new HashMap<>();
  private double[] gps;
  private long gpsFedAt;

  public static void main(String[] args)
  {
    System.setProperty("host.script", args[0]);
    Result result = new JUnitCore().run(HostScript.class);
    for (Failure failure : result.getFailures())
    {
      failure.getException().printStackTrace();
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception
  {
    // A device has been up a while: the AMap SDK passes a GPS fix on only when an interval has
    // gone by since the last one, the first counted from the boot.
    ShadowSystemClock.advanceBy(Duration.ofHours(1));
    ShadowAlarmManager.setAutoSchedule(true);
    // React's frame callback posts itself every frame: frames wait for the clock.
    ShadowChoreographer.setPaused(true);
    app = RuntimeEnvironment.getApplication();
    // Below SDK 23 every permission the manifest asks for is granted at install.
    shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions);
    AndroidSystem.phone(app);
    System.out.println("app started: " + app.getClass().getName());
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    host = ((MainApplication) app).getReactHost();
    host.getReactContext().onHostResume(activity.get());
    System.out.println("activity started: " + activity.get().getClass().getName() + ", modules: "
        + host.getNativeModules().size());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")), StandardCharsets.UTF_8))
    {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
      {
        continue;
      }
      System.out.println("> " + line);
      try
      {
        step(line.split("\\s+", 4));
      } catch (Exception e)
      {
        System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
      }
      settle(0);
      printStarted();
    }
  }

  private void step(String[] words) throws Exception
  {
    switch (words[0])
    {
      case "call":
        call(words[1], words[2], words.length > 3 ? JSON.parseArray(words[3]) : new ArrayList<>());
        break;
      case "advance":
        for (long left = Long.parseLong(words[1]); left > 0; left -= 250)
        {
          settle(Math.min(left, 250));
          Thread.sleep(5);
        }
        break;
      case "sleep":
        for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; )
        {
          Thread.sleep(20);
          settle(20);
        }
        break;
      case "gps":
        gps = new double[]{Double.parseDouble(words[1]), Double.parseDouble(words[2])};
        break;
      case "broadcast":
        app.sendBroadcast(new Intent(words[1]));
        break;
      case "tap":
        tap();
        break;
      case "pause":
        activity.pause();
        host.getReactContext().onHostPause();
        AndroidSystem.processShows(false);
        break;
      case "resume":
        activity.resume();
        host.getReactContext().onHostResume(activity.get());
        AndroidSystem.processShows(true);
        break;
      case "close":
        activity.close();
        host.getReactContext().onHostDestroy();
        host.destroy();
        AndroidSystem.processShows(false);
        break;
      case "download":
        download("ok".equals(words[1]));
        break;
      default:
        throw new IllegalArgumentException("unknown step " + words[0]);
    }
  }

  private void call(String module, String name, List<Object> json) throws Exception
  {
    Method method = host.findMethod(module, name);
    if (method == null)
    {
      throw new IllegalArgumentException("no @ReactMethod " + module + "." + name);
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    for (int i = 0; i < types.length; i++)
    {
      if (types[i] == Promise.class)
      {
        args[i] = new PrintedPromise(module + "." + name);
      } else
      {
        args[i] = convert(json.get(i), types[i]);
      }
    }
    host.invoke(module, name, args);
  }

  private static Object convert(Object value, Class<?> type)
  {
    if (type == int.class || type == Integer.class)
    {
      return ((Number) value).intValue();
    } else if (type == double.class || type == Double.class)
    {
      return ((Number) value).doubleValue();
    } else if (type == ReadableMap.class || type == ReadableArray.class)
    {
      return js(value);
    }
    return value;
  }

  /** A JSON value as JS hands it over: numbers as doubles, objects and arrays as Java-only ones. */
  private static Object js(Object value)
  {
    if (value instanceof Number)
    {
      return ((Number) value).doubleValue();
    } else if (value instanceof Map)
    {
      JSMap map = new JSMap();
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
      {
        Object item = js(entry.getValue());
        String key = (String) entry.getKey();
        if (item == null)
        {
          map.putNull(key);
        } else if (item instanceof Double)
        {
          map.putDouble(key, (Double) item);
        } else if (item instanceof Boolean)
        {
          map.putBoolean(key, (Boolean) item);
        } else if (item instanceof String)
        {
          map.putString(key, (String) item);
        } else if (item instanceof JavaOnlyMap)
        {
          map.putMap(key, (JavaOnlyMap) item);
        } else
        {
          map.putArray(key, (JavaOnlyArray) item);
        }
      }
      return map;
    } else if (value instanceof List)
    {
      List<Object> items = new ArrayList<>();
      for (Object item : (List<?>) value)
      {
        items.add(js(item));
      }
      return JavaOnlyArray.from(items);
    }
    return value;
  }

  /** A JS object: its numbers read as int or double, as the bridge's maps allow. */
  private static class JSMap extends JavaOnlyMap
  {
    @Override public int getInt(String name)
    {
      return (int) getDouble(name);
    }
  }

  /** Prints how JS's promise was settled. */
  private static class PrintedPromise implements Promise
  {
    private final String call;

    PrintedPromise(String call)
    {
      this.call = call;
    }

    @Override public void resolve(Object value)
    {
      System.out.println("resolve " + call + " " + value);
    }

    @Override public void reject(String code, String message)
    {
      System.out.println("reject " + call + " " + code + " " + message);
    }

    @Override public void reject(String code, Throwable e)
    {
      reject(code, String.valueOf(e));
    }

    @Override public void reject(String code, String message, Throwable e)
    {
      reject(code, message);
    }

    @Override public void reject(String message)
    {
      reject(null, message);
    }

    @Override public void reject(Throwable e)
    {
      reject(null, String.valueOf(e));
    }
  }

  /** Runs the looper and clock forward, the jobs that came due, and the services' lifecycle. */
  private void settle(long millis) throws Exception
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(millis, 10)));
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    for (JobInfo job : scheduler.getAllPendingJobs())
    {
      Long scheduledAt = jobsSeen.putIfAbsent(job.getId(), SystemClock.elapsedRealtime());
      if (scheduledAt != null && SystemClock.elapsedRealtime() - scheduledAt >= job.getMinLatencyMillis())
      {
        scheduler.cancel(job.getId());
        runJob(job);
      }
    }
    feedGps();
    shadowOf(Looper.getMainLooper()).idle();
    AndroidSystem.reapStopped();
  }

  private void runJob(JobInfo job) throws Exception
  {
    Intent intent = new Intent().setComponent(job.getService());
    JobService service = (JobService) AndroidSystem.service(intent).get();
    service.onBind(intent);
    System.out.println("job " + job.getId() + " runs");
    service.onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false,
        false, null, null, null));
  }

  /** The GPS device reports its position every second while it has one. */
  private void feedGps()
  {
    if (gps == null || SystemClock.elapsedRealtime() - gpsFedAt < 1000)
    {
      return;
    }
    gpsFedAt = SystemClock.elapsedRealtime();
    double latitude = gps[0];
    double longitude = gps[1];
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setAltitude(50);
    fix.setSpeed(1.5f);
    fix.setBearing(90);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    Bundle extras = new Bundle();
    extras.putInt("satellites", 8);
    fix.setExtras(extras);
    shadowOf(manager).simulateLocation(fix);
  }

  private void tap() throws Exception
  {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> shown = new ArrayList<>(AndroidSystem.foregroundNotifications());
    shown.addAll(shadowOf(manager).getAllNotifications());
    Notification newest = AndroidSystem.Notifications.newest(shown);
    if (newest == null)
    {
      throw new IllegalStateException("no notification posted");
    }
    ShadowPendingIntent tapped = shadowOf(newest.contentIntent);
    Intent intent = tapped.getSavedIntent();
    if (tapped.isBroadcast())
    {
      ((BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor()
          .newInstance()).onReceive(app, intent);
    } else
    {
      app.startActivity(intent);
    }
  }

  /** Every activity started since the last call. */
  private void printStarted()
  {
    for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
    {
      System.out.println("activity started: " + (started.getComponent() != null
          ? started.getComponent().getClassName() : started.getAction() + " " + started.getData()));
    }
  }

  /** The download provider: half the file (observers are told), then the end of the download. */
  private void download(boolean ok) throws Exception
  {
    DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
    request.setTotalSize(4096);
    request.setBytesSoFar(2048);
    request.setStatus(DownloadManager.STATUS_RUNNING);
    app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
    step(new String[]{"sleep", "500"});
    request.setBytesSoFar(ok ? 4096 : 2048);
    request.setStatus(ok ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
  }
}
