/*
 * Stand-in for Tencent Mars's BaseEvent (no registry serves Mars): the app's lifecycle events for
 * the network layer of the StnLogic stand-in.
 */
package com.tencent.mars;

import com.tencent.mars.stn.StnLogic;

public class BaseEvent
{
  /** Coming to the foreground connects the long link again when it is down. */
  public static void onForeground(boolean foreground)
  {
    if (foreground)
    {
      StnLogic.makesureLongLinkConnected();
    }
  }

  /** Closes the long link and drops every task that has not ended. */
  public static void onDestroy()
  {
    StnLogic.reset();
  }
}
