/*
 * Bridges the app's remote task API and the Mars networking library, and turns raw push bytes into
 * notifications and status buffers. Calls to send register a task wrapper in a static map keyed by
 * task id before the task starts. The encode, decode and end callbacks look the wrapper up there.
 * Link-status and traffic callbacks, which arrive on other threads, are posted to a Handler so the
 * connection state fields change on the Handler's thread. Each state change is re-encoded into a
 * small byte buffer and passed to the current push filter. registerReceiver must run before
 * location broadcasts are handled and before any database work, since it creates both the receiver
 * and the SQLite helper.
 */
package com.dorlavo.gpsonlineloc.mars.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.NotificationCompat;

import com.dorlavo.gpsonlineloc.R;
import com.dorlavo.gpsonlineloc.SQLitePlugin;
import com.dorlavo.gpsonlineloc.StringUtils;
import com.dorlavo.gpsonlineloc.mars.NotificationReceiver;
import com.dorlavo.gpsonlineloc.mars.remote.IMarsPushMessageFilter;
import com.dorlavo.gpsonlineloc.mars.remote.IMarsService;
import com.dorlavo.gpsonlineloc.mars.remote.IMarsTaskWrapper;
import com.dorlavo.gpsonlineloc.mars.remote.PositionTaskWrapperStub;
import com.dorlavo.gpsonlineloc.mars.remote.SingleLoginTaskWrapperStub;
import com.dorlavo.gpsonlineloc.mars.utils.BaseConstants;
import com.tencent.mars.BaseEvent;
import com.tencent.mars.app.AppLogic;
import com.tencent.mars.sdt.SdtLogic;
import com.tencent.mars.stn.StnLogic;
import com.tencent.mars.xlog.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 这里是 一个桩的实现，主要管理了收发包，包括 TaskWrapper 的序列化传输。
 */
public class MarsServiceStub extends IMarsService.Stub implements StnLogic.ICallBack, SdtLogic.ICallBack, AppLogic.ICallBack {
    private final static String TAG = MarsServiceStub.class.getSimpleName();
    /**
     * Reported to Mars through getDeviceType() and written into the long-link identify packet as
     * the device name.
     */
    private final static String DEVICE_NAME = Build.MANUFACTURER + "-" + Build.MODEL;
    private final static String DEVICE_TYPE = Build.VERSION.RELEASE;
    
