/*
 * Builds the request payload for one network task from the settings given to its constructor, and
 * collects that task's raw response and error codes. The constructor stores host, path, channel,
 * command id, flags and a caller-supplied user-context Bundle in one properties Bundle.
 * getProperties exposes that Bundle, and req2buf later dispatches on its cmd_id to one private
 * builder that reads the user context. buf2resp and onTaskEnd then write the response bytes and
 * error codes back into the same Bundle. Builders emit either a URL-encoded form string (channel
 * 1) or a fixed binary layout with big-endian multi-byte fields.
 */
package com.dorlavo.gpsonlineloc.mars.remote;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.dorlavo.gpsonlineloc.StringUtils;
import com.dorlavo.gpsonlineloc.mars.utils.BaseConstants;
import com.tencent.mars.stn.StnLogic;
import com.tencent.mars.xlog.Log;

import java.net.URLEncoder;

public class TaskWrapperStub extends IMarsTaskWrapper.Stub {
    private final static String TAG = TaskWrapperStub.class.getSimpleName();

    protected Context mContext;
    /**
     * Single shared state of the task: the constructor's request settings, then "response",
     * "err_type" and "err_code" added by later callbacks. getProperties returns this same
     * instance.
     */
    private Bundle mProperties = new Bundle();

    /**
     * userContext may be null here; each builder that needs it checks and throws, which req2buf
     * turns into an empty payload.
     */
    public TaskWrapperStub(Context context, int cmdID, int channel, String uri, String host, int priority, boolean needAuthed, boolean sendOnly, Bundle userContext) {
        mContext = context;

        mProperties.putString("host", host);
        mProperties.putString("cgi_path", uri);
        mProperties.putInt("channel", channel);
        mProperties.putInt("cmd_id", cmdID);
        mProperties.putInt("priority", priority);
        mProperties.putBoolean("need_authed", needAuthed);
        mProperties.putBoolean("send_only", sendOnly);
        // Set to true for every task; no constructor argument controls it.
        mProperties.putBoolean("network_status_sensitive", true);
        mProperties.putBundle("user_context", userContext);
    }

    @Override
    public Bundle getProperties() throws RemoteException {
        // Returns the live Bundle, not a snapshot, so it reflects whatever buf2resp and onTaskEnd
        // have stored by the time of the call.
        return mProperties;
    }

    @Override
    public void onTaskEnd(int errType, int errCode) throws RemoteException {
        // Overwrites any earlier values, so after a second call only the last error pair remains.
        mProperties.putInt("err_type", errType);
        mProperties.putInt("err_code", errCode);
    }

    @Override
    public byte[] req2buf() throws RemoteException {

        try {
            // cmd_id is the value stored by the constructor; an id matching no case leaves the
            // switch and falls through to the empty array below.
            switch (mProperties.getInt("cmd_id")) {
                case BaseConstants.NORMAL_POSITION_CMDID:
                    return requestNormalPositionBuffer();
                case BaseConstants.MISSING_POSITION_CMDID:
                    return requestMissingPositionBuffer();
                case BaseConstants.SYNC_CMDID:
                    return requestSyncBuffer();
                case BaseConstants.READ_MESSAGE_CMDID:
                    return requestReadMessageBuffer();
                case BaseConstants.HANDLE_MESSAGE_CMDID:
                    return requestHandleMessageBuffer();
                case BaseConstants.EDIT_INFO_CMDID:
                    return requestEditInfoBuffer();
                case BaseConstants.EDIT_BIND_CMDID:
                    return requestEditBindBuffer();
                case BaseConstants.CHECK_VERSION_CMDID:
                    return requestCheckVersionBuffer();
                case BaseConstants.SINGLE_LOGIN_RESP_CMDID:
                case BaseConstants.COMMON_RESP_CMDID:
                    return requestResponseBuffer();
            }
        } catch (Exception e) {
            // Any builder failure ends here and is logged: a null user context, a missing or
            // non-numeric field (the Integer cast or unboxing throws), or a malformed time string.
            // The caller then gets the empty array.
            Log.e(TAG, "%s", e);
        }

        // Empty payload for both unknown command ids and failed builders; the caller cannot tell
        // the two apart from the return value.
        return new byte[0];
    }

