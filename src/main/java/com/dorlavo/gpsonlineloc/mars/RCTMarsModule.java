/*
 * React Native native module, exposed to JavaScript as "RCTMars", that bridges a Mars service
 * proxy. JS calls startMars to build account info from an IMEI, start the proxy, register this
 * object for a set of push command ids and begin receiving host lifecycle events; stopMars undoes
 * the listener and stops the proxy. Binary pushes reach process(cmdId, taskID, buffer), which
 * decodes them and re-emits them as device events, some also raising a local notification when the
 * app is not in front. Finished tasks reach process(wrapper) and are emitted as "endTask". The
 * constructor must run MarsServiceProxy.init before any getInstance call made by the other
 * methods.
 */
package com.dorlavo.gpsonlineloc.mars;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dorlavo.gpsonlineloc.R;
import com.dorlavo.gpsonlineloc.SystemUtils;
import com.dorlavo.gpsonlineloc.mars.remote.IMarsTaskWrapper;
import com.dorlavo.gpsonlineloc.mars.remote.MarsServiceProxy;
import com.dorlavo.gpsonlineloc.mars.remote.PushMessageHandler;
import com.dorlavo.gpsonlineloc.mars.remote.ServerVersion;
import com.dorlavo.gpsonlineloc.mars.remote.TaskWrapperStub;
import com.dorlavo.gpsonlineloc.mars.utils.BaseConstants;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.xlog.Log;

import java.util.Random;

public class RCTMarsModule extends ReactContextBaseJavaModule implements LifecycleEventListener, PushMessageHandler {
  private static final String TAG = RCTMarsModule.class.getSimpleName();
  private static final String REACT_CLASS = "RCTMars";