    /**
     * Static and concurrent: Mars callbacks on its own threads read and remove entries while
     * send() adds them. It is shared by every instance of this class.
     */
    private static Map<Integer, IMarsTaskWrapper> TASK_ID_TO_WRAPPER = new ConcurrentHashMap<Integer, IMarsTaskWrapper>();
    private Context mContext;
    private final MarsServiceProfile mProfile;
    /**
     * isLogined is set only by reportConnectInfo; uin and userName only by setAccountInfo.
     */
    private AppLogic.AccountInfo mAccountInfo = new AppLogic.AccountInfo();
    /**
     * Stays null until setUdid is called; while it is null or empty, no identify packet is built.
     */
    private String mUdid = null;
    private boolean mLocalNotifySound = true;
    private boolean mLocalNotifyVbration = true;
    private AppLogic.DeviceInfo mInfo = new AppLogic.DeviceInfo(DEVICE_NAME, DEVICE_TYPE);
    /**
     * Target of every handlePushMessage and handleTaskEnd call. The constructor and
     * unregisterPushMessageFilter point it at mUnbindFilter.
     */
    private IMarsPushMessageFilter mFilter = null;
    /**
     * Default filter used while no client filter is registered. It handles the single-login
     * command and the message command itself; every other command id is logged and onRecv returns
     * false.
     */
    private IMarsPushMessageFilter mUnbindFilter = new IMarsPushMessageFilter.Stub() {
		@Override
		public boolean onRecv(int cmd, int taskID, byte[] buf) throws RemoteException {
			int size = 0;
			boolean ret = false;
			switch(cmd) {
			// Replies to the incoming push by sending a single-login response task. The push's
			// taskID travels in the extras, and the wrapper is recognised later in onTaskEnd by
			// its type.
			case BaseConstants.SINGLE_LOGIN_CMDID: {
				try {
					Log.i(TAG, "processing push message, cmdid = %d", cmd);
					Bundle extras = new Bundle();
					extras.putInt("taskId", taskID);
					IMarsTaskWrapper wrapper = new SingleLoginTaskWrapperStub(mContext, BaseConstants.SINGLE_LOGIN_RESP_CMDID, 2, "", "", 1, true, true, extras);
					int id = MarsServiceStub.this.send(wrapper, wrapper.getProperties());
					wrapper.getProperties().putInt("task_id", id);
				} catch(Exception e) {
					e.printStackTrace();
				}
				ret = true;
				break;
			}
			// The buffer is read sequentially by the running offset size. Strings are a 2-byte
			// big-endian length followed by that many UTF-8 bytes, and single-byte fields are read
			// as unsigned values 0 to 255.
			case BaseConstants.MESSAGE_CMDID: {
				Log.i(TAG, "processing push message, cmdid = %d", cmd);
				try {
						    // Length prefix: bytes 0x01, 0x02 give (1 << 8) | 2 = 258. A zero
						    // length leaves the string null but the offset still advances by 2.
						    int len = ((buf[0] & 0xff) << 8) | (buf[1] & 0xff);
						    size += 2;
						    String msgId = null;
						    if (len > 0)
						    	msgId = new String(buf, size, len, "utf-8");
						    size += len;
							// A buffer shorter than the layout expects throws an index exception
							// here or at a later read. The catch below logs it, and ret is still
							// set to true.
							int msgType = (buf[size] & 0xff);
							size += 1;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
						    String senderId = null;
						    if (len > 0)
						    	senderId = new String(buf, size, len, "utf-8");
						    size += len;
							int senderType = (buf[size] & 0xff);
							size += 1;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
							String senderName = null;
							if (len > 0)
								senderName = new String(buf, size, len, "utf-8");
							size += len;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
							String senderPortrait = null;
							if (len > 0)
								senderPortrait = new String(buf, size, len, "utf-8");
							size += len;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
							String thirdId = null;
							if (len > 0)
								thirdId = new String(buf, size, len, "utf-8");
							size += len;
							int thirdType = (buf[size] & 0xff);
							size += 1;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
							String thirdName = null;
							if (len > 0)
								thirdName = new String(buf, size, len, "utf-8");
							size += len;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
							String thirdPortrait = null;
							if (len > 0)
								thirdPortrait = new String(buf, size, len, "utf-8");
							size += len;
							len = ((buf[size] & 0xff) << 8) | (buf[size + 1] & 0xff);
							size += 2;
							String content = null;
							if (len > 0)
								content = new String(buf, size, len, "utf-8");
							size += len;
							int result = (buf[size] & 0xff);
							size += 1;
							// Both timestamps are fixed 23-byte UTF-8 fields with no length
							// prefix.
							String createTime = new String(buf, size, 23, "utf-8");
							size += 23;
							String resultTime = new String(buf, size, 23, "utf-8");
							size += 23;
							int badge = (buf[size] & 0xff);
							// This break leaves the switch from inside the try, so ret is never
							// set and onRecv returns false for a message with no content.
							if (content == null) {
								break;
							}
							// ask the user to confirm a binding request from another account
							String showString = String.format("%s:请求绑定您的定位账号", thirdName);
							// Tapping the notification fires a broadcast to NotificationReceiver.
							// FLAG_UPDATE_CURRENT reuses request code 0, so every notification
							// posted from this class shares one PendingIntent.
							Intent intent = new Intent(mContext, NotificationReceiver.class);
							PendingIntent callIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
							NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
							builder.setContentTitle(thirdName)
							.setContentText(showString)
							.setTicker(showString)
							.setWhen(System.currentTimeMillis())
							.setPriority(NotificationCompat.PRIORITY_DEFAULT)
							.setOngoing(false);
							// Sound and vibration follow the flags set by setLocalNotifySetting
							// and are read at the moment the notification is built.
							int defaults = 0;
							if (mLocalNotifySound) {
								defaults |= Notification.DEFAULT_SOUND;
							}
							if (mLocalNotifyVbration) {
								defaults |= Notification.DEFAULT_VIBRATE;
							}
							builder.setDefaults(defaults)
							.setSmallIcon(R.mipmap.ic_notification)
							.setContentIntent(callIntent);
							NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
							// The id is the current time in milliseconds truncated to int. Two
							// notifications posted in the same millisecond would share an id and
							// the second would replace the first.
							int id = (int) System.currentTimeMillis();
							nm.notify(id, builder.build());
				} catch (Exception e) {
					Log.e(TAG, "%s", e.toString());
				}
				ret = true;
			} break;
			// Traffic, status, connect-time and sync buffers from the handler also reach this
			// default case while no client filter is registered, so they are only logged.
			default:
				Log.i(TAG, "no push message listener set for cmdid = %d, just ignored", cmd);
				break;
			}
			return ret;
		}
		@Override
		public boolean onTaskEnd(IMarsTaskWrapper wrapper) throws RemoteException {
			return false;
		}
	};
    private int mClientVersion = 1;
    private int mConnectCount = 0;
    /**
     * -1 means no link status has been reported yet; registerPushMessageFilter replays state only
     * once this has changed.
     */
    private int mLonglinkstatus = -1;
    /**
     * Running byte totals; they are reset to zero whenever the link status changes to anything
     * other than 4.
     */
    private long mRecvFlow = 0;
    private long mSendFlow = 0;
    /**
     * Time of the latest change to status 4 as GMT "yyyy-MM-dd HH:mm:ss", or null while the status
     * is anything else.
     */
    private String mConnectTime = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * Created by registerReceiver and closed by unregisterReceiver; every use checks for null
     * first.
     */
    private SQLitePlugin mSQLitePlugin = null;
    /**
     * The what codes of the messages posted to mHandler by the Mars callbacks.
     */
    private final static int MESSAGE_TRAFFICDATA = 1;
    private final static int MESSAGE_CONNECTSTATUS = 2;
    private final static int MESSAGE_REQUESTSYNC = 3;
    private final static int MESSAGE_PUSH = 4;
    private final static int MESSAGE_TASKEND = 5;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * stub.
     */
    private final Handler mHandler = new StubHandler(this);
    
