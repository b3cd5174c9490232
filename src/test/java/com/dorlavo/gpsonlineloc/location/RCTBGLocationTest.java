package com.dorlavo.gpsonlineloc.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.location.DPoint;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.dorlavo.gpsonlineloc.TestHost;
import com.dorlavo.gpsonlineloc.location.remote.BGLocationServiceProxy;
import com.dorlavo.gpsonlineloc.location.remote.IBGLocationMessageFilter;
import com.dorlavo.gpsonlineloc.location.remote.IBGLocationService;
import com.dorlavo.gpsonlineloc.location.service.BGAssistService;
import com.dorlavo.gpsonlineloc.location.service.BGLocationService;
import com.dorlavo.gpsonlineloc.location.service.BGLocationServiceStub;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AMapWebService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTBGLocationTest {
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    private AMapWebService web;
    private String proxyHost, proxyPort;
    private TestHost host;
    private BGLocationService service;
    private long time = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        web = AMapWebService.start("stubs/amap-places.txt", 0);
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        shadowOf(app).grantPermissions(PERMISSIONS);
        TestHost.bindable(BGAssistService.class);
        service = TestHost.bindable(BGLocationService.class);
        host = TestHost.start(new RCTBGLocationPackage());
    }

    @After
    public void tearDown() {
        host.host.destroy();
        service.onDestroy();
        web.stop();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
    }

    private static void restore(String key, String value) {
        if (value == null) System.clearProperty(key); else System.setProperty(key, value);
    }

    private static <T> T await(Callable<T> check) throws Exception {
        return await(50, check);
    }

    /** Runs the main looper stepMs forward at a time until check gives a value (20 s at most). */
    private static <T> T await(long stepMs, Callable<T> check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            T v = check.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** JS starts the work; the system's part: the started service gets the proxy's intent. */
    private Intent start(String imei, int seconds) throws Exception {
        host.host.invoke("RCTBGLocation", "startLocation", JavaOnlyMap.of("imei", imei, "week", 127,
                "beginTime", "00:00", "endTime", "23:59", "seconds", seconds));
        Intent started = await(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            return i == null || BGLocationService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        });
        service.onStartCommand(started, 0, 1);
        return started;
    }

    /** Feeds a GPS fix (one that looks real) until the count of locationData events grows. */
    private JSONObject locate(double lat, double lng) throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int before = host.events("locationData").size();
        return await(500, () -> {
            Location loc = new Location(LocationManager.GPS_PROVIDER);
            loc.setLatitude(lat);
            loc.setLongitude(lng);
            loc.setAltitude(50);
            loc.setSpeed(1);
            loc.setBearing(90);
            loc.setAccuracy(5);
            loc.setTime(time += 1000);
            loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            Bundle extras = new Bundle();
            extras.putInt("satellites", 8);
            loc.setExtras(extras);
            shadowOf(lm).simulateLocation(loc);
            List<Object> data = host.events("locationData");
            return data.size() > before ? JSON.parseObject((String) data.get(data.size() - 1)) : null;
        });
    }

    private List<ContentValuesRow> rows() {
        List<ContentValuesRow> result = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("my.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("select id, errCode, errInfo, latitude, longitude, province, sematic from coord order by id", null)) {
            while (c.moveToNext())
                result.add(new ContentValuesRow(c.getLong(0), c.getInt(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getString(5), c.getString(6)));
        }
        return result;
    }

    private static class ContentValuesRow {
        final long id; final int errCode; final String errInfo, province, sematic; final double lat, lng;
        ContentValuesRow(long id, int errCode, String errInfo, double lat, double lng, String province, String sematic) {
            this.id = id; this.errCode = errCode; this.errInfo = errInfo; this.lat = lat; this.lng = lng; this.province = province; this.sematic = sematic;
        }
    }

    @Test
    public void job() throws Exception {
        List<Intent> pushes = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { pushes.add(i); }
        }, new IntentFilter("com.dorlavo.gpsonlineloc.LocationPush"));
        Intent started = start("860000000000001", 30);
        assertEquals(30, started.getIntExtra("seconds", 0));
        JSONObject fix = locate(39.9040, 116.4070);
        assertEquals(39.9040, fix.getDoubleValue("latitude"), 2e-5);
        assertEquals(116.4070, fix.getDoubleValue("longitude"), 2e-5);
        assertEquals("860000000000001", fix.getString("imei"));
        assertEquals(11, host.events("locationStatus").get(0));
        JSONObject address = JSON.parseObject((String) await(() -> host.events("locationAddress").isEmpty() ? null : host.events("locationAddress").get(0)));
        assertEquals("天安门广场", address.getString("sematic"));
        ContentValuesRow row = rows().get(0);
        assertEquals(fix.getLongValue("id"), row.id);
        assertEquals(fix.getDoubleValue("latitude"), row.lat, 0);
        assertEquals("北京市", row.province);
        assertEquals(fix.getLongValue("id"), pushes.get(0).getBundleExtra("location").getLong("id"));
        while (shadowOf(app).getNextStartedService() != null) ;
        start("860000000000006", 30);
        assertEquals(BGLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("860000000000006", locate(39.9040, 116.4070).getString("imei"));
        host.host.invoke("RCTBGLocation", "stopLocation");
        assertNotNull(await(() -> shadowOf(app).getNextStoppedService()));
    }

    @Test
    public void gcjDecryptExactIsUndoneByAMapConversion() throws Exception {
        double[][] points = {{39.9087, 116.3975}, {22.5431, 114.0579}, {45.75, 126.65}, {30.5728, 104.0668}};
        for (double[] p : points) {
            GPSUtils.LatLng wgs = GPSUtils.gcjDecryptExact(new GPSUtils.LatLng(p[0], p[1]));
            DPoint gcj = new CoordinateConverter(app).from(CoordinateConverter.CoordType.GPS).coord(new DPoint(wgs.latitude, wgs.longitude)).convert();
            assertTrue(CoordinateConverter.calculateLineDistance(gcj, new DPoint(p[0], p[1])) < 1);
            assertTrue(CoordinateConverter.calculateLineDistance(gcj, new DPoint(wgs.latitude, wgs.longitude)) > 100);
        }
    }

    @Test
    public void outsideDataAreaIsStoredAsReported() throws Exception {
        start("860000000000001", 30);
        JSONObject fix = locate(51.5007, -0.1246);
        assertEquals(51.5007, fix.getDoubleValue("latitude"), 1e-9);
        assertEquals(-0.1246, rows().get(0).lng, 1e-9);
    }

    /** What the AMap client reports to the service, as its listener gets it. */
    private void sdk(AMapLocation location) throws Exception {
        Field listener = BGLocationServiceStub.class.getDeclaredField("mLocationListener");
        listener.setAccessible(true);
        ((AMapLocationListener) listener.get(service.onBind(new Intent()))).onLocationChanged(location);
        TestHost.idle();
    }

    private static AMapLocation gpsFix(double lat, double lng, long time) {
        AMapLocation fix = new AMapLocation("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(time);
        return fix;
    }

    @Test
    public void storedAddressIsReusedWithoutRequest() throws Exception {
        start("860000000000001", 30);
        sdk(gpsFix(31.2304, 121.4737, time));
        await(() -> !host.events("locationAddress").isEmpty());
        assertEquals(1, web.getRequestCount());
        sdk(gpsFix(31.2304, 121.4737, time + 5000));
        JSONObject second = JSON.parseObject((String) host.events("locationData").get(1));
        assertEquals("人民广场", second.getJSONObject("address").getString("sematic"));
        Thread.sleep(300);
        TestHost.idle();
        assertEquals(1, web.getRequestCount());
        assertEquals("人民广场", rows().get(1).sematic);
    }

    /** Replays of the last status and result that a newly registered filter gets. */
    private List<Integer> replay(List<String> results) throws Exception {
        List<Integer> ids = new ArrayList<>();
        IBGLocationService.Stub.asInterface(service.onBind(new Intent())).registerLocMessageFilter(new IBGLocationMessageFilter.Stub() {
            @Override public boolean onRecv(int cmdid, byte[] message) {
                ids.add(cmdid);
                if (cmdid == 10001) results.add(new String(message));
                return true;
            }
        });
        return ids;
    }

    @Test
    public void failedFixIsStoredWithItsErrorAndKeepsTheLastGoodOne() throws Exception {
        start("860000000000001", 30);
        JSONObject good = locate(39.9040, 116.4070);
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(13);
        failed.setLocationDetail("no cell or wifi");
        sdk(failed);
        ContentValuesRow last = rows().get(rows().size() - 1);
        assertEquals(13, last.errCode);
        assertEquals("no cell or wifi", last.errInfo);
        assertEquals(12, host.events("locationStatus").get(host.events("locationStatus").size() - 1));
        List<String> results = new ArrayList<>();
        replay(results);
        assertEquals(good.getLongValue("id"), JSON.parseObject(results.get(0)).getLongValue("id"));
    }

    @Test
    public void geocodeQueueSkipsQueuedRow() throws Exception {
        start("860000000000001", 30);
        JSONObject fix = locate(30.5728, 104.0668);
        Field field = BGLocationServiceStub.class.getDeclaredField("mHandler");
        field.setAccessible(true);
        Bundle again = new Bundle();
        again.putLong("id", fix.getLongValue("id"));
        again.putDouble("latitude", fix.getDoubleValue("latitude"));
        again.putDouble("longitude", fix.getDoubleValue("longitude"));
        Handler handler = (Handler) field.get(service.onBind(new Intent()));
        handler.sendMessage(handler.obtainMessage(2, 0, 0, again));
        await(() -> !host.events("locationAddress").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(500);
        TestHost.idle();
        assertEquals(1, web.getRequestCount());
        assertEquals(1, host.events("locationAddress").size());
    }

    @Test
    public void failedGeocodeIsRetried() throws Exception {
        try (ServerSocket refusing = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(refusing.getLocalPort()));
            Thread closer = new Thread(() -> {
                try { refusing.accept().close(); } catch (Exception ignored) { }
            });
            closer.start();
            start("860000000000001", 30);
            locate(23.1291, 113.2644);
            closer.join(10000);
            Thread.sleep(500);
            TestHost.idle();
        }
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        assertTrue(host.events("locationAddress").isEmpty());
        await(1000, () -> !host.events("locationAddress").isEmpty());
        assertEquals("广东省", rows().get(0).province);
    }

    @Test
    public void emptyAddressEndsItsRequest() throws Exception {
        web.stop();
        // a place where AMap knows no address: every field empty
        File places = File.createTempFile("places", ".txt");
        places.deleteOnExit();
        Files.write(places.toPath(), "-60.0\t-150.0\t\t\t\t\t\t\t-\n".getBytes(StandardCharsets.UTF_8));
        web = AMapWebService.start(places.getPath(), 0);
        System.setProperty("http.proxyPort", String.valueOf(web.getPort()));
        start("860000000000001", 30);
        sdk(gpsFix(-60.0, -150.0, time));
        sdk(gpsFix(-60.1, -150.1, time + 5000));
        await(() -> web.getRequestCount() == 2);
        assertEquals("", rows().get(0).province);
    }

    @Test
    public void alarmRearmsAtIntervalLessTwoSeconds() throws Exception {
        start("860000000000001", 10);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(SystemClock.elapsedRealtime() + 8000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestHost.idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(SystemClock.elapsedRealtime() - 50 + 8000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void changedIntervalRestartsService() throws Exception {
        start("860000000000001", 30);
        // the binding completes before the worker's next pass
        for (int i = 0; i < 60; i++, Thread.sleep(50)) TestHost.idle();
        while (shadowOf(app).getNextStartedService() != null) ;
        Intent restarted = start("860000000000001", 60);
        assertEquals(BGLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(60, restarted.getIntExtra("seconds", 0));
    }

    @Test
    public void restartWhileBindingLeavesOneWorker() throws Exception {
        // the worker has just bound and waits for the connection
        start("860000000000001", 30);
        Thread worker = ReflectionHelpers.getField(BGLocationServiceProxy.getInstance(), "mWorker");
        start("860000000000001", 60);
        worker.join(3000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void startRefusedIsTriedAgainLater() throws Exception {
        List<Intent> tries = new ArrayList<>();
        BGLocationServiceProxy.release();
        BGLocationServiceProxy.init(new ContextWrapper(app) {
            @Override public ComponentName startService(Intent service) {
                tries.add(service);
                throw new IllegalStateException("Not allowed to start service " + service);
            }
        });
        host.host.invoke("RCTBGLocation", "startLocation", JavaOnlyMap.of("imei", "860000000000001", "week", 127,
                "beginTime", "00:00", "endTime", "23:59", "seconds", 30));
        Thread.sleep(1000);
        assertEquals(1, tries.size());
    }
}
