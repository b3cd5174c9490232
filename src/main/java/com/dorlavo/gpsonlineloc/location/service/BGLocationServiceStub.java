/*
 * Runs background location tracking for a bound client. An AMap location client produces fixes,
 * which become LocationResult objects that are stored through SQLitePlugin, broadcast inside the
 * app, pushed as JSON to the registered filter, and then reverse-geocoded into addresses. All
 * database and geocode-queue work goes through one Handler, so those steps run one message at a
 * time. startClient arms the first alarm, and each fix, alarm callback or job broadcast re-arms it
 * and restarts location. registerReceiver opens the database, and until it has run, fixes are not
 * stored.
 */
package com.dorlavo.gpsonlineloc.location.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.CoordinateConverter;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.dorlavo.gpsonlineloc.SQLitePlugin;
import com.dorlavo.gpsonlineloc.location.CustomRegeocodeQuery;
import com.dorlavo.gpsonlineloc.location.GPSUtils;
import com.dorlavo.gpsonlineloc.location.LocationTimeInfo;
import com.dorlavo.gpsonlineloc.location.remote.IBGLocationMessageFilter;
import com.dorlavo.gpsonlineloc.location.remote.IBGLocationService;
import com.dorlavo.gpsonlineloc.location.utils.BaseConstants;
import com.tencent.mars.xlog.Log;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements AlarmListener so that Alarm can call onAlarm once startClient has registered this
 * stub as its listener.
 */
public class BGLocationServiceStub extends IBGLocationService.Stub implements AlarmListener {

    private static final String TAG = BGLocationServiceStub.class.getSimpleName();

    /**
     * Message codes for StubHandler. MESSAGE_LOCATION carries a LocationResult with the status in
     * arg1. MESSAGE_GEOCODE carries a Bundle to enqueue, or null to resend the queue head.
     * MESSAGE_GEOCODE_RESULT carries the search code in arg1 and a LocationAddress or null.
     * MESSAGE_STOP stops the service.
     */
    private static final int MESSAGE_LOCATION        = 1;
    private static final int MESSAGE_GEOCODE         = 2;
    private static final int MESSAGE_GEOCODE_RESULT  = 3;
    private static final int MESSAGE_STOP            = 4;

    private IBGLocationMessageFilter mFilter = null;
    private LocationTimeInfo mLocTimeInfo = new LocationTimeInfo();

    /**
     * Id passed to the next Alarm.start. It is incremented after each start and wraps from
     * Long.MAX_VALUE back to 1, so it never goes negative.
     */
    private long mAlarmId = 1;

    /**
     * -1 until the service reports a value; the current value is copied into each successful fix.
     */
    private int mBattery = -1;
    private int mSignalStrength = -1;
    /**
     * Last status pushed to the filter. It starts at -1, so the first fix always pushes its
     * status, and registerLocMessageFilter replays nothing before that.
     */
    private int mLocStatus = -1;

    private static final int LOC_STATUS_LOCATING     = 11;
    private static final int LOC_STATUS_LOCATE_FAIL  = 12;

    /**
     * Last successful fix that was stored. It is used to skip repeated or older fixes and is
     * replayed to a newly registered filter.
     */
    private LocationResult mLocResult = null;
    /**
     * Reverse-geocode queue of fix bundles. Index 0 is the request in flight and new entries go in
     * at index 1, so the newest waiting fix is geocoded next.
     */
    private List<Bundle> mGeoList = new ArrayList<Bundle>();
    /**
     * Guards alarm ids, alarm scheduling and mClient, which are reached from binder calls, the
     * location listener, the alarm callback and the broadcast receiver.
     */
    private final Object mLock = new Object();