    /**
     * Holds the stub only weakly so queued messages do not keep it reachable. Once it has been
     * collected, messages are dropped.
     */
    private static class StubHandler extends Handler {
    	private final WeakReference<MarsServiceStub> mStub; 
    	private StubHandler(MarsServiceStub stub) { 
    		mStub = new WeakReference<MarsServiceStub>(stub); 
    	}

    	@Override
	    public void handleMessage(Message msg) {
	    	super.handleMessage(msg);
	    	// All fields touched below belong to the stub and are only changed here on the
	    	// handler's thread. The exception is mAccountInfo.isLogined, which is set in
	    	// reportConnectInfo.
	    	final MarsServiceStub stub = mStub.get();
	    	if (stub == null)
	    		return;
	    	try {
	    		switch (msg.what) {
	    		// arg1 carries received bytes and arg2 sent bytes, as trafficData posts them. Only
	    		// the low 32 bits of each total are packed, big-endian: receive in bytes 0 to 3,
	    		// send in bytes 4 to 7. A total of 300 becomes 0, 0, 1, 44.
	    		case MESSAGE_TRAFFICDATA: {
	    			stub.mRecvFlow += msg.arg1;
	    			stub.mSendFlow += msg.arg2;
	    			byte[] buf = new byte[8];
	    			buf[0] = (byte) ((stub.mRecvFlow & 0xFF000000) >> 24);
	    			buf[1] = (byte) ((stub.mRecvFlow & 0x00FF0000) >> 16);
	    			buf[2] = (byte) ((stub.mRecvFlow & 0x0000FF00) >> 8);
	    			buf[3] = (byte) ((stub.mRecvFlow & 0x000000FF));
	    			buf[4] = (byte) ((stub.mSendFlow & 0xFF000000) >> 24);
	    			buf[5] = (byte) ((stub.mSendFlow & 0x00FF0000) >> 16);
	    			buf[6] = (byte) ((stub.mSendFlow & 0x0000FF00) >> 8);
	    			buf[7] = (byte) ((stub.mSendFlow & 0x000000FF));
	    			stub.handlePushMessage(BaseConstants.PUSHFLOW_CMDID, 0, buf);
	    		} break;
	    		case MESSAGE_CONNECTSTATUS: {
	    			// A repeated status is ignored, so buffers go out only on a change. Example:
	    			// reports of 3, 3, 4 produce two status pushes.
	    			if (stub.mLonglinkstatus != msg.arg2) {
	    				stub.mLonglinkstatus = msg.arg2;
	    				byte[] buf = new byte[4];
	    				buf[0] = (byte) ((stub.mLonglinkstatus & 0xFF000000) >> 24);
	    				buf[1] = (byte) ((stub.mLonglinkstatus & 0x00FF0000) >> 16);
	    				buf[2] = (byte) ((stub.mLonglinkstatus & 0x0000FF00) >> 8);
	    				buf[3] = (byte) ((stub.mLonglinkstatus & 0x000000FF));
	    				stub.handlePushMessage(BaseConstants.PUSHCONNSTATUS_CMDID, 0, buf);
	    					
	    				// Status 4 is also the value that reportConnectInfo treats as logged in.
	    				if (stub.mLonglinkstatus == 4) {
	    					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        				// Only the string is stored. The six bytes below are cut from fixed
	        				// offsets of the "yyyy-MM-dd HH:mm:ss" pattern: the two-digit year
	        				// from offsets 2 to 3, then month, day, hour, minute and second.
	        				dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
	        				Date curDate = new Date(System.currentTimeMillis());
	        				stub.mConnectTime = dateFormat.format(curDate);
	        				int year = Integer.parseInt(stub.mConnectTime.substring(2,4));
	        				int month = Integer.parseInt(stub.mConnectTime.substring(5,7));
	        				int day = Integer.parseInt(stub.mConnectTime.substring(8,10));
	        				int hour = Integer.parseInt(stub.mConnectTime.substring(11,13)); 
	        				int minute = Integer.parseInt(stub.mConnectTime.substring(14,16)); 
	        				int second = Integer.parseInt(stub.mConnectTime.substring(17,19));
	        				buf = new byte[6];
	        				buf[0] = (byte) (year & 0xFF);
	        				buf[1] = (byte) (month & 0xFF);
	        				buf[2] = (byte) (day & 0xFF);
	        				buf[3] = (byte) (hour & 0xFF);
	        				buf[4] = (byte) (minute & 0xFF);
	        				buf[5] = (byte) (second & 0xFF);
	        				stub.handlePushMessage(BaseConstants.PUSHCONNTIME_CMDID, 0, buf);
	        				if (stub.mSQLitePlugin != null) {
			    				// On each change to status 4, one unsent stored coordinate is
			    				// resent. onTaskEnd then chains the next one while each resend
			    				// succeeds.
			    				Bundle bundle = stub.mSQLitePlugin.queryUnsendCoord();
			    				if (bundle != null) {
			    					IMarsTaskWrapper wrapper = new PositionTaskWrapperStub(stub.mContext, BaseConstants.MISSING_POSITION_CMDID, 2, "", "", 4, true, false, bundle);
			    					wrapper.getProperties().putBoolean("missing", true);
			    					int taskId = stub.send(wrapper, wrapper.getProperties());
			    					wrapper.getProperties().putInt("task_id", taskId);
			    				}
			    			}
	    				} else {
	    					// Every other status clears the session counters. A single zero byte
	    					// signals "no connect time", and zeroed traffic totals are pushed.
	    					stub.mRecvFlow = 0;
	    					stub.mSendFlow = 0;
	    					stub.mConnectTime = null;
	    					buf = new byte[1];
	        				stub.handlePushMessage(BaseConstants.PUSHCONNTIME_CMDID, 0, buf);
	    					buf = new byte[8];
	    					buf[0] = (byte) ((stub.mRecvFlow & 0xFF000000) >> 24);
	    					buf[1] = (byte) ((stub.mRecvFlow & 0x00FF0000) >> 16);
	    					buf[2] = (byte) ((stub.mRecvFlow & 0x0000FF00) >> 8);
	    					buf[3] = (byte) ((stub.mRecvFlow & 0x000000FF));
	    					buf[4] = (byte) ((stub.mSendFlow & 0xFF000000) >> 24);
	    					buf[5] = (byte) ((stub.mSendFlow & 0x00FF0000) >> 16);
	    					buf[6] = (byte) ((stub.mSendFlow & 0x0000FF00) >> 8);
	    					buf[7] = (byte) ((stub.mSendFlow & 0x000000FF));
	    					stub.handlePushMessage(BaseConstants.PUSHFLOW_CMDID, 0, buf);
	    					
	    					// Only a change to status 3 bumps the connection counter, which is
	    					// never reset by the code shown.
	    					if (stub.mLonglinkstatus == 3) {
	    						stub.mConnectCount += 1;
	    						buf = new byte[4];
	    						buf[0] = (byte) ((stub.mConnectCount & 0xFF000000) >> 24);
	    						buf[1] = (byte) ((stub.mConnectCount & 0x00FF0000) >> 16);
	    						buf[2] = (byte) ((stub.mConnectCount & 0x0000FF00) >> 8);
	    						buf[3] = (byte) ((stub.mConnectCount & 0x000000FF));
	    						stub.handlePushMessage(BaseConstants.PUSHCONNCOUNT_CMDID, 0, buf);
	    					}
	    				}
	    			}
	    		} break;
	    		// Sync requests carry no data; the filter receives a single zero byte.
	    		case MESSAGE_REQUESTSYNC: {
	    			byte[] buf = new byte[1];
	    			stub.handlePushMessage(BaseConstants.PUSHSYNC_CMDID, 0, buf);
	    		} break;
	    		// Forwards a push from onPush unchanged: arg1 is the command id, arg2 the task id
	    		// and obj the payload.
	    		case MESSAGE_PUSH: {
	    			stub.handlePushMessage(msg.arg1, msg.arg2, (byte[]) msg.obj);	
	    		} break;
	    		// Task ends for wrappers that are neither single-login nor position tasks arrive
	    		// here from onTaskEnd.
	    		case MESSAGE_TASKEND: {
	    			IMarsTaskWrapper wrapper = (IMarsTaskWrapper) msg.obj;
	    			if (wrapper != null) {
						stub.handleTaskEnd(wrapper);
	    			}
	    		} break;
	    		}
			} catch (Exception e) {
	    		// A ClassCastException from a wrong msg.obj or a parse error from the connect time
	    		// is only logged, so the handler keeps running.
	    		Log.i(TAG, "location service handleMessage error: %s", e);
	    	}
	    }
	}
    