    @Override
    public int buf2resp(byte[] buf) throws RemoteException {
        // Keeps the raw bytes unparsed under "response" for whoever reads getProperties; the
        // buffer's content has no effect on the return value.
        mProperties.putByteArray("response", buf);
        // The same StnLogic constant is returned for every buffer, including an empty one.
        return StnLogic.RESP_FAIL_HANDLE_NORMAL;
    }

    /**
     * Produces a fixed 44-byte record: a 6-byte timestamp, a flag/source byte, two 4-byte
     * coordinates, then satellites, heading, speed, altitude, accuracy, fixed marker bytes,
     * battery and signal.
     */
    private byte[] requestNormalPositionBuffer() throws Exception {
        Bundle userContext = mProperties.getBundle("user_context");

        if (null == userContext) {
            throw new Exception("user context is null");
        }

        String time = userContext.getString("time");
        // Numeric fields may arrive boxed as Double or Integer. Each is handled through the
        // instanceof branch; a Double is truncated toward zero, so 7.9 becomes 7.
        Object item = userContext.get("source");

        byte source = 0;

        if (item instanceof Double) {
            source = (byte)(((Double)item).intValue() & 0xFF);
        }
        else {
            // Any non-Double value is cast to Integer, so a Long, a String or a missing key throws
            // and is caught in req2buf.
            source = (byte)((Integer)item & 0xFF);
        }

        double latitude = userContext.getDouble("latitude");
        double longitude = userContext.getDouble("longitude");
        double altitude = userContext.getDouble("altitude");
        double speed = userContext.getDouble("speed");
        double heading = userContext.getDouble("heading");
        double accuracy = userContext.getDouble("accuracy");

        item = userContext.get("satelliteNumber");
        int satelliteNumber;
        if (item instanceof Double) {
            satelliteNumber = ((Double) item).intValue();
        }
        else {
            satelliteNumber = (Integer)item;
        }

        item = userContext.get("battery");
        int battery;
        if (item instanceof Double) {
            battery = ((Double) item).intValue();
        }
        else {
            battery = (Integer)item;
        }

        item = userContext.get("signal");
        int signal;
        if (item instanceof Double) {
            signal = ((Double) item).intValue();
        }
        else {
            signal = (Integer)item;
        }

        // The time string is parsed at fixed offsets 2, 5, 8, 11, 14 and 17, so it must follow the
        // dashed "yyyy-MM-dd HH:mm:ss" shape. Only the last two year digits are kept, and each
        // part becomes one byte.
        byte[] bytes = new byte[44];
        //YYMMDDhhmmss
        int year = Integer.parseInt(time.substring(2, 4));
        int month = Integer.parseInt(time.substring(5, 7));
        int day = Integer.parseInt(time.substring(8, 10));
        int hour = Integer.parseInt(time.substring(11, 13));
        int min = Integer.parseInt(time.substring(14, 16));
        int sec = Integer.parseInt(time.substring(17, 19));

        bytes[0] = (byte)(year & 0xFF);
        bytes[1] = (byte)(month & 0xFF);
        bytes[2] = (byte)(day & 0xFF);
        bytes[3] = (byte)(hour & 0xFF);
        bytes[4] = (byte)(min & 0xFF);
        bytes[5] = (byte)(sec & 0xFF);

        bytes[6] = 0;

        // The low bits of byte 6 hold source; the top two bits are then set as hemisphere flags,
        // 0x80 for west (negative longitude) and 0x40 for south (negative latitude).
        bytes[6] |= source;

        if (longitude < 0) {
            bytes[6] |= 0x80;
        }

        if (latitude < 0) {
            bytes[6] |= 0x40;
        }

        // Coordinates are stored unsigned in units of 1/30000 minute, with the sign carried by the
        // flag bits above. For example, latitude -22.5 gives 22.5*60*30000 = 40500000 =
        // 0x0269FB20, written big-endian as 02 69 FB 20. Even 180 degrees (324000000) fits in an
        // int.
        int temp = (int) Math.abs(latitude * 60 * 30000);
        // Masking and shifting pick each byte of the int in big-endian order; the final cast to
        // byte drops the higher bits left by the sign-extending shift.
        bytes[7] = (byte)((temp & 0xFF000000) >> 24);
        bytes[8] = (byte)((temp & 0x00FF0000) >> 16);
        bytes[9] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[10] = (byte)(temp & 0x000000FF);

        // Longitude uses the same unit and byte order as latitude, in bytes 11 to 14.
        temp = (int) Math.abs(longitude * 60 * 30000);
        bytes[11] = (byte)((temp & 0xFF000000) >> 24);
        bytes[12] = (byte)((temp & 0x00FF0000) >> 16);
        bytes[13] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[14] = (byte)(temp & 0x000000FF);

        // Fixed value written as is; it is not derived from the user context.
        bytes[15] = 0x0C;
        bytes[16] = (byte)(satelliteNumber & 0xFF);

        // Heading is truncated to an int and only its low 16 bits are sent, so 359.7 becomes 359 =
        // 0x0167, written as 01 67.
        temp = (int) heading;
        bytes[17] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[18] = (byte)(temp & 0x000000FF);

        // Unlike heading, altitude and accuracy, speed keeps all 32 bits of its truncated int
        // value.
        temp = (int) speed;
        bytes[19] = (byte)((temp & 0xFF000000) >> 24);
        bytes[20] = (byte)((temp & 0x00FF0000) >> 16);
        bytes[21] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[22] = (byte)(temp & 0x000000FF);

        // Altitude and accuracy keep only 16 bits; a negative altitude such as -5 becomes the
        // two's-complement pair FF FB.
        temp = (int) altitude;
        bytes[23] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[24] = (byte)(temp & 0x000000FF);

        temp = (int) accuracy;
        bytes[25] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[26] = (byte)(temp & 0x000000FF);

        bytes[27] = 0x09;

        // New Java arrays are already zero-filled, so these writes only spell out the layout of
        // the reserved span.
        bytes[28] = 0;
        bytes[29] = 0;
        bytes[30] = 0;
        bytes[31] = 0;
        bytes[32] = 0;
        bytes[33] = 0;
        bytes[34] = 0;
        bytes[35] = 0;

        bytes[36] = 0x01;

        bytes[37] = 0x07;
        bytes[38] = 0;
        bytes[39] = 0;
        bytes[40] = 0;
        bytes[41] = 0;
        // Battery and signal each keep only their low 8 bits, so a value of 300 would be sent as
        // 44 (300 & 0xFF).
        bytes[42] = (byte)(battery & 0xFF);
        bytes[43] = (byte)(signal & 0xFF);

        return bytes;
    }