  public RCTMarsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    // The proxy is set up with the application context once per module instance, ahead of every
    // getInstance call in the lifecycle hooks and React methods.
    MarsServiceProxy.init(reactContext.getApplicationContext());
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  public void onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy();
    // Teardown stops with manual=false, unlike the JS-facing stopMars, and only then releases the
    // proxy, because stopMars itself still calls getInstance.
    stopMars(false);
    MarsServiceProxy.release();
  }

  @Override
  public void onHostResume() {
    // These foreground updates only arrive between startMars and stopMars, because the module adds
    // and removes itself as lifecycle listener there.
    MarsServiceProxy.getInstance().setForeground(true);
  }

  @Override
  public void onHostPause() {
    MarsServiceProxy.getInstance().setForeground(false);
  }

  @Override
  public void onHostDestroy() {}

  @Override
  public void process(int cmdId, int taskID, byte[] buffer) {
    ReactApplicationContext reactContext = getReactApplicationContext();

    try {
      switch (cmdId) {
        case BaseConstants.PUSHFLOW_CMDID: {
          // traffic counters: received bytes, then sent bytes
          long recv = (((long) (buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16) + ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff));
          // Four bytes big-endian, e.g. 00 00 01 00 gives 256. The sum is built in long, so a
          // first byte of 0x80 or more still gives a positive count.
          long send = (((long) (buffer[4] & 0xff) << 24) + ((buffer[5] & 0xff) << 16) + ((buffer[6] & 0xff) << 8) + (buffer[7] & 0xff));

          WritableMap trafficData = Arguments.createMap();
          // WritableMap has no long setter; a double holds any 32-bit unsigned count exactly, so
          // the values reach JS unchanged.
          trafficData.putDouble("send", send);
          trafficData.putDouble("recv", recv);

          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("trafficData", trafficData);

          break;
        }
        case BaseConstants.PUSHCONNSTATUS_CMDID: {
          // Unlike the traffic counters this sum is built in int, so a first byte of 0x80 or more
          // gives a negative status.
          int status = (((buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16) + ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff));
          // Maps raw status to the JS value: 3 becomes 2, 4 becomes 1, and every other value,
          // including negatives, becomes 0.
          if (status == 3) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("connectStatus", 2);
          } else if (status == 4) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("connectStatus", 1);
          } else {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("connectStatus", 0);
          }

          break;
        }
        case BaseConstants.PUSHCONNCOUNT_CMDID: {
          int count = (((buffer[0] & 0xff) << 24) + ((buffer[1] & 0xff) << 16) + ((buffer[2] & 0xff) << 8) + (buffer[3] & 0xff));
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("connectCount", count);

          break;
        }
        case BaseConstants.PUSHCONNTIME_CMDID: {
          // Only a six-byte buffer is decoded; each byte is read unsigned and the first is an
          // offset added to 2000. Any other length emits null instead of a time.
          if (buffer.length == 6) {
            int year = 2000 + (buffer[0] & 0xff);
            int month = (buffer[1] & 0xff);
            int dayOfMonth = (buffer[2] & 0xff);
            int hourOfDay = (buffer[3] & 0xff);
            int minute = (buffer[4] & 0xff);
            int second = (buffer[5] & 0xff);

            String time =
                String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, dayOfMonth, hourOfDay, minute, second);
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("connectTime", time);
          } else {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("connectTime", null);
          }

          break;
        }
        case BaseConstants.PUSHSYNC_CMDID: {
          // A bare signal: the push buffer is not read at all and the event carries null.
          reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("requestSync", null);
          break;
        }
        case BaseConstants.SINGLE_LOGIN_CMDID: {
          try {
            WritableMap msgData = Arguments.createMap();
            msgData.putInt("cmdId", cmdId);
            msgData.putInt("taskId", taskID);
            // The whole buffer is passed to JS as UTF-8 text without parsing.
            msgData.putString("pushData", new String(buffer, "utf-8"));

            Context appContext = reactContext.getApplicationContext();
            // The local notification is raised only while the app is not in the foreground; the
            // pushData event below is emitted in both cases.
            if (!SystemUtils.isForeground(appContext, appContext.getPackageName())) {
              // startMars registers the account name as "0" + imei, so dropping the first
              // character recovers the IMEI, which also names the SharedPreferences file startMars
              // reads.
              String imei = MarsServiceProxy.getInstance().getAccountInfo().userName.substring(1);
              SharedPreferences sp = appContext.getSharedPreferences(imei, Context.MODE_PRIVATE);
              // Both preferences default to true, so sound and vibration are on until the user
              // stores false.
              boolean localNotifySound = sp.getBoolean("localNotifySound", true);
              boolean localNotifyVbration = sp.getBoolean("localNotifyVibration", true);

              String body = "您的账号在别处登录，被迫下线";

              Intent intent = new Intent(appContext, NotificationReceiver.class);
              // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
              // PendingIntent, and a tap always goes to NotificationReceiver.
              PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

              NotificationCompat.Builder localNotification = new NotificationCompat.Builder(appContext);
              localNotification.setContentTitle("提示")
                  .setContentText(body)
                  .setTicker(body)
                  .setWhen(System.currentTimeMillis())
                  .setPriority(NotificationCompat.PRIORITY_MAX)
                  .setOngoing(false)
                  .setDefaults((localNotifyVbration ? Notification.DEFAULT_VIBRATE : 0) | (localNotifySound ? Notification.DEFAULT_SOUND : 0) | Notification.DEFAULT_LIGHTS)
                  .setSmallIcon(R.mipmap.ic_notification)
                  .setContentIntent(pendingIntent);

              NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
              // A fixed id means a repeated push of this kind replaces the earlier notification
              // instead of adding another.
              notificationManager.notify(BaseConstants.NOTIFY_ID_SINGLE_LOGIN, localNotification.build());
            }

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("pushData", msgData);
          } catch (Exception e) {
            Log.e(TAG, "%s", e);
          }
          break;
        }
        // Parses a packed record with the cursor off: each string is a two-byte big-endian length
        // followed by that many UTF-8 bytes (length 0 gives null), each type is one unsigned byte,
        // the two times are fixed 23-byte strings, and a single badge byte ends it. Any overrun
        // throws, the inner catch logs it, and no event is emitted.
        case BaseConstants.MESSAGE_CMDID: {
          try {
            WritableMap msgData = Arguments.createMap();
            msgData.putInt("cmdId", cmdId);
            msgData.putInt("taskId", taskID);

            int off = 0;

            // Example: bytes 00 05 give idLen 5, so the id is read from off 2 to 6 and off then
            // moves to 7.
            int idLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String id = (idLen > 0) ? new String(buffer, off, idLen, "utf-8") : null;
            off += idLen;

            int msgType = (buffer[off] & 0xff);
            off += 1;

            int senderLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String senderId = (senderLen > 0) ? new String(buffer, off, senderLen, "utf-8") : null;
            off += senderLen;
            //senderType
            int senderType = (buffer[off] & 0xff);
            off += 1;

            //sendername
            int senderNameLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String senderName = (senderNameLen > 0) ? new String(buffer, off, senderNameLen, "utf-8") : null;
            off += senderNameLen;

            //senderportrait
            int senderPortraitLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String senderPortrait = (senderPortraitLen > 0) ? new String(buffer, off, senderPortraitLen, "utf-8") : null;
            off += senderPortraitLen;

            //thirdpartyid
            int thridPartyLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String thridPartyId = (thridPartyLen > 0) ? new String(buffer, off, thridPartyLen, "utf-8") : null;
            off += thridPartyLen;
            //thridpartytype
            int thridPartyType = (buffer[off] & 0xff);
            off += 1;

            //thridpartyname
            int thridPartyNameLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String thridPartyName = (thridPartyNameLen > 0) ? new String(buffer, off, thridPartyNameLen, "utf-8") : null;
            off += thridPartyNameLen;

            //thridPartyportrait
            int thridPartyportraitLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String thridPartyportrait = (thridPartyportraitLen > 0) ? new String(buffer, off, thridPartyportraitLen, "utf-8") : null;
            off += thridPartyportraitLen;

            int msgLen = ((buffer[off] & 0xff) << 8) | (buffer[off + 1] & 0xff);
            off += 2;
            String msg = (msgLen > 0) ? new String(buffer, off, msgLen, "utf-8") : null;
            off += msgLen;

            int result = (buffer[off] & 0xff);
            off += 1;

            // Both time fields have no length prefix; exactly 23 bytes each are taken.
            String createTime = new String(buffer, off, 23, "utf-8");
            off += 23;
            String resultTime = new String(buffer, off, 23, "utf-8");
            off += 23;

            // off is not advanced after the badge, so any bytes past it are ignored.
            int badge = (buffer[off] & 0xff);

            WritableMap pushData = Arguments.createMap();
            pushData.putString("id", id);
            pushData.putString("senderId", senderId);
            pushData.putInt("senderType", senderType);
            pushData.putString("senderName", senderName);
            pushData.putString("senderPortrait", senderPortrait);
            pushData.putString("thirdId", thridPartyId);
            pushData.putInt("thirdType", thridPartyType);
            pushData.putString("thirdName", thridPartyName);
            pushData.putString("thirdPortrait", thridPartyportrait);
            pushData.putInt("msgType", msgType);
            pushData.putString("msgContent", msg);
            pushData.putInt("result", result);
            pushData.putString("createTime", createTime);
            pushData.putString("resultTime", resultTime);
            pushData.putInt("badge", badge);

            Context appContext = reactContext.getApplicationContext();
            // A null message body skips both the notification and the pushData map, leaving an
            // event with only cmdId and taskId.
            if (msg != null) {
              if (!SystemUtils.isForeground(appContext, appContext.getPackageName())) {
                String imei = MarsServiceProxy.getInstance().getAccountInfo().userName.substring(1);
                SharedPreferences sp = appContext.getSharedPreferences(imei, Context.MODE_PRIVATE);
                boolean localNotifySound = sp.getBoolean("localNotifySound", true);
                boolean localNotifyVbration = sp.getBoolean("localNotifyVibration", true);

                String body = String.format("%s:请求绑定您的定位账号", thridPartyName);

                Intent intent = new Intent(appContext, NotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder localNotification = new NotificationCompat.Builder(appContext);
                localNotification.setContentTitle(thridPartyName)
                        .setContentText(body)
                        .setTicker(body)
                        .setWhen(System.currentTimeMillis())
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setOngoing(false)
                        .setDefaults((localNotifyVbration ? Notification.DEFAULT_VIBRATE : 0) | (localNotifySound ? Notification.DEFAULT_SOUND : 0))
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                // The millisecond clock cast to int keeps its low 32 bits, giving each
                // notification its own id so that they stack rather than replace each other.
                int notifyId = (int)System.currentTimeMillis();
                notificationManager.notify(notifyId, localNotification.build());
              }

              msgData.putMap("pushData", pushData);
            }

            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("pushData", msgData);
          } catch (Exception e) {
            Log.e(TAG, "%s", e);
          }
          break;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "handle pushMessage failed, %s", e);
    }
  }

  @Override
  public void process(IMarsTaskWrapper wrapper) {
    try {
      int cmdId = wrapper.getProperties().getInt("cmd_id");
      int channel = wrapper.getProperties().getInt("channel");
      Bundle userContext = wrapper.getProperties().getBundle("user_context");

      String responseText = null;
      byte[] buf = wrapper.getProperties().getByteArray("response");
      if (null != buf) {
        // Channel 1 responses are taken as UTF-8 text; on other channels only the version-check
        // command is decoded, and any other command leaves responseText null.
        if (channel == 1) {
          responseText = new String(buf, "utf-8");
        } else if (cmdId == BaseConstants.CHECK_VERSION_CMDID) {
          // server version reply: version, download url, version code
          ServerVersion serverVersion = new ServerVersion();
          // Layout: one length byte, the version text, a two-byte big-endian URL length, the URL,
          // then a four-byte code. Example: versionLen 3 puts the version at bytes 1–3, the URL
          // length at 4–5 and the URL from byte 6.
          int versionLen = (buf[0] & 0xff);
          serverVersion.setVersion(new String(buf, 1, versionLen, "utf-8"));
          int urlLen = (((buf[versionLen + 1] & 0xff) << 8) + (buf[versionLen + 2] & 0xff));
          serverVersion.setUrl(new String(buf, versionLen + 3, urlLen, "utf-8"));
          // Built in int, so a first code byte of 0x80 or more gives a negative code.
          int code = (((buf[versionLen + 3 + urlLen] & 0xff) << 24) +
              ((buf[versionLen + 4 + urlLen] & 0xff) << 16) +
              ((buf[versionLen + 5 + urlLen] & 0xff) << 8) +
              (buf[versionLen + 6 + urlLen] & 0xff));
          serverVersion.setCode(code);
          // The decoded version is sent as a fastjson JSON string, so JS always receives
          // responseText as a string.
          responseText = JSON.toJSONString(serverVersion);
        }
      }

      int errorType = wrapper.getProperties().getInt("err_type");
      int errorCode = wrapper.getProperties().getInt("err_code");

      WritableMap taskData = Arguments.createMap();
      taskData.putInt("cmdId", cmdId);
      taskData.putInt("channel", channel);
      // The task's user_context Bundle is converted back into a map for JS.
      taskData.putMap("userContext", Arguments.makeNativeMap(userContext));
      taskData.putString("responseText", responseText);
      taskData.putInt("errorType", errorType);
      taskData.putInt("errorCode", errorCode);

      getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("endTask", taskData);
    } catch (Exception e) {
      Log.e(TAG, "handle taskend failed, %s", e);
    }
  }

  @ReactMethod
  public void startMars(ReadableMap options) {
    ReactApplicationContext reactContext = getReactApplicationContext();

    String imei = options.getString("imei");
    // The per-account preferences file is named by the raw IMEI; the push handler reopens the same
    // file after stripping the account prefix.
    SharedPreferences sp = reactContext.getApplicationContext().getSharedPreferences(imei, Context.MODE_PRIVATE);
    boolean localNotifySound = sp.getBoolean("localNotifySound", true);
    boolean localNotifyVbration = sp.getBoolean("localNotifyVibration", true);

    // The seed is the current time in seconds, so calls within the same second produce the same
    // uuid.
    int uuid = new Random(System.currentTimeMillis() / 1000).nextInt();
    // The "0" prefix added here is what substring(1) in the push handler removes.
    AppLogic.AccountInfo accountInfo = new AppLogic.AccountInfo(uuid, "0" + imei, false);
    MarsServiceProxy.getInstance().startWork(accountInfo, options.getString("udid"), localNotifySound, localNotifyVbration);
    MarsServiceProxy.getInstance().setForeground(true);
    // Each listed command id, including the literal ids 137 and 138, is routed to this module's
    // process method.
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHSYNC_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHCONNSTATUS_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHCONNCOUNT_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHCONNTIME_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHFLOW_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHSDTRESULT_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(BaseConstants.PUSHTASK_CMDID, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(137, this);
    MarsServiceProxy.getInstance().setOnPushMessageListener(138, this);

    // Registration happens last, after the proxy has started, and is undone in stopMars.
    reactContext.addLifecycleEventListener(this);
  }

  @ReactMethod
  public void stopMars() {
    // Calls from JS always count as a manual stop.
    stopMars(true);
  }

  private void stopMars(boolean manual) {
    ReactApplicationContext reactContext = getReactApplicationContext();

    // The listener is removed before stopping, so no later resume or pause touches the foreground
    // flag.
    reactContext.removeLifecycleEventListener(this);
    MarsServiceProxy.getInstance().stopWork(manual);
  }

  @ReactMethod
  public void startTask(int cmdId, int channel, String uri, String host, int priority, boolean needAuthed, boolean sendOnly, ReadableMap userContext) {
    TaskWrapperStub task = new TaskWrapperStub(
        getReactApplicationContext().getApplicationContext(),
        cmdId, channel, uri, host, priority, needAuthed, sendOnly,
        Arguments.toBundle(userContext));
    MarsServiceProxy.getInstance().send(task);
  }
}
