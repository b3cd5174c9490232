/*
 * Robolectric boot test of the whole app. It runs MainActivity through setup and checks the
 * window's soft-input mode, and checks that a notification posted before launch is gone
 * afterwards. It also checks that a log call reaches the xlog file on external storage, and that
 * the app's React host holds every expected native module and view manager.
 */
package com.dorlavo.gpsonlineloc;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.WindowManager;

import com.facebook.react.bridge.HostCatalystInstance;
import com.tencent.mars.xlog.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest
{
  @Test public void appBootsAndStartsTheReactHost() throws Exception
  {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posted before the activity starts; the empty-list check below shows that launching clears
    // all notifications.
    manager.notify(7, new Notification());

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

    // Masking with SOFT_INPUT_MASK_ADJUST keeps only the adjust bits, so other soft-input flags on
    // the window do not affect the comparison.
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
        controller.get().getWindow().getAttributes().softInputMode
            & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

    // The message is formatted from its arguments, so the file read back as UTF-8 must contain the
    // text "written 42".
    Log.i("MainApplicationTest", "written %d", 42);
    File log = new File(Environment.getExternalStorageDirectory(), "GPSOnlineLoc/log/GPSOnlineLoc.xlog");
    assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("written 42"));

    HostCatalystInstance host = app.getReactHost();
    for (String module : new String[]{"RCTEnDecrypt", "RCTMars", "RCTBGLocation", "RCTDeviceExInfo",
        "RCTShare", "RCTBadge", "RCTAppExState", "RCTMiPush", "RCTLinkingAndroid", "RCTUpgrade",
        "RCTJobSchedule"})
    {
      // The module name is the assertion message, so a failure names the missing module.
      assertNotNull(module, host.getModule(module));
    }
    assertNotNull(host.getViewManager("RCTPullView"));
    assertNotNull(host.getViewManager("RCTRecyclerView"));
    assertNotNull(host.getModule("SQLite"));
  }
}
