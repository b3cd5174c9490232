/*
 * Tests the RCTUpgrade download path under Robolectric with the AndroidSystem shadows. The module
 * binds a service that queues the APK with DownloadManager. The test then fakes progress through a
 * content change on the downloads URI and completion through the ACTION_DOWNLOAD_COMPLETE
 * broadcast. It checks the upgradeProgress and upgradeFinish events and whether an install
 * activity starts.
 */
package com.dorlavo.gpsonlineloc.upgrade;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

import com.dorlavo.gpsonlineloc.TestHost;
import com.dorlavo.gpsonlineloc.example.AndroidSystem;
import com.dorlavo.gpsonlineloc.upgrade.service.UpgradeService;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AndroidSystem.Services.class, AndroidSystem.LegacyStorageRequest.class, AndroidSystem.Downloads.class})
public class RCTUpgradeTest
{
  private final Application app = RuntimeEnvironment.getApplication();
  // Holds the id of the queued request, which download sets and finish sends back in the
  // completion broadcast.
  private long downloadId;

  /** The module binds the service, the system creates it for that intent; returns the request. */
  private ShadowDownloadManager.ShadowRequest download(TestHost t, String url) throws Exception
  {
    t.host.invoke("RCTUpgrade", "upgrade", url);
    // Idling lets the bind complete and the service queue the request before the test looks it up.
    TestHost.idle();
    DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    // ShadowDownloadManager numbers requests from this static counter, so it holds the id of the
    // request just queued.
    downloadId = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
    assertEquals(Uri.parse(url), request.getUri());
    return request;
  }

  private void finish(int status, ShadowDownloadManager.ShadowRequest request)
  {
    // The status is set first, then the broadcast for the same id is sent, then the looper idles
    // so the receiver runs.
    request.setStatus(status);
    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
    TestHost.idle();
  }

  @Test public void downloadReportsProgressAndOpensTheApk() throws Exception
  {
    TestHost t = TestHost.start(new RCTUpgradePackage());
    ShadowDownloadManager.ShadowRequest request = download(t, "http://127.0.0.1/app.apk");
    request.setBytesSoFar(512);
    request.setTotalSize(2048);
    // Notifying the downloads URI makes the module report 512 of 2048 bytes. The event arrives
    // asynchronously, so the loop waits up to 100 times 20 ms.
    app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
    for (int i = 0; i < 100 && t.events("upgradeProgress").isEmpty(); i++)
    {
      Thread.sleep(20);
    }
    ReadableMap progress = (ReadableMap) t.events("upgradeProgress").get(0);
    assertEquals(512, progress.getInt("bytesSoFar"));
    assertEquals(2048, progress.getInt("totalSize"));

    // until the system destroys the service, it still gets the provider's changes
    app.bindService(new Intent(app, UpgradeService.class), new ServiceConnection()
    {
      @Override public void onServiceConnected(ComponentName name, IBinder service) { }
      @Override public void onServiceDisconnected(ComponentName name) { }
    }, Context.BIND_AUTO_CREATE);
    finish(DownloadManager.STATUS_SUCCESSFUL, request);
    assertTrue(((ReadableMap) t.events("upgradeFinish").get(0)).getBoolean("success"));
    Intent install = shadowOf(app).getNextStartedActivity();
    // The started activity is the installer intent, typed with the APK MIME type.
    assertEquals("application/vnd.android.package-archive", install.getType());
    // A change after completion, while the service is still bound, must pass without an exception.
    app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
    TestHost.idle();
  }

  @Test public void failedDownloadOpensNothing() throws Exception
  {
    TestHost t = TestHost.start(new RCTUpgradePackage());
    // STATUS_FAILED gives success false, and no activity is started.
    finish(DownloadManager.STATUS_FAILED, download(t, "http://127.0.0.1/app.apk"));
    assertFalse(((ReadableMap) t.events("upgradeFinish").get(0)).getBoolean("success"));
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }
}