    /**
     * Same record as the normal position buffer, shifted 8 bytes to the right behind an 8-byte
     * IMEI prefix, giving 44 + 8 = 52 bytes. Every offset below is the normal-layout offset plus
     * 8.
     */
    private byte[] requestMissingPositionBuffer() throws Exception {
        Bundle userContext = mProperties.getBundle("user_context");

        if (null == userContext) {
            throw new Exception("user context is null");
        }

        String time = userContext.getString("time");
        String imei = userContext.getString("imei");
        Object item = userContext.get("source");

        byte source = 0;

        if (item instanceof Double) {
            source = (byte)(((Double)item).intValue() & 0xFF);
        }
        else {
            source = (byte)((Integer)item & 0xFF);
        }

        double latitude = userContext.getDouble("latitude");
        double longitude = userContext.getDouble("longitude");
        double altitude = userContext.getDouble("altitude");
        double speed = userContext.getDouble("speed");
        double heading = userContext.getDouble("heading");
        double accuracy = userContext.getDouble("accuracy");

        item = userContext.get("satelliteNumber");
        int satelliteNumber;
        if (item instanceof Double) {
            satelliteNumber = ((Double) item).intValue();
        }
        else {
            satelliteNumber = (Integer)item;
        }

        item = userContext.get("battery");
        int battery;
        if (item instanceof Double) {
            battery = ((Double) item).intValue();
        }
        else {
            battery = (Integer)item;
        }

        item = userContext.get("signal");
        int signal;
        if (item instanceof Double) {
            signal = ((Double) item).intValue();
        }
        else {
            signal = (Integer)item;
        }

        //IMEI（补零后）字符串的长度应该为16
        while (imei.length() < 16) {
            imei = "0" + imei;
        }
        // Short values are left-padded with '0' characters. A longer string is not trimmed, and
        // the following layout assumes the converted buffer fills offsets 0 to 7 exactly.
        byte[] imeiBuffer = StringUtils.hexStringToBytes(imei);

        byte[] bytes = new byte[52];

        //IMEI长度8字节
        System.arraycopy(imeiBuffer, 0, bytes, 0, imeiBuffer.length);

        //YYMMDDhhmmss
        int year = Integer.parseInt(time.substring(2, 4));
        int month = Integer.parseInt(time.substring(5, 7));
        int day = Integer.parseInt(time.substring(8, 10));
        int hour = Integer.parseInt(time.substring(11, 13));
        int min = Integer.parseInt(time.substring(14, 16));
        int sec = Integer.parseInt(time.substring(17, 19));

        // Same fixed-offset time parsing and single-byte fields as the normal buffer, starting at
        // offset 8.
        bytes[8] = (byte)(year & 0xFF);
        bytes[9] = (byte)(month & 0xFF);
        bytes[10] = (byte)(day & 0xFF);
        bytes[11] = (byte)(hour & 0xFF);
        bytes[12] = (byte)(min & 0xFF);
        bytes[13] = (byte)(sec & 0xFF);

        bytes[14] = 0;

        bytes[14] |= source;

        if (longitude < 0) {
            bytes[14] |= 0x80;
        }

        if (latitude < 0) {
            bytes[14] |= 0x40;
        }

        //30000*60*纬度（度数），单位为1/30000分
        int temp = (int) Math.abs(latitude * 60 * 30000);
        bytes[15] = (byte)((temp & 0xFF000000) >> 24);
        bytes[16] = (byte)((temp & 0x00FF0000) >> 16);
        bytes[17] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[18] = (byte)(temp & 0x000000FF);

        //30000*60*经度（度数），单位为1/30000分
        temp = (int) Math.abs(longitude * 60 * 30000);
        bytes[19] = (byte)((temp & 0xFF000000) >> 24);
        bytes[20] = (byte)((temp & 0x00FF0000) >> 16);
        bytes[21] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[22] = (byte)(temp & 0x000000FF);

        // Fixed value at the normal buffer's offset 15, plus 8.
        bytes[23] = 0x0C;
        bytes[24] = (byte)(satelliteNumber & 0xFF);

        temp = (int) heading;
        bytes[25] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[26] = (byte)(temp & 0x000000FF);

        temp = (int) speed;
        bytes[27] = (byte)((temp & 0xFF000000) >> 24);
        bytes[28] = (byte)((temp & 0x00FF0000) >> 16);
        bytes[29] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[30] = (byte)(temp & 0x000000FF);

        temp = (int) altitude;
        bytes[31] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[32] = (byte)(temp & 0x000000FF);

        temp = (int) accuracy;
        bytes[33] = (byte)((temp & 0x0000FF00) >> 8);
        bytes[34] = (byte)(temp & 0x000000FF);

        bytes[35] = 0x09;

        bytes[36] = 0;
        bytes[37] = 0;
        bytes[38] = 0;
        bytes[39] = 0;
        bytes[40] = 0;
        bytes[41] = 0;
        bytes[42] = 0;
        bytes[43] = 0;

        bytes[44] = 0x01;

        bytes[45] = 0x07;
        bytes[46] = 0;
        bytes[47] = 0;
        bytes[48] = 0;
        bytes[49] = 0;
        bytes[50] = (byte)(battery & 0xFF);
        bytes[51] = (byte)(signal & 0xFF);

        return bytes;
    }

