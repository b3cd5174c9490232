/*
 * Checks deviceInfo from RCTDeviceExInfo. It must report Build.MODEL and the release version, and
 * its uuid differs between calls until READ_PHONE_STATE is granted. After the grant, two calls
 * give the same uuid.
 */
package com.dorlavo.gpsonlineloc.deviceinfo;

import android.Manifest;

import com.dorlavo.gpsonlineloc.TestHost;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTDeviceExInfoTest
{
  /**
   * Runs deviceInfo with a recording promise and returns the map it resolved with.
   */
  private static ReadableMap deviceInfo(TestHost t) throws Exception
  {
    TestHost.Result result = new TestHost.Result();
    t.host.invoke("RCTDeviceExInfo", "deviceInfo", result);
    return (ReadableMap) result.value;
  }

  @Test public void uuidIsRandomWithoutPhoneStateAndStableWithIt() throws Exception
  {
    TestHost t = TestHost.start(new RCTDeviceExInfoPackage());
    ReadableMap first = deviceInfo(t);
    assertEquals(android.os.Build.MODEL, first.getString("deviceType"));
    assertEquals(android.os.Build.VERSION.RELEASE, first.getString("systemVersion"));
    assertNotEquals(first.getString("uuid"), deviceInfo(t).getString("uuid"));

    // The grant affects only later calls; the earlier pair already showed two different values.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    assertEquals(deviceInfo(t).getString("uuid"), deviceInfo(t).getString("uuid"));
  }
}
