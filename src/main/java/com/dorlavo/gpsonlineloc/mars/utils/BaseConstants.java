/*
 * Holds command IDs, notification IDs and action strings as interface constants, so other code can
 * refer to them through BaseConstants. No two integer values here are equal, so any of them can be
 * told apart from another in a comparison or a switch.
 */
package com.dorlavo.gpsonlineloc.mars.utils;

public interface BaseConstants {

	int PUSHFLOW_CMDID = 10001;
	int COMMON_RESP_CMDID = 127;
	int HANDLE_MESSAGE_CMDID = 11;
	int MESSAGE_CMDID = 138;
	int SINGLE_LOGIN_CMDID = 137;
	int SINGLE_LOGIN_RESP_CMDID = 124;
	int NAMED_POSITION_CMDID = 3;
	// 新状态栏通知Id
	int NOTIFY_ID_FOREGROUND = 100001;
	// 被踢下线通知Id
	int NOTIFY_ID_SINGLE_LOGIN = 100000;

	/**
	 * The action strings share the package prefix and differ only in their last segment, so any
	 * code that compares them must match the whole string.
	 */
	String LOCATIONACTION = "com.dorlavo.gpsonlineloc.LocationPush";
	String JOBACTION = "com.dorlavo.gpsonlineloc.JobPush";
	int MISSING_POSITION_CMDID = 4;

	int NORMAL_POSITION_CMDID = 2;

	int READ_MESSAGE_CMDID = 10;

	int SEND_MESSAGE_CMDID = 9;

	String STOPACTION = "com.dorlavo.gpsonlineloc.StopPush";
	
	int SYNC_CMDID = 8;

	int EDIT_INFO_CMDID = 12;
	
	int CHECK_VERSION_CMDID = 14;
	
	int EDIT_BIND_CMDID = 13;
	
	// 长连接建立成功次数
	public static final int PUSHCONNCOUNT_CMDID = 10003;
	// 长连接建立耗时
	public static final int PUSHCONNTIME_CMDID = 10004;
	/**
	 * Interface fields are implicitly public, static and final, so the explicit modifiers on these
	 * lines change nothing.
	 */
	public static final int PUSHSYNC_CMDID = 10005;
	// 长连接建立结果
	public static final int PUSHSDTRESULT_CMDID = 10006;
	public final static int PUSHTASK_CMDID = 10007;
	// 长连接的状态
	public final static int PUSHCONNSTATUS_CMDID = 10002;
}
