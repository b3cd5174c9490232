/*
 * Checks that RCTLinkingAndroid opens the store page, the app's details settings and the
 * battery-optimisation settings. Each call must resolve its promise and start the matching intent.
 * A call must reject when no activity can handle its intent.
 */
package com.dorlavo.gpsonlineloc.linking;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.dorlavo.gpsonlineloc.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTLinkingAndroidTest
{
  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Runs a no-argument module method with a fresh promise that records how it settled.
   */
  private TestHost.Result call(TestHost t, String method) throws Exception
  {
    TestHost.Result result = new TestHost.Result();
    t.host.invoke("RCTLinkingAndroid", method, result);
    return result;
  }

  /**
   * Registers an activity for exactly this intent, so a checked start of it succeeds.
   */
  private void handle(Intent intent)
  {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "some.handler";
    info.activityInfo.name = "some.handler.Activity";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  @Test public void eachTargetStartsItsActivity() throws Exception
  {
    // With checkActivities on, starting an intent that nothing resolves throws instead of being
    // recorded; the reject test depends on this.
    shadowOf(app).checkActivities(true);
    // Below API 24 a phone refuses an activity start from outside an activity without a new task;
    // API 35 keeps that check for apps of such a target.
    app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + app.getPackageName()));
    Intent battery = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    handle(market);
    handle(details);
    handle(battery);
    TestHost t = TestHost.start(new RCTLinkingAndroidPackage());

    assertTrue(call(t, "goToMarket").resolved);
    // Started activities are read back in call order, so each assertion matches the call just
    // before it.
    assertEquals(market.getData(), shadowOf(app).getNextStartedActivity().getData());
    assertTrue(call(t, "goToNotification").resolved);
    assertEquals(details.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    assertTrue(call(t, "goToIgnoreBattery").resolved);
    assertEquals(battery.getAction(), shadowOf(app).getNextStartedActivity().getAction());
  }

  @Test public void nothingToHandleTheIntentRejects() throws Exception
  {
    shadowOf(app).checkActivities(true);
    TestHost t = TestHost.start(new RCTLinkingAndroidPackage());
    // No handler is registered in this test, so the store intent cannot resolve and the promise
    // must reject.
    assertTrue(call(t, "goToMarket").rejected);
  }
}
