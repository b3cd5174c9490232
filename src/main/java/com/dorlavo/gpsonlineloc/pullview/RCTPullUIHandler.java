/*
 * Callbacks a pull view sends to a UI component on reset, refresh prepare, begin and complete, and
 * on each position change with touch state, status and the indicator holding the offset.
 */
package com.dorlavo.gpsonlineloc.pullview;

public interface RCTPullUIHandler {

    void onUIReset(RCTPullView frame);

    void onUIRefreshPrepare(RCTPullView frame);

    void onUIRefreshBegin(RCTPullView frame);

    void onUIRefreshComplete(RCTPullView frame);

    void onUIPositionChange(RCTPullView frame, boolean isUnderTouch, byte status, RCTPullIndicator ptrIndicator);

}
