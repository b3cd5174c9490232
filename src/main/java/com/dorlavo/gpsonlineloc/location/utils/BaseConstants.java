/*
 * Shared string and integer constants: three "com.dorlavo.gpsonlineloc" action names and three
 * command ids numbered from 10001.
 */
package com.dorlavo.gpsonlineloc.location.utils;

public interface BaseConstants {
    String JOBACTION = "com.dorlavo.gpsonlineloc.JobPush";
    String LOCATIONACTION = "com.dorlavo.gpsonlineloc.LocationPush";
    String STOPACTION = "com.dorlavo.gpsonlineloc.StopPush";

    int PUSHCOORD_CMDID = 10001;
    int PUSHLOCSTATUS_CMDID = 10002;
    int PUSHADDRESS_CMDID = 10003;
}