    public MarsServiceStub(Context context, MarsServiceProfile profile) {
        mContext = context;
        mProfile = profile;
        // Starts with the built-in filter so pushes are handled before any client registers.
        mFilter = mUnbindFilter;
    }

    
    @Override
    public int send(final IMarsTaskWrapper taskWrapper, final Bundle taskProperties) throws RemoteException {
        // The taskID that is recorded and returned is the one this Task object carries after
        // construction.
        StnLogic.Task task = new StnLogic.Task(1, 0, "", null);
        String host = taskProperties.getString("host");
        String cgiPath = taskProperties.getString("cgi_path");
        task.shortLinkHostList = new ArrayList<String>();
        task.shortLinkHostList.add(host);
        task.cgi = cgiPath;
        final int channel = taskProperties.getInt("channel");
        task.channelSelect = channel;
        // Only channel 1 gets the 20000 server-process cost; other channels keep the Task's
        // default.
        if (channel == 1) {
        	task.serverProcessCost = 20000;
        }
        task.priority = taskProperties.getInt("priority");
        task.needAuthed = taskProperties.getBoolean("need_authed");
        task.sendOnly = taskProperties.getBoolean("send_only");
        task.networkStatusSensitive = taskProperties.getBoolean("network_status_sensitive");
        // -1 is the fallback, so a cmd_id of -1 cannot be set through the bundle.
        int cmdId = taskProperties.getInt("cmd_id", -1);
        if (cmdId != -1) {
        	task.cmdID = cmdId;
        }
        // Writes into the wrapper's own properties, which may be a different Bundle from
        // taskProperties. Callers then store the returned id again under the same key.
        taskWrapper.getProperties().putInt("task_id", task.taskID);
        // Must happen before startTask, because Mars may call req2Buf for this id as soon as the
        // task starts.
        TASK_ID_TO_WRAPPER.put(task.taskID, taskWrapper);
        Log.i(TAG, "now start task with id %d", task.taskID);
        StnLogic.startTask(task);
        return task.taskID;
    }

