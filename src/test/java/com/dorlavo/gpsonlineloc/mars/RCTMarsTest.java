package com.dorlavo.gpsonlineloc.mars;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dorlavo.gpsonlineloc.SQLitePlugin;
import com.dorlavo.gpsonlineloc.TestHost;
import com.dorlavo.gpsonlineloc.location.service.LocationResult;
import com.dorlavo.gpsonlineloc.mars.remote.MarsServiceProxy;
import com.dorlavo.gpsonlineloc.mars.service.DebugMarsServiceProfile;
import com.dorlavo.gpsonlineloc.mars.service.MarsAssistService;
import com.dorlavo.gpsonlineloc.mars.service.MarsService;
import com.dorlavo.gpsonlineloc.mars.utils.BaseConstants;
import com.dorlavo.gpsonlineloc.mipush.RCTMiPushPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MarsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTMarsTest
{
  private static final String IMEI = "860000000000001";
  private final Application app = RuntimeEnvironment.getApplication();
  private final ByteArrayOutputStream log = new ByteArrayOutputStream();
  private MarsServer server;
  private MarsService service;
  private TestHost host;

  @Before public void setUp()
  {
    System.setProperty("mars.host", "127.0.0.1");
  }

  @After public void tearDown() throws Exception
  {
    if (MarsServiceProxy.getInstance() != null)
    {
      host.host.destroy();
    }
    if (service != null)
    {
      service.onDestroy();
    }
    if (server != null)
    {
      server.stop();
    }
  }

  /** Job 12: login and status, a task on each channel, a position upload, a bind request push. */
  @Test public void startMarsLogsInRunsTasksUploadsAndGetsPushes() throws Exception
  {
    startWithServer("2.3.1", "http://127.0.0.1/app.apk", 231);
    assertEquals(Arrays.asList(2, 1), host.events("connectStatus"));
    assertEquals(Arrays.asList(1), host.events("connectCount"));
    assertNull(host.events("connectTime").get(0));
    assertTrue(((String) host.events("connectTime").get(1)).matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    assertTrue(printed().contains("login key 0" + IMEI + ", device type " + Build.VERSION.RELEASE + ", udid u-1"));

    task(14, 2, "", JavaOnlyMap.of());
    task(8, 1, "/sync", JavaOnlyMap.of("udid", "u-1", "key", "k 1", "sender", "a&b"));
    task(13, 1, "/editbind", JavaOnlyMap.of("udid", "u-1", "key", "k5", "operType", 1.0, "loginType", 1.0,
        "username", "bob"));
    await(() -> host.events("endTask").size() == 3);
    assertTrue(printed().contains("short link /editbind {udid=u-1, key=k5, loginType=1, username=bob}"));
    ReadableMap check = endTask(14);
    assertEquals(0, check.getInt("errorType"));
    assertEquals("2.3.1", JSON.parseObject(check.getString("responseText")).getString("version"));
    ReadableMap sync = endTask(8);
    assertEquals("/sync ok; udid: u-1; key: k 1; sender: a&b", sync.getString("responseText"));
    assertEquals("a&b", sync.getMap("userContext").getString("sender"));
    ReadableMap traffic = (ReadableMap) last(host.events("trafficData"));
    assertTrue(traffic.getDouble("send") > 24 && traffic.getDouble("recv") > 24);

    SQLitePlugin db = new SQLitePlugin(app, "my.db", null);
    db.insertCoord(fix(IMEI, "2024-05-06 07:08:09", 31.2, -121.5));
    app.sendBroadcast(new Intent(BaseConstants.LOCATIONACTION).setPackage(app.getPackageName())
        .putExtra("location", db.queryUnsendCoord()));
    await(() -> db.queryUnsendCoord() == null);
    assertTrue(printed().contains("position time 2024-05-06 07:08:09, latitude 31.200000, longitude -121.500000,"
        + " source 1, satellites 7, battery 80, signal 3"));

    server.command("138 t-7 Alice please bind");
    await(() -> host.events("pushData").size() == 1);
    ReadableMap push = ((ReadableMap) host.events("pushData").get(0)).getMap("pushData");
    assertEquals("Alice", push.getString("thirdName"));
    assertEquals("please bind", push.getString("msgContent"));

    host.host.invoke("RCTMars", "stopMars");
    assertEquals(MarsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  /** Lengths are bytes: a two-byte url length over 255, a UTF-8 version, a four-byte code. */
  @Test public void checkVersionAnswerIsDecoded() throws Exception
  {
    String url = "http://127.0.0.1/" + "d".repeat(300) + ".apk";
    startWithServer("3.0-测试", url, 0x01020304);
    task(14, 2, "", JavaOnlyMap.of());
    await(() -> host.events("endTask").size() == 1);
    JSONObject version = JSON.parseObject(endTask(14).getString("responseText"));
    assertEquals("3.0-测试", version.getString("version"));
    assertEquals(url, version.getString("url"));
    assertEquals(0x01020304, version.getIntValue("code"));
  }

  /** A lost link zeroes the traffic; the reconnect counts and sends the unsent rows, oldest first. */
  @Test public void lostLinkResetsCountersAndReconnectSendsUnsentRowsInTurn() throws Exception
  {
    startWithServer("1", "u", 1);
    SQLitePlugin db = new SQLitePlugin(app, "my.db", null);
    for (int s : new int[]{3, 1, 2})
    {
      db.insertCoord(fix("123456789012345", "2024-01-01 10:00:0" + s, s, s));
    }
    server.command("close");
    await(() -> host.events("connectStatus").contains(0));
    ReadableMap traffic = (ReadableMap) last(host.events("trafficData"));
    assertEquals(0, traffic.getDouble("send") + traffic.getDouble("recv"), 0);

    app.sendBroadcast(new Intent(BaseConstants.JOBACTION));
    await(() -> db.queryUnsendCoord() == null);
    assertEquals(Arrays.asList(2, 1, 0, 2, 1), host.events("connectStatus"));
    assertEquals(Arrays.asList(1, 2), host.events("connectCount"));
    String out = printed();
    int first = out.indexOf("imei 123456789012345 time 2024-01-01 10:00:01");
    int second = out.indexOf("imei 123456789012345 time 2024-01-01 10:00:02");
    int third = out.indexOf("imei 123456789012345 time 2024-01-01 10:00:03");
    assertTrue(out, 0 < first && first < second && second < third);
  }

  /** With the app gone the service answers a kick-off itself, caches it and stops. */
  @Test public void kickOffIsAnsweredCachedAndStopsTheService() throws Exception
  {
    startWithServer("1", "u", 1);
    host.host.destroy();
    server.command("137 elsewhere");
    await(() -> shadowOf(service).isStoppedBySelf() && printed().contains("answer 124"));
    String seq = printed().replaceFirst("(?s).*push cmd 137 seq (\\d+) .*", "$1");
    assertTrue(printed().contains("answer 124 to push seq " + seq + "\n"));
    Cursor cache = SQLiteDatabase.openDatabase(app.getDatabasePath("my.db").getPath(), null, 0)
        .rawQuery("select value from cache where key = ?", new String[]{"kickoff"});
    assertTrue(cache.moveToFirst());
    assertEquals("1", cache.getString(0));
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(i -> BaseConstants.STOPACTION.equals(i.getAction())));
    Notification kicked = shadowOf(notifications()).getNotification(BaseConstants.NOTIFY_ID_SINGLE_LOGIN);
    assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND, kicked.defaults);
  }

  /** Vibration was switched off through RCTMiPush; only the push in the background notifies. */
  @Test public void bindRequestNotifiesOnlyInBackgroundWithTheSetSignals() throws Exception
  {
    startWithServer("1", "u", 1);
    importance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    server.command("138 t-1 Alice hello");
    await(() -> host.events("pushData").size() == 1);
    importance(RunningAppProcessInfo.IMPORTANCE_CACHED);
    server.command("138 t-2 Bob hello");
    await(() -> host.events("pushData").size() == 2);
    List<Notification> posted = shadowOf(notifications()).getAllNotifications();
    posted.removeIf(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) == null
        || n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("GPS"));
    assertEquals(1, posted.size());
    assertEquals("Bob", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals(Notification.DEFAULT_SOUND, posted.get(0).defaults);
  }

  @Test public void tasksToClosedPortsEndWithAnError() throws Exception
  {
    int closed;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
    {
      closed = socket.getLocalPort();
    }
    start(closed, closed);
    await(() -> host.events("connectStatus").contains(0));
    task(14, 2, "", JavaOnlyMap.of());
    task(8, 1, "/sync", JavaOnlyMap.of("udid", "u", "key", "k", "sender", "s"));
    await(() -> host.events("endTask").size() == 2);
    assertEquals(2, endTask(14).getInt("errorType"));
    assertEquals(2, endTask(8).getInt("errorType"));
  }

  private void startWithServer(String version, String url, int code) throws Exception
  {
    server = new MarsServer(0, 0, version, url, code, new PrintStream(log, true, "UTF-8")).start();
    start(server.longPort(), server.shortPort());
    await(() -> host.events("connectStatus").contains(1));
  }

  /** The service as the system holds it, then the app's host starting Mars for IMEI. */
  private void start(int longPort, int shortPort) throws Exception
  {
    MarsService.setProfileFactory(() -> new DebugMarsServiceProfile()
    {
      @Override public int[] longLinkPorts()
      {
        return new int[]{longPort};
      }

      @Override public int shortLinkPort()
      {
        return shortPort;
      }
    });
    TestHost.bindable(MarsAssistService.class);
    service = TestHost.bindable(MarsService.class);
    host = TestHost.start(new RCTMarsPackage(), new RCTMiPushPackage());
    host.host.invoke("RCTMiPush", "allowLocalNotifyVibration", IMEI, false);
    host.host.invoke("RCTMars", "startMars", JavaOnlyMap.of("imei", IMEI, "udid", "u-1"));
  }

  private void task(int cmd, int channel, String cgi, JavaOnlyMap userContext) throws Exception
  {
    host.host.invoke("RCTMars", "startTask", cmd, channel, cgi, "example.com", 1, true, false, userContext);
  }

  private ReadableMap endTask(int cmd)
  {
    for (Object e : host.events("endTask"))
    {
      if (((ReadableMap) e).getInt("cmdId") == cmd)
      {
        return (ReadableMap) e;
      }
    }
    throw new AssertionError("no endTask for " + cmd);
  }

  private static LocationResult fix(String imei, String time, double latitude, double longitude)
  {
    LocationResult fix = new LocationResult();
    fix.setImei(imei);
    fix.setTime(time);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setSource(1);
    fix.setSatelliteNumber(7);
    fix.setBattery(80);
    fix.setSignalStrength(3);
    return fix;
  }

  private void importance(int importance)
  {
    RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
    process.importance = importance;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
  }

  private NotificationManager notifications()
  {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private String printed()
  {
    return log.toString(java.nio.charset.StandardCharsets.UTF_8);
  }

  private static Object last(List<Object> list)
  {
    return list.get(list.size() - 1);
  }

  /** Runs the main looper until done, for at most 10 s. */
  private static void await(BooleanSupplier done) throws InterruptedException
  {
    for (long end = System.nanoTime() + 10_000_000_000L; !done.getAsBoolean(); Thread.sleep(5))
    {
      assertTrue("timed out", System.nanoTime() < end);
      TestHost.idle();
    }
  }
}
