/*
 * Callbacks that decide whether a pull view may start refreshing and report when a refresh begins.
 */
package com.dorlavo.gpsonlineloc.pullview;

import android.view.View;

public interface RCTPullHandler {

    void onRefreshBegin(RCTPullView frame);

    boolean checkCanDoRefresh(RCTPullView frame, View content, View header);

}
