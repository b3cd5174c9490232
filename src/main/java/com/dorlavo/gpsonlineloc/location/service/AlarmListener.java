package com.dorlavo.gpsonlineloc.location.service;

/**
 * Told when an alarm started with Alarm.start goes off; id is the id it was started with.
 */
public interface AlarmListener {
    void onAlarm(long id);
}
