/*
 * Checks the RCTAppExState module through the test host. checkVersion answers true for 1 and false
 * for 2, and isIgnoreBatteryOption reports the power manager's exemption for this package. A
 * date-change broadcast must produce exactly one timeChange event for JS.
 */
package com.dorlavo.gpsonlineloc.appexstate;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.dorlavo.gpsonlineloc.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTAppExStateTest
{
  @Test public void checksVersionBatteryAndDateChange() throws Exception
  {
    TestHost t = TestHost.start(new RCTAppExStatePackage());
    Application app = RuntimeEnvironment.getApplication();
    TestHost.Result installed = new TestHost.Result();
    TestHost.Result other = new TestHost.Result();
    // Arguments are passed as they would arrive from JS, with the promise last.
    t.host.invoke("RCTAppExState", "checkVersion", 1, installed);
    t.host.invoke("RCTAppExState", "checkVersion", 2, other);
    assertEquals(true, installed.value);
    assertEquals(false, other.value);

    // The exemption is set before the query, so the module must see this package as exempt and
    // resolve true.
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    TestHost.Result battery = new TestHost.Result();
    t.host.invoke("RCTAppExState", "isIgnoreBatteryOption", battery);
    assertEquals(true, battery.value);

    app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
    assertEquals(1, t.events("timeChange").size());
  }
}