    /**
     * Builds a URL-encoded form body from udid, key and sender. It has no binary variant and does
     * not look at the channel.
     */
    private byte[] requestSyncBuffer() throws Exception {
        Bundle userContext = mProperties.getBundle("user_context");

        if (null == userContext) {
            throw new Exception("user context is null");
        }

        String udid = userContext.getString("udid");
        String key = userContext.getString("key");
        String sender = userContext.getString("sender");

        // Each value is URL-encoded before being joined, so '&' or '=' inside a value cannot split
        // the form fields.
        String data = String.format("udid=%s&key=%s&sender=%s",
                URLEncoder.encode(udid,  "utf-8"),
                URLEncoder.encode(key,  "utf-8"),
                URLEncoder.encode(sender, "utf-8"));

        return data.getBytes("utf-8");
    }

    /**
     * Channel 1 sends a form body. Any other channel sends a binary record: a 2-byte length, the
     * sender id bytes, and an 8-byte timestamp with milliseconds.
     */
    private byte[] requestReadMessageBuffer() throws Exception {
        Bundle userContext = mProperties.getBundle("user_context");

        if (null == userContext) {
            throw new Exception("user context is null");
        }

        String senderId = userContext.getString("senderId");
        String createTime = userContext.getString("createTime");

        byte[] data = null;

        // Only the value 1 selects the form body; every other channel value, including a missing
        // key read as 0, takes the binary branch.
        if (1 == mProperties.getInt("channel")) {
            //rpt
            String udid = userContext.getString("udid");
            String key = userContext.getString("key");

            String rpt = String.format("udid=%s&key=%s&senderId=%s&createTime=%s",
                    URLEncoder.encode(udid,  "utf-8"),
                    URLEncoder.encode(key,  "utf-8"),
                    URLEncoder.encode(senderId, "utf-8"),
                    URLEncoder.encode(createTime, "utf-8"));

            data = rpt.getBytes("utf-8");
        }
        else {
            //tcp
            byte[] senderIDBytes = senderId.getBytes("utf-8");

            // The length counts UTF-8 bytes, not characters. For example, senderId "abc" gives 00
            // 03, then 61 62 63, then 8 time bytes: 13 bytes in total.
            int length = senderIDBytes.length;

            data = new byte[2+length+8];
            //ID长度编码到前两个字节
            data[0] = (byte)((length & 0xFF00) >> 8);
            data[1] = (byte)(length & 0xFF);
            System.arraycopy(senderIDBytes, 0, data, 2, length);

            //YYMMDDhhmmss
            //"yyyy-MM-dd HH:mm:ss.SSS"
            //"01234567890123456789012"
            int year = Integer.parseInt(createTime.substring(2, 4));
            // Unlike the position builders, this parse also reads milliseconds at offsets 20 to
            // 22, so createTime needs the full ".SSS" suffix or substring throws.
            int month = Integer.parseInt(createTime.substring(5, 7));
            int day = Integer.parseInt(createTime.substring(8, 10));
            int hour = Integer.parseInt(createTime.substring(11, 13));
            int min = Integer.parseInt(createTime.substring(14, 16));
            int sec = Integer.parseInt(createTime.substring(17, 19));
            int msec = Integer.parseInt(createTime.substring(20, 23));

            data[2+length] = (byte)(year & 0xFF);
            data[2+length+1] = (byte)(month & 0xFF);
            data[2+length+2] = (byte)(day & 0xFF);
            data[2+length+3] = (byte)(hour & 0xFF);
            data[2+length+4] = (byte)(min & 0xFF);
            data[2+length+5] = (byte)(sec & 0xFF);
            // Milliseconds take two big-endian bytes, so 999 = 0x03E7 is written as 03 E7.
            data[2+length+6] = (byte)((msec & 0xFF00) >> 8);
            data[2+length+7] = (byte)(msec & 0xFF);
        }

        return data;
    }

