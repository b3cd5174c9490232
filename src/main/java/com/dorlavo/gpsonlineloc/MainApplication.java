package com.dorlavo.gpsonlineloc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.view.WindowManager;

import com.facebook.react.ReactPackage;
import com.imagepicker.ImagePickerPackage;
import com.dorlavo.gpsonlineloc.appexstate.RCTAppExStatePackage;
import com.dorlavo.gpsonlineloc.badge.RCTBadgePackage;
import com.dorlavo.gpsonlineloc.deviceinfo.RCTDeviceExInfoPackage;
import com.dorlavo.gpsonlineloc.endecrypt.RCTEnDecryptPackage;
import com.dorlavo.gpsonlineloc.jobschedule.RCTJobSchedulePackage;
import com.dorlavo.gpsonlineloc.linking.RCTLinkingAndroidPackage;
import com.dorlavo.gpsonlineloc.location.RCTBGLocationPackage;
import com.dorlavo.gpsonlineloc.mars.RCTMarsPackage;
import com.dorlavo.gpsonlineloc.mipush.RCTMiPushPackage;
import com.dorlavo.gpsonlineloc.pullview.RCTPullViewPackage;
import com.dorlavo.gpsonlineloc.recyclerview.RCTRecyclerViewPackage;
import com.dorlavo.gpsonlineloc.share.RCTSharePackage;
import com.dorlavo.gpsonlineloc.upgrade.RCTUpgradePackage;
import com.oblador.keychain.KeychainPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.ActivityCallbacks;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

import java.util.Arrays;
import java.util.List;

import org.pgsqlite.SQLitePluginPackage;

/**
 * Keeps a static reference to itself for getContext, and opens the xlog appender in every process
 * that runs this application class.
 */
public class MainApplication extends NavigationApplication
{

  private static Context gContext;

  @Override
  public boolean isDebug()
  {
    return false;
  }

  protected List<ReactPackage> getPackages()
  {
    return Arrays.<ReactPackage>asList(
        new KeychainPackage(), new SQLitePluginPackage(), new ImagePickerPackage(),
        new RCTRecyclerViewPackage(), new RCTPullViewPackage(), new RCTEnDecryptPackage(),
        new RCTMarsPackage(), new RCTBGLocationPackage(), new RCTDeviceExInfoPackage(),
        new RCTSharePackage(), new RCTBadgePackage(), new RCTAppExStatePackage(),
        new RCTMiPushPackage(), new RCTLinkingAndroidPackage(), new RCTUpgradePackage(),
        new RCTJobSchedulePackage());
  }

  @Override
  public List<ReactPackage> createAdditionalReactPackages()
  {
    return getPackages();
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Must be set before openXlog, which reads gContext.
    gContext = this;

    setActivityCallbacks(new ActivityCallbacks()
    {
      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState)
      {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      }

      @Override
      public void onActivityResumed(Activity activity)
      {
        // Resuming any activity clears every notification this app has posted through the manager.
        NotificationManager manager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
      }
    });

    // stlport_shared is loaded first so it is present when marsxlog loads. Both must load before
    // openXlog calls into Xlog.
    System.loadLibrary("stlport_shared");
    System.loadLibrary("marsxlog");
    openXlog();
  }

  @Override
  public void onTerminate()
  {
    super.onTerminate();
    Log.appenderClose();
  }

  @Override
  protected void attachBaseContext(Context base)
  {
    super.attachBaseContext(base);
    // Installed in attachBaseContext so classes in secondary dex files can be loaded before
    // onCreate runs.
    MultiDex.install(this);
  }

  /**
   * Requires gContext to be set. Finds this process's name by matching the pid. If no entry
   * matches, no appender opens and Log keeps its previous implementation.
   */
  public static void openXlog()
  {
    int myPid = android.os.Process.myPid();
    String processName = null;
    ActivityManager am = (ActivityManager) gContext.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
    for (ActivityManager.RunningAppProcessInfo procInfo : processInfos)
    {
      if (procInfo.pid == myPid)
      {
        processName = procInfo.processName;
        break;
      }
    }
    if (processName != null)
    {
      final String SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath();
      // Logs at INFO and above are written asynchronously under external storage. The main process
      // uses prefix "GPSOnlineLoc"; a process named "com.dorlavo.gpsonlineloc:location" uses
      // "GPSOnlineLoc_location".
      final String logPath = SDCARD + "/GPSOnlineLoc/log";
      // each process gets its own log file prefix
      Xlog.appenderOpen(Xlog.LEVEL_INFO, Xlog.AppednerModeAsync, "", logPath,
          processName.indexOf(":") == -1 ?
              "GPSOnlineLoc" :
              "GPSOnlineLoc_" + processName.substring(processName.indexOf(":") + 1), "");
      // From here on, Log output goes only to the xlog files and not to the console.
      Xlog.setConsoleLogOpen(false);
      Log.setLogImp(new Xlog());
    }
  }

  public static Context getContext()
  {
    return gContext;
  }
}
