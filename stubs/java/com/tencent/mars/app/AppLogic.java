/*
 * Stand-in for Tencent Mars's AppLogic (no registry serves Mars): the account and device records
 * and the callback that the app hands the network layer.
 */
package com.tencent.mars.app;

public class AppLogic
{
  public static class AccountInfo
  {
    public long uin = 0;
    public String userName = "";
    public boolean isLogined = false;

    public AccountInfo()
    {
    }

    public AccountInfo(long uin, String userName, boolean isLogined)
    {
      this.uin = uin;
      this.userName = userName;
      this.isLogined = isLogined;
    }
  }

  public static class DeviceInfo
  {
    public String devicename = "";
    public String devicetype = "";

    public DeviceInfo(String devicename, String devicetype)
    {
      this.devicename = devicename;
      this.devicetype = devicetype;
    }
  }

  public interface ICallBack
  {
    String getAppFilePath();

    AccountInfo getAccountInfo();

    String getUdid();

    int getClientVersion();

    DeviceInfo getDeviceType();
  }

  private static ICallBack callBack = null;

  public static void setCallBack(ICallBack callback)
  {
    callBack = callback;
  }
}