    /**
     * Reports the result for a message id. Channel 1 sends a form body with result as a decimal
     * number. Other channels send length-prefixed id bytes, one result byte and an 8-byte result
     * timestamp.
     */
    private byte[] requestHandleMessageBuffer() throws Exception {
        Bundle userContext = mProperties.getBundle("user_context");

        if (null == userContext) {
            throw new Exception("user context is null");
        }

        String id = userContext.getString("id");

        Object item = userContext.get("result");
        int result;

        // The result is read before the channel check, so both branches need it present and
        // numeric.
        if (item instanceof Double) {
            result = ((Double)item).intValue();
        }
        else {
            result = (Integer)item;
        }

        byte[] data = null;

        //1-rpt,0-tcp
        if (1 == mProperties.getInt("channel")) {
            //rpt
            String udid = userContext.getString("udid");
            String key = userContext.getString("key");

            String rpt = String.format("udid=%s&key=%s&id=%s&result=%d",
                    URLEncoder.encode(udid,  "utf-8"),
                    URLEncoder.encode(key,  "utf-8"),
                    URLEncoder.encode(id, "utf-8"),
                    result);

            data = rpt.getBytes("utf-8");
        }
        else {
            //tcp
            String resultTime = userContext.getString("resultTime");

            byte[] idBytes = id.getBytes("utf-8");

            int length = idBytes.length;

            // 2 length bytes + id bytes + 1 result byte + 8 time bytes; the last write goes to
            // index 2+length+8, the final slot.
            data = new byte[2+length+1+8];
            //ID长度编码到前两个字节
            data[0] = (byte)((length & 0xFF00) >> 8);
            data[1] = (byte)(length & 0xFF);
            System.arraycopy(idBytes, 0, data, 2, length);

            // Only the low 8 bits of the result are kept in the binary form, while the form body
            // keeps the full int.
            data[2+length] = (byte)(result & 0xFF);

            //YYMMDDhhmmss
            //"yyyy-MM-dd HH:mm:ss.SSS"
            //"01234567890123456789012"
            int year = Integer.parseInt(resultTime.substring(2, 4));
            int month = Integer.parseInt(resultTime.substring(5, 7));
            int day = Integer.parseInt(resultTime.substring(8, 10));
            int hour = Integer.parseInt(resultTime.substring(11, 13));
            int min = Integer.parseInt(resultTime.substring(14, 16));
            int sec = Integer.parseInt(resultTime.substring(17, 19));
            int msec = Integer.parseInt(resultTime.substring(20, 23));

            data[2+length+1] = (byte)(year & 0xFF);
            data[2+length+2] = (byte)(month & 0xFF);
            data[2+length+3] = (byte)(day & 0xFF);
            data[2+length+4] = (byte)(hour & 0xFF);
            data[2+length+5] = (byte)(min & 0xFF);
            data[2+length+6] = (byte)(sec & 0xFF);
            data[2+length+7] = (byte)((msec & 0xFF00) >> 8);
            data[2+length+8] = (byte)(msec & 0xFF);
        }

        return data;
    }

