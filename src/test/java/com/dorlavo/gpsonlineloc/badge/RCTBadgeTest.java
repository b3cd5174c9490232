/*
 * Tests how RCTBadge delivers a badge count. When a launcher handles the badge broadcast, setBadge
 * sends it with the count and the app's package name and starts no service. With the manufacturer
 * set to Xiaomi, the count goes to BadgeIntentService instead, which posts a notification showing
 * it.
 */
package com.dorlavo.gpsonlineloc.badge;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.dorlavo.gpsonlineloc.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTBadgeTest
{
  private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

  /**
   * Builds a resolver entry naming an activity in the given package, so the package manager can
   * report that package for an intent.
   */
  private static ResolveInfo resolveInfo(String packageName)
  {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = packageName;
    info.activityInfo.name = packageName + ".Component";
    return info;
  }

  @Test public void setBadgeSendsTheCountToTheLauncher() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    // The same package is registered both as the home launcher and as the handler of the badge
    // action.
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, resolveInfo("some.launcher"));
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_ACTION),
        resolveInfo("some.launcher"));
    TestHost t = TestHost.start(new RCTBadgePackage());

    t.host.invoke("RCTBadge", "setBadge", 5);

    Intent sent = null;
    // The last matching broadcast is kept; if none was sent, sent stays null and the next line
    // fails with a NullPointerException.
    for (Intent intent : shadowOf(app).getBroadcastIntents())
    {
      if (BADGE_ACTION.equals(intent.getAction()))
      {
        sent = intent;
      }
    }
    assertEquals(5, sent.getIntExtra("badge_count", -1));
    assertEquals(app.getPackageName(), sent.getStringExtra("badge_count_package_name"));
    // No started service shows that the broadcast path was taken instead of the notification path.
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test public void onXiaomiTheCountGoesThroughANotification() throws Exception
  {
    ShadowBuild.setManufacturer("Xiaomi");
    Application app = RuntimeEnvironment.getApplication();
    TestHost t = TestHost.start(new RCTBadgePackage());

    t.host.invoke("RCTBadge", "setBadge", 3);

    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(new ComponentName(app, BadgeIntentService.class), started.getComponent());
    // The started intent is handed to a freshly built service and handled directly, since a
    // service that is only started does not run by itself here.
    BadgeIntentService service = Robolectric.buildService(BadgeIntentService.class, started).create().get();
    service.onHandleIntent(started);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification posted = shadowOf(manager).getAllNotifications().get(0);
    // The count 3 must appear in the posted notification's text.
    assertTrue(shadowOf(posted).getContentText().toString().contains("3"));
  }
}
