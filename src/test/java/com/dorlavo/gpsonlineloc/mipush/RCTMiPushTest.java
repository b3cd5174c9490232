/*
 * Checks through the test host that the RCTMiPush module keeps local notification sound and
 * vibration switches per account. Both switches start on, each allow call changes only its own
 * switch for that account, and an untouched account keeps the defaults.
 */
package com.dorlavo.gpsonlineloc.mipush;

import com.dorlavo.gpsonlineloc.TestHost;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RCTMiPushTest
{
  /**
   * Calls getLocalNotifyType for the account, and the map of both switches comes back as the value
   * of a TestHost.Result.
   */
  private static ReadableMap type(TestHost t, String account) throws Exception
  {
    TestHost.Result result = new TestHost.Result();
    t.host.invoke("RCTMiPush", "getLocalNotifyType", account, result);
    return (ReadableMap) result.value;
  }

  @Test public void switchesAreKeptPerAccount() throws Exception
  {
    TestHost t = TestHost.start(new RCTMiPushPackage());
    assertTrue(type(t, "a").getBoolean("localNotifySound"));
    assertTrue(type(t, "a").getBoolean("localNotifyVibration"));

    t.host.invoke("RCTMiPush", "allowLocalNotifySound", "a", false);
    t.host.invoke("RCTMiPush", "allowLocalNotifyVibration", "a", false);
    // Sound is turned back on after being turned off, while vibration stays off.
    t.host.invoke("RCTMiPush", "allowLocalNotifySound", "a", true);
    assertTrue(type(t, "a").getBoolean("localNotifySound"));
    assertFalse(type(t, "a").getBoolean("localNotifyVibration"));
    // Account b was never changed, so its vibration is still on.
    assertTrue(type(t, "b").getBoolean("localNotifyVibration"));
  }
}