    @Override
    public void cancel(int taskID) throws RemoteException {
        Log.d(TAG, "cancel wrapper with taskID=%d using stn stop", taskID);
        StnLogic.stopTask(taskID);
        // Removing after stopTask means a late onTaskEnd for this id finds no wrapper and only
        // logs a warning.
        TASK_ID_TO_WRAPPER.remove(taskID);
    }
    
    @Override
    public void registerPushMessageFilter(IMarsPushMessageFilter filter) throws RemoteException {
        mFilter = filter;
        // Runs on the caller's thread, not the handler's, so it reads fields the handler may be
        // updating at the same time.
        if (mLonglinkstatus != -1) {
        	byte[] buf = new byte[4];
            buf[0] = (byte) ((mLonglinkstatus & 0xFF000000) >> 24);
            buf[1] = (byte) ((mLonglinkstatus & 0x00FF0000) >> 16);
            buf[2] = (byte) ((mLonglinkstatus & 0x0000FF00) >> 8);
            buf[3] = (byte) ((mLonglinkstatus & 0x000000FF));
            handlePushMessage(BaseConstants.PUSHCONNSTATUS_CMDID, 0, buf);
            if (mConnectTime != null) {
            	int year = Integer.parseInt(mConnectTime.substring(2,4));
				int month = Integer.parseInt(mConnectTime.substring(5,7));
				int day = Integer.parseInt(mConnectTime.substring(8,10));
				int hour = Integer.parseInt(mConnectTime.substring(11,13)); 
				int minute = Integer.parseInt(mConnectTime.substring(14,16)); 
				int second = Integer.parseInt(mConnectTime.substring(17,19));
            	buf = new byte[6];
            	buf[0] = (byte) (year & 0xFF);
            	buf[1] = (byte) (month & 0xFF);
            	buf[2] = (byte) (day & 0xFF);
            	buf[3] = (byte) (hour & 0xFF);
            	buf[4] = (byte) (minute & 0xFF);
            	buf[5] = (byte) (second & 0xFF);
            	handlePushMessage(BaseConstants.PUSHCONNTIME_CMDID, 0, buf);
            } else {
            	// A single zero byte means no connect time, matching the handler's reset branch.
            	buf = new byte[1];
            	handlePushMessage(BaseConstants.PUSHCONNTIME_CMDID, 0, buf);
            }
            buf = new byte[4];
            buf[0] = (byte) ((mConnectCount & 0xFF000000) >> 24);
        	buf[1] = (byte) ((mConnectCount & 0x00FF0000) >> 16);
        	buf[2] = (byte) ((mConnectCount & 0x0000FF00) >> 8);
        	buf[3] = (byte) ((mConnectCount & 0x000000FF));
        	handlePushMessage(BaseConstants.PUSHCONNCOUNT_CMDID, 0, buf);
        	buf = new byte[8];
        	buf[0] = (byte) ((mRecvFlow & 0xFF000000) >> 24);
        	buf[1] = (byte) ((mRecvFlow & 0x00FF0000) >> 16);
        	buf[2] = (byte) ((mRecvFlow & 0x0000FF00) >> 8);
        	buf[3] = (byte) ((mRecvFlow & 0x000000FF));
        	buf[4] = (byte) ((mSendFlow & 0xFF000000) >> 24);
        	buf[5] = (byte) ((mSendFlow & 0x00FF0000) >> 16);
        	buf[6] = (byte) ((mSendFlow & 0x0000FF00) >> 8);
        	buf[7] = (byte) ((mSendFlow & 0x000000FF));
        	handlePushMessage(BaseConstants.PUSHFLOW_CMDID, 0, buf);
        }
    }

    @Override
    public void unregisterPushMessageFilter() throws RemoteException {
        mFilter = mUnbindFilter;
    }
    
    @Override
    public void setForeground(final int isForeground) throws RemoteException {
        BaseEvent.onForeground(isForeground == 1);
        makesureLongLinkConnected();
    }

    @Override
    public void makesureLongLinkConnected() throws RemoteException {
        StnLogic.makesureLongLinkConnected();
    }
    
    
    @Override
    public boolean makesureAuthed() {
        if (!this.mAccountInfo.isLogined) {
            StnLogic.makesureLongLinkConnected();
        }
        return this.mAccountInfo.isLogined;
    }