    /**
     * On channel 1, builds a form body with udid and key plus whichever of name, email and
     * portrait are present. Other channels get a single zero byte, and there the user context is
     * never read or checked.
     */
    private byte[] requestEditInfoBuffer() throws Exception {
        byte[] data = null;

        //1-rpt,0-tcp
        if (1 == mProperties.getInt("channel")) {
            Bundle userContext = mProperties.getBundle("user_context");

            if (null == userContext) {
                throw new Exception("user context is null");
            }

            String udid = userContext.getString("udid");
            String key = userContext.getString("key");

            String rpt = String.format("udid=%s&key=%s",
                    URLEncoder.encode(udid,  "utf-8"),
                    URLEncoder.encode(key,  "utf-8"));

            // containsKey only tests that the key exists, so an optional field is appended
            // whenever it is present, in the fixed order name, email, portrait.
            if (userContext.containsKey("name")) {
                String name = userContext.getString("name");
                rpt =  String.format("%s&name=%s", rpt, URLEncoder.encode(name, "utf-8"));
            }

            if (userContext.containsKey("email")) {
                String email = userContext.getString("email");
                rpt =  String.format("%s&email=%s", rpt, URLEncoder.encode(email, "utf-8"));
            }

            if (userContext.containsKey("portrait")) {
                String portrait = userContext.getString("portrait");
                rpt =  String.format("%s&portrait=%s", rpt, URLEncoder.encode(portrait, "utf-8"));
            }

            data = rpt.getBytes("utf-8");
        }
        else {
            //tcp
            data = new byte[1];
        }

        return data;
    }