    /// AMap
    private Context mContext;
    private AMapLocationClient mClient = null;
    private AMapLocationClientOption mOption = null;
    private AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {

            /// when receive location result,start alarm again.
            LocationResult result = new LocationResult();
            // Every result, including a failed one, carries the configured imei; the handler
            // compares it with the last fix to detect a device change.
            result.setErrCode(location.getErrorCode());
            result.setImei(mLocTimeInfo.imei);

            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                Log.i(TAG,"location changed success, result: %s",location.toStr());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Times are GMT in a fixed-width pattern, so the String.compareTo in the handler
                // orders them by time, e.g. "2020-01-01 09:00:00" sorts before "2020-01-01
                // 10:00:00".
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                result.setTime(sdf.format(location.getTime()));

                // Only coordinates for which CoordinateConverter.isAMapDataAvailable is true are
                // passed through GPSUtils.gcjDecryptExact; all others are stored as the client
                // returned them.
                if (CoordinateConverter.isAMapDataAvailable(location.getLatitude(), location.getLongitude())) {
                    GPSUtils.LatLng coord = new GPSUtils.LatLng(location.getLatitude(), location.getLongitude());
                    coord = GPSUtils.gcjDecryptExact(coord);
                    result.setLatitude(coord.latitude);
                    result.setLongitude(coord.longitude);
                }
                else {
                    result.setLatitude(location.getLatitude());
                    result.setLongitude(location.getLongitude());
                }

                // 0x7fff is stored when the fix has no altitude. Speed, heading and accuracy use
                // -1 for a missing value.
                double altitude = 0x7fff;
                if (location.hasAltitude())
                    altitude = location.getAltitude();
                result.setAltitude(altitude);
                // The speed in meters per second is multiplied by 3600 to give meters per hour,
                // e.g. 2.5 becomes 9000.0. Going through String.valueOf keeps the float's printed
                // digits instead of its wider binary expansion.
                double speed = -1;
                if (location.hasSpeed())
                    speed = Double.parseDouble(String.valueOf(location.getSpeed()*3600));
                result.setSpeed(speed);
                double heading = -1;
                if (location.hasBearing())
                    heading = Double.parseDouble(String.valueOf(location.getBearing()));
                result.setHeading(heading);
                double accuracy = -1;
                if (location.hasAccuracy())
                    accuracy = Double.parseDouble(String.valueOf(location.getAccuracy()));
                result.setAccuracy(accuracy);
                result.setSatelliteNumber(location.getSatellites());
                result.setAddress(null);
                // Source bit flags: gps gives 1; for lbs, cell gives 2, wifi gives 4 and any other
                // type gives 6, meaning both; any other provider gives 0.
                int source = 0;
                String provider = location.getProvider();
                int locType = location.getLocationType();
                if (provider.equals("lbs")) {
                    if (locType == AMapLocation.LOCATION_TYPE_CELL)
                        source |= 2;
                    else if (locType == AMapLocation.LOCATION_TYPE_WIFI)
                        source |= 4;
                    else
                        source |= 6;
                }
                else if (provider.equals("gps")) {
                    source |= 1;
                }
                result.setSource(source);
                result.setBattery(mBattery);
                result.setSignalStrength(mSignalStrength);
                // The result is handed to the handler instead of being processed here, so storing,
                // broadcasting and pushing run in order on the handler's thread.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOCATION, LOC_STATUS_LOCATING, 0, result));
            }
            else {
                Log.i(TAG,"location changed error, errCode: %d, errInfo: %s, locationDetail: %s",
                        location.getErrorCode(), location.getErrorInfo(), location.getLocationDetail());
                // A failed fix has no coordinates. It takes the current time and status 12, so the
                // filter sees the change to the failed state.
                result.setErrInfo(location.getLocationDetail());
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                result.setTime(sdf.format(new Date()));
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_LOCATION, LOC_STATUS_LOCATE_FAIL, 0, result));
            }

            // Re-arms after every fix, failed or not. The delay is two seconds shorter than the
            // interval, e.g. a 30-second interval gives 28000 ms.
            synchronized (mLock) {
                Alarm.resetAlarm(mContext);
                Alarm.start(mAlarmId, (mLocTimeInfo.seconds - 2) * 1000, mContext);
                Log.i(TAG, "start alarm id %d", mAlarmId);
                if (mAlarmId == Long.MAX_VALUE)
                    mAlarmId = 1;
                else
                    mAlarmId++;
            }
        }
    };

    private final StubHandler mHandler;
    /**
     * Holds the stub weakly so queued messages do not keep it alive. Messages that arrive after
     * the stub has been collected are dropped.
     */
    private static class StubHandler extends Handler {

        private final WeakReference<BGLocationServiceStub> mStub;

        private StubHandler(BGLocationServiceStub stub){
            mStub = new WeakReference<BGLocationServiceStub>(stub);
        }

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            BGLocationServiceStub stub = mStub.get();
            if (stub != null) {
                try {
                    if (msg.what == MESSAGE_LOCATION) {
                        int curStatus;
                        curStatus = msg.arg1;
                        // Status is pushed only when it changes, as four big-endian bytes, e.g. 12
                        // becomes 00 00 00 0C.
                        if (stub.mLocStatus != msg.arg1) {
                            stub.mLocStatus = curStatus;
                            byte[] data = new byte[4];
                            data[0] = (byte) ((curStatus & 0xff000000) >> 24);
                            data[1] = (byte) ((curStatus & 0x00ff0000) >> 16);
                            data[2] = (byte) ((curStatus & 0x0000ff00) >> 8);
                            data[3] = (byte) (curStatus & 0x000000ff);
                            stub.handlePushMessage(BaseConstants.PUSHLOCSTATUS_CMDID, data);
                        }
                        LocationResult result = (LocationResult) msg.obj;
                        long id = -1;
                        // Failed fixes are always stored. A successful fix is stored only when
                        // there is no previous fix, the imei differs, or its time is strictly
                        // later, so a repeat with the same time is skipped.
                        if (result != null &&
                                ((result.getErrCode() != 0) || (stub.mLocResult == null || !stub.mLocResult.getImei().equals(result.getImei()) || ((stub.mLocResult).getTime().compareTo(result.getTime()) < 0)))) {
                            if (stub.mSQLitePlugin != null) {
                                // insertCoord returns -1 when the row is not written, and in that
                                // case the fix goes no further.
                                id = stub.mSQLitePlugin.insertCoord(result);
                                if (id != -1) {
                                    result.setId(id);
                                    if (result.getErrCode() == 0) {
                                        // Only successful fixes replace the last result and are
                                        // broadcast; failed fixes are only recorded in the
                                        // database.
                                        stub.mLocResult = result;
                                        Bundle bundle = new Bundle();
                                        bundle.putLong("id", result.getId());
                                        bundle.putString("time", result.getTime());
                                        bundle.putString("imei", result.getImei());
                                        bundle.putDouble("latitude", result.getLatitude());
                                        bundle.putDouble("longitude", result.getLongitude());
                                        bundle.putDouble("altitude", result.getAltitude());
                                        bundle.putDouble("speed", result.getSpeed());
                                        bundle.putDouble("heading", result.getHeading());
                                        bundle.putDouble("accuracy", result.getAccuracy());
                                        bundle.putInt("satelliteNumber", result.getSatelliteNumber());
                                        bundle.putInt("source", result.getSource());
                                        bundle.putInt("battery", result.getBattery());
                                        bundle.putInt("signal", result.getSignalStrength());
                                        Intent intent = new Intent(BaseConstants.LOCATIONACTION);
                                        // setPackage limits the broadcast to this app's own
                                        // receivers.
                                        intent.setPackage(stub.mContext.getPackageName());
                                        intent.putExtra("location", bundle);
                                        stub.mContext.sendBroadcast(intent);

                                        // An address already stored for the same coordinates is
                                        // reused and written to the new row. Otherwise the fix is
                                        // queued for reverse geocoding.
                                        LocationAddress address = stub.mSQLitePlugin.queryAddress(result.getLatitude(), result.getLongitude());
                                        if (address != null) {
                                            result.setAddress(address);
                                            address.setId(result.getId());
                                            stub.mSQLitePlugin.updateCoordAddress(address);
                                        }
                                        else {
                                            stub.mHandler.sendMessage(stub.mHandler.obtainMessage(MESSAGE_GEOCODE, 0, 0, bundle));
                                        }

                                        // Pushed after any cached address has been attached, so
                                        // the JSON includes it in that case.
                                        stub.handlePushMessage(BaseConstants.PUSHCOORD_CMDID, (JSON.toJSONString(result)).getBytes("utf-8"));
                                    }
                                }
                            }
                        }
                    }
                    else if (msg.what == MESSAGE_GEOCODE) {
                        // With a bundle, the fix is enqueued. A null bundle comes from a delayed
                        // retry and resends the request for the queue head.
                        Bundle bundle = (Bundle) msg.obj;
                        if (bundle != null) {
                            // A row id that is already queued is ignored, so the same fix is never
                            // requested twice.
                            for (int i = 0; i < stub.mGeoList.size(); i++) {
                                if (bundle.getLong("id") == stub.mGeoList.get(i).getLong("id")) {
                                    return;
                                }
                            }

                            // The check allows an insert when the size is 10, so the queue can
                            // reach 11 entries. Fixes beyond that are not queued here.
                            if (stub.mGeoList.size() <= 10) {
                                // With an empty queue the request starts at once and the bundle
                                // becomes the in-flight head. Otherwise it waits at index 1 behind
                                // the head.
                                if (stub.mGeoList.size() == 0) {
                                    GeocodeSearch geoSearch = new GeocodeSearch(stub.mContext);
                                    geoSearch.setOnGeocodeSearchListener(stub.mGeoListener);
                                    CustomRegeocodeQuery query = new CustomRegeocodeQuery(
                                            new LatLonPoint(bundle.getDouble("latitude"), bundle.getDouble("longitude")),
                                            1000, GeocodeSearch.GPS, bundle.getLong("id"));
                                    geoSearch.getFromLocationAsyn(query);
                                    stub.mGeoList.add(0, bundle);
                                }
                                else {
                                    stub.mGeoList.add(1, bundle);
                                }
                            }
                        }
                        else if (stub.mGeoList.size() > 0) {
                            // Resends the head, which is the request that was in flight or the
                            // next one after a removal.
                            Bundle inFlight = stub.mGeoList.get(0);
                            GeocodeSearch geoSearch = new GeocodeSearch(stub.mContext);
                            geoSearch.setOnGeocodeSearchListener(stub.mGeoListener);
                            CustomRegeocodeQuery query = new CustomRegeocodeQuery(
                                    new LatLonPoint(inFlight.getDouble("latitude"), inFlight.getDouble("longitude")), 1000, GeocodeSearch.GPS, inFlight.getLong("id"));
                            geoSearch.getFromLocationAsyn(query);
                        }
                    }
                    else if (msg.what == MESSAGE_GEOCODE_RESULT) {
                        Log.i(TAG,"geocode resultid: %d, list size: %d", msg.arg1, stub.mGeoList.size());
                        if (msg.arg1 == AMapException.CODE_AMAP_SUCCESS)
                        {
                            LocationAddress address = (LocationAddress) msg.obj;
                            if (address != null) {
                                if (stub.mSQLitePlugin != null) {
                                    stub.mSQLitePlugin.updateCoordAddress(address);
                                }

                                // Also attaches the address to the last fix, so a filter that
                                // registers later receives it in the replay.
                                if (stub.mLocResult != null && stub.mLocResult.getId() == address.getId()) {
                                    stub.mLocResult.setAddress(address);
                                }
                                stub.handlePushMessage(BaseConstants.PUSHADDRESS_CMDID, (JSON.toJSONString(address)).getBytes("utf-8"));
                                boolean bRemove = false;
                                // Removes the queue entry whose id matches the result. If none
                                // matches, nothing further is scheduled.
                                for (int i = 0; i < stub.mGeoList.size(); i++)
                                {
                                    if (stub.mGeoList.get(i).getLong("id") == address.getId())
                                    {
                                        stub.mGeoList.remove(i);
                                        bRemove = true;
                                        break;
                                    }
                                }
                                // After one second the null message sends the new head, which is
                                // the newest waiting fix. When the queue is empty, another row is
                                // taken from the database.
                                if (bRemove && stub.mGeoList.size() > 0)
                                    stub.mHandler.sendEmptyMessageDelayed(MESSAGE_GEOCODE, 1000);
                                else if (bRemove) {
                                    Bundle bundle = stub.mSQLitePlugin.queryUngeoCoord();
                                    if (bundle != null) {
                                        stub.mHandler.sendMessageDelayed(stub.mHandler.obtainMessage(MESSAGE_GEOCODE, 0, 0, bundle), 1000);
                                    }
                                }
                            }
                        }
                        else {
                            // On a failed search the queue is kept and the head is retried after
                            // 60 seconds.
                            stub.mHandler.sendEmptyMessageDelayed(MESSAGE_GEOCODE, 1000 * 60);
                        }
                    }
                    else if (msg.what == MESSAGE_STOP) {
                        ((BGLocationService)stub.mContext).stopSelf();
                    }
                }
                catch (Exception e) {
                    // Any exception is logged and the message is dropped; the handler keeps
                    // running.
                    Log.i(TAG,"location service handleMessage error: %s", e);
                }
            }
        }
    }

    /**
     * Built once and reused. The interval uses mLocTimeInfo.seconds at the first call, so later
     * setLocationTimeInfo calls do not change it. The option asks for high accuracy with GPS
     * first, no cache, no address and no mock locations.
     */
    private AMapLocationClientOption getDefaultLocationClientOption() {
        if (mOption == null) {
            mOption = new AMapLocationClientOption();
            mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mOption.setInterval(mLocTimeInfo.seconds * 1000);
            mOption.setMockEnable(false);
            mOption.setNeedAddress(false);
            mOption.setWifiScan(true);
            mOption.setLocationCacheEnable(false);
            mOption.setGpsFirst(true);
        }
        return mOption;
    }

    /// SQLite
    private SQLitePlugin mSQLitePlugin = null;

    /// broadcast
    private class RecvMessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                if (intent.getAction().equals(BaseConstants.STOPACTION)) {
                    // Stopping is routed through the handler, which casts mContext to
                    // BGLocationService and calls stopSelf.
                    mHandler.sendEmptyMessage(MESSAGE_STOP);
                }
                else if (intent.getAction().equals(BaseConstants.JOBACTION)) {
                    // Works like onAlarm: it re-arms the alarm, then restarts location if the
                    // client exists.
                    synchronized (mLock) {
                        Alarm.resetAlarm(mContext);
                        Alarm.start(mAlarmId, (mLocTimeInfo.seconds - 2) * 1000, mContext);
                        Log.i(TAG, "start alarm id %d", mAlarmId);
                        if (mAlarmId == Long.MAX_VALUE)
                            mAlarmId = 1;
                        else
                            mAlarmId++;

                        if (mClient != null) {
                            mClient.setLocationOption(getDefaultLocationClientOption());
                            mClient.startLocation();
                        }
                    }
                }
            }
        }
    }

    private BroadcastReceiver mReceiver = null;

    /// geocode
    private GeocodeSearch.OnGeocodeSearchListener mGeoListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int resultID) {

            // Street name and number are empty when there is no street number. The section is the
            // first POI title, or the neighborhood when there are no POIs.
            if (resultID == AMapException.CODE_AMAP_SUCCESS) {
                CustomRegeocodeQuery query = (CustomRegeocodeQuery)regeocodeResult.getRegeocodeQuery();
                RegeocodeAddress shortAddress = regeocodeResult.getRegeocodeAddress();
                String province = shortAddress.getProvince();
                String city = shortAddress.getCity();
                String district = shortAddress.getDistrict();
                String roadName = (shortAddress.getStreetNumber() != null) ? shortAddress.getStreetNumber().getStreet() : "";
                String roadNumber = (shortAddress.getStreetNumber() != null) ? shortAddress.getStreetNumber().getNumber() : "";
                List<PoiItem> poiList = shortAddress.getPois();
                String section = poiList.size() > 0 ? poiList.get(0).getTitle() : shortAddress.getNeighborhood();
                // A result whose fields are all empty gets no country. It still ends the request and
                // is stored, so the queue moves on and the row is not requested again.
                boolean bValid = !(province.isEmpty()   && city.isEmpty()    && district.isEmpty() &&
                        roadName.isEmpty()   &&
                        roadNumber.isEmpty() &&
                        section.isEmpty());
                LocationAddress address = new LocationAddress();
                // The row id from the custom query ties the address to the stored fix it belongs
                // to.
                address.setId(query.getRowId());
                address.setCountry(bValid ? "中国" : "");
                address.setProvince(province);
                address.setCity(city);
                address.setDistrict(district);
                address.setStreetName(roadName);
                address.setStreetNumber(roadNumber);
                address.setSematic(section);

                // The address is handed to the handler so that the queue and database are only
                // touched on its thread.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GEOCODE_RESULT, resultID, 0, address));
            }
            else
            {
                // A failed search sends no address; the handler reads the code in arg1 and
                // schedules a retry.
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GEOCODE_RESULT, resultID, 0, null));
            }
        }

        // Forward geocoding is never requested, so this callback does nothing.
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int resultID) {

        }
    };

    /**
     * The handler is bound to the looper of the thread that constructs the stub, and all queued
     * work runs there.
     */
    public BGLocationServiceStub(Context ctx){
        mHandler = new StubHandler(this);
        mContext = ctx;
    }

    /**
     * Replaces any earlier filter, then replays the current status and the last fix so the new
     * client gets the state at once.
     */
    @Override
    public void registerLocMessageFilter(IBGLocationMessageFilter filter) throws RemoteException {
        mFilter = filter;
        /// status
        if (mLocStatus != -1) {
            byte[] data = new byte[4];
            data[0] = (byte) ((mLocStatus & 0xff000000) >> 24);
            data[1] = (byte) ((mLocStatus & 0x00ff0000) >> 16);
            data[2] = (byte) ((mLocStatus & 0x0000ff00) >> 8);
            data[3] = (byte) (mLocStatus & 0x000000ff);
            handlePushMessage(BaseConstants.PUSHLOCSTATUS_CMDID, data);
        }

        /// location
        if (mLocResult != null) {
            try {
                handlePushMessage(BaseConstants.PUSHCOORD_CMDID, (JSON.toJSONString(mLocResult)).getBytes("utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void unregisterLocMessageFilter() throws RemoteException {
        mFilter = null;
    }

    /**
     * Does nothing while a client exists. Otherwise it creates and starts the client, makes this
     * stub the alarm listener and arms the first alarm.
     */
    public void startClient() throws RemoteException {
        synchronized (mLock)
        {
            if (mClient == null) {
                mClient = new AMapLocationClient(mContext);
                mClient.setLocationOption(getDefaultLocationClientOption());
                mClient.setLocationListener(mLocationListener);
                mClient.startLocation();

                Alarm.resetAlarm(mContext);
                Alarm.setAlarmListener(this);
                Alarm.start(mAlarmId, (mLocTimeInfo.seconds - 2) * 1000, mContext);
                Log.i(TAG, "start alarm id %d", mAlarmId);
                if (mAlarmId == Long.MAX_VALUE)
                    mAlarmId = 1;
                else
                    mAlarmId++;
            }
        }
    }

    /**
     * The alarm listener is cleared first, so no onAlarm restarts location during teardown. A
     * second call finds mClient null and only resets the alarm.
     */
    public void stopClient() throws RemoteException {
        synchronized (mLock)
        {
            Alarm.setAlarmListener(null);
            Alarm.resetAlarm(mContext);
            if (mClient != null) {
                mClient.unRegisterLocationListener(mLocationListener);
                if (mClient.isStarted())
                    mClient.stopLocation();
                mClient.onDestroy();
                mClient = null;
            }
        }
    }

    /**
     * Only stores the values. seconds sets the alarm delay the next time it is armed, and imei is
     * stamped on later fixes.
     */
    @Override
    public void setLocationTimeInfo(String imei, byte week, String beginTime, String endTime, int seconds) throws RemoteException {
        mLocTimeInfo.imei = imei;
        mLocTimeInfo.week = week;
        mLocTimeInfo.beginTime = beginTime;
        mLocTimeInfo.endTime = endTime;
        mLocTimeInfo.seconds = seconds;
    }

    /**
     * The fired id is only logged. A new alarm is armed before location restarts, so the cycle
     * continues even without a fix.
     */
    @Override
    public void onAlarm(long id) {
        synchronized (mLock) {
            Log.i(TAG, "location service onAlarm id %d", id);
            Alarm.resetAlarm(mContext);
            Alarm.start(mAlarmId, (mLocTimeInfo.seconds - 2) * 1000, mContext);
            Log.i(TAG, "start alarm id %d", mAlarmId);
            if (mAlarmId == Long.MAX_VALUE)
                mAlarmId = 1;
            else
                mAlarmId++;

            if (mClient != null) {
                mClient.setLocationOption(getDefaultLocationClientOption());
                mClient.startLocation();
            }
        }
    }

    public void clearHandler()
    {
        // Drops every pending message, including queued geocode retries and any pending stop.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing without a filter. Failures in the remote call are logged and not thrown, so a
     * client that has gone away does not break the handler.
     */
    public void handlePushMessage(int id, byte[] data)
    {
        if (mFilter != null)
        {
           try {
               mFilter.onRecv(id, data);
           }
           catch (Exception e) {
               Log.i(TAG, "location service onPush error: %s", e);
           }
        }
    }

    /**
     * Affects only fixes that arrive later; stored results keep the value they had.
     */
    public void setBattery(int battery)
    {
        mBattery = battery;
    }

    public void setSignalStrength(int strength)
    {
        mSignalStrength = strength;
    }

    /**
     * Both calls do nothing if already done. On Android 13 and later the receiver is not exported;
     * on older versions senders need the package-scoped permission. Opening the database also
     * queues one stored row for geocoding.
     */
    public void registerReceiver()
    {
        if (mReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BaseConstants.STOPACTION);
            intentFilter.addAction(BaseConstants.JOBACTION);
            mReceiver = new RecvMessageReceiver();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                mContext.registerReceiver(mReceiver, intentFilter, mContext.getPackageName() + ".permission.INTERNAL", null);
            }
        }

        if (mSQLitePlugin == null) {
            mSQLitePlugin = new SQLitePlugin(mContext, "my.db", null);
            Bundle bundle = mSQLitePlugin.queryUngeoCoord();
            if (bundle != null) {
                mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GEOCODE, 0, 0, bundle));
            }
        }
    }

    /**
     * After this, mSQLitePlugin is null and the handler stores no further fixes.
     */
    public void unregisterReceiver()
    {
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        if (mSQLitePlugin != null) {
            mSQLitePlugin.close();
            mSQLitePlugin = null;
        }
    }

}