    @Override
    public String[] onNewDns(String host) {
        return null;
    }
    
    @Override
    public void onPush(int cmdId, int taskId, byte[] buf) {
    	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_PUSH, cmdId, taskId, buf));
    }
    
    @Override
    public void trafficData(int send, int recv) {
        // The argument order is swapped on purpose: arg1 carries recv and arg2 carries send, which
        // is what the handler expects.
        mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_TRAFFICDATA, recv, send, null));
    }
    
    @Override
    public void reportConnectInfo(int status, int longlinkstatus) {
    	// Set here on the Mars thread before the status message is queued, so isLogoned and
    	// makesureAuthed see the new login state at once.
    	this.mAccountInfo.isLogined = (longlinkstatus == 4);
    	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECTSTATUS, status, longlinkstatus, null));
    }

    @Override
    public int getLongLinkIdentifyCheckBuffer(ByteArrayOutputStream identifyReqBuf,
                                              ByteArrayOutputStream hashCodeBuffer,
                                              int[] reqRespCmdID) {
        String autoAuthKey = getAccountInfo().userName;
        String devicelId = getUdid();
        int ret;
        // Without both a user name and a udid, no packet is written and ECHECK_NEXT is returned.
        if (autoAuthKey == null || autoAuthKey.isEmpty() || devicelId == null || devicelId.isEmpty()) {
            ret = StnLogic.ECHECK_NEXT;
        } else {
            final String deviceType = mInfo.devicetype;
            final String deviceName = mInfo.devicename;
            // userName is taken as a hex string and converted to its bytes.
            byte[] authKey = StringUtils.hexStringToBytes(autoAuthKey);
            byte[] deviceTypeByteArray = deviceType.getBytes();
            byte[] deviceNameByteArray = deviceName.getBytes();
            byte[] devicelIdByteArray = devicelId.getBytes();
            final int authKeyLength = authKey.length;
            final int deviceTypeLength = deviceTypeByteArray.length;
            final int deviceNameLength = deviceNameByteArray.length;
            final int devicelIdLength = devicelIdByteArray.length;
            // the key occupies a fixed 8-byte slot at the start of the packet
            byte[] data = new byte[deviceTypeLength + 12 + 2 + devicelIdLength + 1 + deviceNameLength];
            // Layout after the key slot: bytes 1, 0, 1 and the device-type length, then the device
            // type, two bytes 0 and 1, the udid, one byte for the name length, then the name.
            // Example: type length 1, udid 15, name 10 gives 1+12+2+15+1+10 = 41 bytes, with the
            // type at offset 12, the udid at 15, the name length at 30 and the name at 31.
            System.arraycopy(authKey, 0, data, 0, authKeyLength);

            int pos = 8;
            data[pos + 0] = 1;
            data[pos + 1] = 0;
            data[pos + 2] = 1;
            // Each length is stored in one byte, so values above 255 keep only their low 8 bits.
            data[pos + 3] = (byte) (0xFF & deviceTypeLength);
            pos += 4;
            System.arraycopy(deviceTypeByteArray, 0, data, pos, deviceTypeLength);
            pos += deviceTypeLength;
            data[pos + 0] = 0;
            data[pos + 1] = 1;
            pos += 2;
            System.arraycopy(devicelIdByteArray, 0, data, pos, devicelIdLength);
            pos += devicelIdLength;
            data[pos + 0] = (byte) (0xFF & deviceNameLength);
            pos += 1;
            System.arraycopy(deviceNameByteArray, 0, data, pos, deviceNameLength);

            try {
                identifyReqBuf.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The command id recorded for the identify request.
            reqRespCmdID[0] = 1;
            Log.i(TAG, "发送登录包");
            // ECHECK_NOW is returned even when the write above failed, since that IOException is
            // only printed.
            ret = StnLogic.ECHECK_NOW;
        }
        return ret;
    }

    @Override
    public boolean onLongLinkIdentifyResp(byte[] buffer, byte[] hashCodeBuffer) {
        return true;
    }

    @Override
    public void requestDoSync() {
    	mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REQUESTSYNC, 0, 0, null));
    }

    @Override
    public String[] requestNetCheckShortLinkHosts() {
        return new String[0];
    }
    
    @Override
    public boolean isLogoned() {
        return mAccountInfo.isLogined;
    }
    
    @Override
    public int onTaskEnd(int taskID, Object userContext, int errType, int errCode) {
        // Removing the entry means any later callback for this id finds no wrapper.
        IMarsTaskWrapper wrapper = TASK_ID_TO_WRAPPER.remove(taskID);
        if (wrapper == null) {
            Log.w(TAG, "stn task onTaskEnd callback may fail, null wrapper, taskID=%d", taskID);
        } else {
            try {
            	wrapper.onTaskEnd(errType, errCode);
            	// A single-login task ending, with or without an error, logs this user out. It
            	// posts a fixed notification id so it replaces its own earlier one, marks
            	// "kickoff" in the cache, broadcasts STOPACTION, and stops the service.
            	if (wrapper instanceof SingleLoginTaskWrapperStub) {
            		String showString = "您的账号在别处登录，被迫下线";
	            	Intent intent = new Intent(mContext, NotificationReceiver.class);
	            	PendingIntent callIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	            	NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
	            	builder.setContentTitle("提示")
	            	.setContentText(showString)
	            	.setTicker(showString)
	            	.setWhen(System.currentTimeMillis())
	            	.setPriority(NotificationCompat.PRIORITY_MAX)
	            	.setOngoing(false);
	            	// Unlike push notifications, this one always includes the default lights and
	            	// uses maximum priority.
	            	int defaults = Notification.DEFAULT_LIGHTS;
	            	if (mLocalNotifySound) {
	            		defaults |= Notification.DEFAULT_SOUND;
	            	}
	            	if (mLocalNotifyVbration) {
	            		defaults |= Notification.DEFAULT_VIBRATE;
	            	}
	            	builder.setDefaults(defaults)
	            	.setSmallIcon(R.mipmap.ic_notification)
	            	.setContentIntent(callIntent);
	
	            	NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	            	nm.notify(BaseConstants.NOTIFY_ID_SINGLE_LOGIN, builder.build());
	            	if (mSQLitePlugin != null) {
	             	   mSQLitePlugin.updateCache("kickoff", "1");
	             	}
	            	Intent pushIntent = new Intent(BaseConstants.STOPACTION);
			        mContext.sendBroadcast(pushIntent);
			        // The cast requires mContext to be the MarsService itself; any other Context
			        // throws here and the catch below only prints it.
			        Log.i(TAG, "mars service stopSelf");
			        ((MarsService) mContext).stopSelf();
            	} else if (wrapper instanceof PositionTaskWrapperStub) {
            		// The user_context bundle must hold the row id of the stored coordinate. A
            		// missing bundle throws and is printed by the catch.
            		Bundle bundle = wrapper.getProperties().getBundle("user_context");
					long id = bundle.getLong("id");
					// Only a task with errType 0 and errCode 0 marks its row as sent.
					if (mSQLitePlugin != null && errCode == 0 && errType == 0) {
						if (mSQLitePlugin.updateCoordStatus(id)) {
							// A successful resend of a backlog coordinate fetches the next unsent
							// one and sends it. The backlog drains one task at a time until the
							// query returns null or a send fails.
							if (wrapper.getProperties().getBoolean("missing")) {
								bundle = mSQLitePlugin.queryUnsendCoord();
								if (bundle != null) {
									IMarsTaskWrapper missingWrapper = new PositionTaskWrapperStub(mContext, BaseConstants.MISSING_POSITION_CMDID, 2, "", "", 4, true, false, bundle);
									missingWrapper.getProperties().putBoolean("missing", true);
									int taskId = MarsServiceStub.this.send(missingWrapper, missingWrapper.getProperties());
									missingWrapper.getProperties().putInt("task_id", taskId);
								}
							}
						}
					}
				} else {
					// Other wrapper types reach the filter's onTaskEnd later, on the handler's
					// thread.
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_TASKEND, 0, 0, wrapper));
				}
            } catch (Exception e) {
				e.printStackTrace();
			}
        }
        // 0 is returned in every case.
        return 0;
    }

    @Override
    public boolean req2Buf(int taskID, Object userContext, ByteArrayOutputStream reqBuffer, int[] errCode, int channelSelect) {
        boolean res = false;
        IMarsTaskWrapper wrapper = TASK_ID_TO_WRAPPER.get(taskID);
        if (wrapper == null) {
            Log.e(TAG, "invalid req2Buf for task, taskID=%d", taskID);
        } else {
            try {
                byte[] data = wrapper.req2buf();
                reqBuffer.write(data);
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "task wrapper req2buf failed for short, check your encode process");
            }
        }
        return res;
    }
    
    @Override
    public int buf2Resp(int taskID, Object userContext, byte[] respBuffer, int[] errCode, int channelSelect) {
        int res;
        IMarsTaskWrapper wrapper = TASK_ID_TO_WRAPPER.get(taskID);
        if (wrapper == null) {
            Log.e(TAG, "buf2Resp: wrapper not found for stn task, taskID=%d", taskID);
            res = StnLogic.RESP_FAIL_HANDLE_TASK_END;
        } else {
            try {
                res = wrapper.buf2resp(respBuffer);
            } catch (Exception e) {
                // Any exception from the wrapper is treated as a lost client: the wrapper is
                // dropped and the task is ended.
                Log.e(TAG, "remote wrapper disconnected, clean this context, taskID=%d", taskID);
                TASK_ID_TO_WRAPPER.remove(taskID);
                res = StnLogic.RESP_FAIL_HANDLE_TASK_END;
            }
        }
        return res;
    }

    @Override
    public void reportTaskProfile(String taskString) {
    }

    @Override
    public void reportSignalDetectResults(String detectResults) {
    	
    }

    @Override
    public String getAppFilePath() {
    	String sdcardDir = null;
    	if (mContext != null) {
    		try{
	    		File file = mContext.getFilesDir();
	    		if (!file.exists()) {
	    			file.createNewFile();
	    		}
	    		sdcardDir = file.toString();
	    	} catch (Exception e) {
	    		Log.e(TAG, "", e);
	    	}
    	}
        return sdcardDir;
    }

    @Override
    public AppLogic.AccountInfo getAccountInfo() {
        return this.mAccountInfo;
    }

    @Override
    public String getUdid() {
        return this.mUdid;
    }

    @Override
    public int getClientVersion() {
        return mClientVersion;
    }

    @Override
    public AppLogic.DeviceInfo getDeviceType() {
        return mInfo;
    }
    
    /**
     * Drops every queued status, traffic and push message so none runs after the service is torn
     * down.
     */
    public void clearHandler() {
    	mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Filter failures, such as a dead remote client, are logged and swallowed so the handler keeps
     * running.
     */
    private void handlePushMessage(int cmdId, int taskId, byte[] buf) {
    	try {
            if (mFilter != null)
            	mFilter.onRecv(cmdId, taskId, buf);
    	} catch (Exception e) {
    		Log.i(TAG, "mars service handlePushMessage error: %s", e);
    	}
    }
    
    private void handleTaskEnd(IMarsTaskWrapper wrapper) {
    	if (mFilter != null) {
	    	try{
				mFilter.onTaskEnd(wrapper);
	    	} catch (Exception e) {
	    		Log.i(TAG, "mars service handleTaskEnd error: %s", e);
	    	}
    	}
    }
    
    /**
     * Only uin and userName change; isLogined is left to reportConnectInfo.
     */
    public void setAccountInfo(long uin, String userName) throws RemoteException {
        Log.i(TAG, "setAccountInfo userName=%s", userName);
        this.mAccountInfo.uin = uin;
        this.mAccountInfo.userName = userName;
    }
    
    public void setUdid(String udid) throws RemoteException {
        this.mUdid = udid;
    }
    
    /**
     * Read each time a notification is built, so a change affects the next notification only.
     */
    public void setLocalNotifySetting(boolean sound, boolean vbration) throws RemoteException {
        this.mLocalNotifySound = sound;
        this.mLocalNotifyVbration = vbration;
    }
    
    /**
     * Safe to call repeatedly: the receiver and the database helper are each created only when
     * absent.
     */
    public void registerReceiver() {
    	if (mReceiver == null) {
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(BaseConstants.LOCATIONACTION);
	        filter.addAction(BaseConstants.JOBACTION);
	        mReceiver = new RecvMessageReceiver();
	        mContext.registerReceiver(mReceiver, filter);
    	}
    	if (mSQLitePlugin == null) {
        	// Opens the local database "my.db", which holds coordinates not yet sent and the cache
        	// written in onTaskEnd.
        	mSQLitePlugin = new SQLitePlugin(mContext, "my.db", null);
        }
    }
    
    public void unregisterReceiver() {
    	if (mReceiver != null) {
	    	mContext.unregisterReceiver(mReceiver);
	    	mReceiver = null;
    	}
    	if (mSQLitePlugin != null) {
  		   mSQLitePlugin.close();
  		   // Reset to null so a later registerReceiver opens a fresh helper.
  		   mSQLitePlugin = null;
  		}
    }
    
    /**
     * Runs on the main thread for each matching broadcast and reads mLonglinkstatus without going
     * through the handler.
     */
    private class RecvMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction().equals(BaseConstants.LOCATIONACTION)) {
					try {
						// Location is sent only while the status is 4. Any status other than 3 or
						// 4 triggers a connect request; under status 3 the broadcast is simply
						// dropped.
						if (mLonglinkstatus != 4) {
							if (mLonglinkstatus != 3) {
								MarsServiceStub.this.makesureLongLinkConnected();
							}
						} else {
							Bundle bundle = intent.getBundleExtra("location");
							if (bundle != null) {
								// A null userName throws here; the exception is caught, printed
								// and logged.
								if (!getAccountInfo().userName.isEmpty()) {
									int cgiId;
									// userName is "0" + imei, as startMars builds it.
									if (bundle.getString("imei").equals(getAccountInfo().userName.substring(1))) {
										cgiId = BaseConstants.NORMAL_POSITION_CMDID;
									} else {
										cgiId = BaseConstants.MISSING_POSITION_CMDID;
									}
									// The same position wrapper is used for both command ids. The
									// "missing" flag is false, so its success does not start the
									// backlog chain in onTaskEnd.
									IMarsTaskWrapper wrapper = new PositionTaskWrapperStub(mContext, cgiId, 2, "", "", 3, true, false, bundle);
									wrapper.getProperties().putBoolean("missing", false);
									int id = MarsServiceStub.this.send(wrapper, wrapper.getProperties());
									wrapper.getProperties().putInt("task_id", id);
				                }
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
				        Log.e(TAG, "send location message error: %s", e);
					}
				} else if (intent.getAction().equals(BaseConstants.JOBACTION)) {
					try {
						MarsServiceStub.this.makesureLongLinkConnected();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
    }
}