    /**
     * On channel 1, builds one of three form bodies depending on operType and loginType. Other
     * channels get a single zero byte without reading the user context.
     */
    private byte[] requestEditBindBuffer() throws Exception {
        byte[] data = null;

        if (1 == mProperties.getInt("channel")) {
            //rpt
            Bundle userContext = mProperties.getBundle("user_context");

            if (null == userContext) {
                throw new Exception("user context is null");
            }

            String udid = userContext.getString("udid");
            String key = userContext.getString("key");

            Object item = userContext.get("operType");
            int operType;

            if (item instanceof Double) {
                operType = ((Double)item).intValue();
            }
            else {
                operType = (Integer)item;
            }

            String rpt = "";

            // operType 0 sends only the id. Any other value, including negatives, takes the
            // loginType branch.
            if (0 == operType) {
                String id = userContext.getString("id");

                rpt = String.format("udid=%s&key=%s&id=%s",
                        URLEncoder.encode(udid,  "utf-8"),
                        URLEncoder.encode(key,  "utf-8"),
                        URLEncoder.encode(id, "utf-8"));
            }
            else {
                item = userContext.get("loginType");
                int loginType;

                if (item instanceof Double) {
                    loginType = ((Double)item).intValue();
                }
                else {
                    loginType = (Integer)item;
                }

                // loginType 0 sends region and mobile; any other value sends username. loginType
                // itself is always included as a decimal number.
                if (0 == loginType) {
                    String region = userContext.getString("region");
                    String mobile = userContext.getString("mobile");

                    rpt = String.format("udid=%s&key=%s&loginType=%d&region=%s&mobile=%s",
                            URLEncoder.encode(udid,  "utf-8"),
                            URLEncoder.encode(key,  "utf-8"),
                            loginType,
                            URLEncoder.encode(region, "utf-8"),
                            URLEncoder.encode(mobile, "utf-8"));
                }
                else {
                    String username = userContext.getString("username");

                    rpt = String.format("udid=%s&key=%s&loginType=%d&username=%s",
                            URLEncoder.encode(udid,  "utf-8"),
                            URLEncoder.encode(key,  "utf-8"),
                            loginType,
                            URLEncoder.encode(username, "utf-8"));
                }
            }

            data = rpt.getBytes("utf-8");
        }
        else {
            //tcp
            data = new byte[1];
        }

        return data;
    }

    /**
     * Returns one zero byte whatever the channel or user context holds.
     */
    private byte[] requestCheckVersionBuffer() throws Exception {
        return new byte[1];
    }

    /**
     * Shared by two command ids: encodes the numeric taskId as 4 big-endian bytes and nothing
     * else.
     */
    private byte[] requestResponseBuffer() throws Exception {
        Bundle userContext = mProperties.getBundle("user_context");

        if (null == userContext) {
            throw new Exception("user context is null");
        }

        Object item = userContext.get("taskId");
        int taskId;
        byte[] taskIdBytes;
        // Same Double-or-Integer handling as the other builders; a missing taskId throws on
        // unboxing and req2buf returns an empty array.
        if (item instanceof Double) {
            taskId = ((Double)item).intValue();
        }
        else {
            taskId = (Integer)item;
        }

        taskIdBytes = new byte[4];

        // For example, taskId 258 = 0x00000102 is written as 00 00 01 02; a negative id keeps its
        // two's-complement bytes.
        taskIdBytes[0] = (byte)((taskId & 0xFF000000) >> 24);
        taskIdBytes[1] = (byte)((taskId & 0x00FF0000) >> 16);
        taskIdBytes[2] = (byte)((taskId & 0x0000FF00) >> 8);
        taskIdBytes[3] = (byte)(taskId & 0x000000FF);

        return taskIdBytes;
    }
}
