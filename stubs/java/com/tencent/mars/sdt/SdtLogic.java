/*
 * Stand-in for Tencent Mars's SdtLogic (no registry serves Mars): the signal detection callback.
 * The stand-in runs no detection, so it never reports.
 */
package com.tencent.mars.sdt;

public class SdtLogic
{
  public interface ICallBack
  {
    void reportSignalDetectResults(String resultsJson);
  }

  private static ICallBack callBack = null;

  public static void setCallBack(ICallBack callback)
  {
    callBack = callback;
  }
}
