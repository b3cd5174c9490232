/*
 * Shares a text through the RCTShare module and checks that the Result resolves and that a chooser
 * starts wrapping an ACTION_SEND intent.
 */
package com.dorlavo.gpsonlineloc.share;

import android.content.Intent;

import com.dorlavo.gpsonlineloc.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RCTShareTest
{
  @Test public void sharesTextThroughTheChooser() throws Exception
  {
    TestHost t = TestHost.start(new RCTSharePackage());
    TestHost.Result result = new TestHost.Result();
    // The non-ASCII text must arrive unchanged in EXTRA_TEXT of the wrapped intent.
    t.host.invoke("RCTShare", "share", "我在这里", result);

    assertTrue(result.resolved);
    // Robolectric records the started activity instead of launching it.
    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("我在这里", send.getStringExtra(Intent.EXTRA_TEXT));
  }
}
