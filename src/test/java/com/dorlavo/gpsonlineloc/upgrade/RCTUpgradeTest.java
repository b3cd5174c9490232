package com.dorlavo.gpsonlineloc.upgrade;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import com.dorlavo.gpsonlineloc.TestHost;
import com.dorlavo.gpsonlineloc.upgrade.service.UpgradeService;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RCTUpgradeTest.LegacyStorageRequest.class, RCTUpgradeTest.Downloads.class})
public class RCTUpgradeTest
{
  /**
   * The app targets SDK 25, so it keeps legacy external storage, where a download may go to any
   * public folder; Robolectric's request allows only the standard ones.
   */
  @Implements(DownloadManager.Request.class)
  public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest
  {
    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath)
    {
      File dir = Environment.getExternalStoragePublicDirectory(dirType);
      dir.mkdirs();
      setDestinationFromBase(dir, subPath);
      return null;
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private long downloadId;
  private UpgradeService service;

  /** The download provider's rows, whose sizes read as int as well as long. */
  @Implements(DownloadManager.class)
  public static class Downloads extends ShadowDownloadManager
  {
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query)
    {
      Cursor rows = super.query(query);
      String[] columns = {DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
          DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS};
      MatrixCursor result = new MatrixCursor(columns);
      while (rows.moveToNext())
      {
        result.addRow(new Object[]{rows.getLong(rows.getColumnIndex(columns[0])),
            rows.getLong(rows.getColumnIndex(columns[1])), rows.getInt(rows.getColumnIndex(columns[2]))});
      }
      return result;
    }
  }

  /** Binds the service for the module's intent, as the system would, and returns the request. */
  private ShadowDownloadManager.ShadowRequest download(TestHost t, String url) throws Exception
  {
    Intent intent = new Intent(app, UpgradeService.class).putExtra("url", url);
    service = Robolectric.buildService(UpgradeService.class, intent).create().get();
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(app, UpgradeService.class), service.onBind(intent));
    t.host.invoke("RCTUpgrade", "upgrade", url);
    TestHost.idle();
    DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    downloadId = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(downloadId));
    assertEquals(Uri.parse(url), request.getUri());
    return request;
  }

  private void finish(int status, ShadowDownloadManager.ShadowRequest request)
  {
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
    service.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
    for (int i = 0; i < 100 && t.events("upgradeProgress").isEmpty(); i++)
    {
      Thread.sleep(20);
    }
    ReadableMap progress = (ReadableMap) t.events("upgradeProgress").get(0);
    assertEquals(512, progress.getInt("bytesSoFar"));
    assertEquals(2048, progress.getInt("totalSize"));

    finish(DownloadManager.STATUS_SUCCESSFUL, request);
    assertTrue(((ReadableMap) t.events("upgradeFinish").get(0)).getBoolean("success"));
    Intent install = shadowOf(app).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
  }

  @Test public void failedDownloadOpensNothing() throws Exception
  {
    TestHost t = TestHost.start(new RCTUpgradePackage());
    finish(DownloadManager.STATUS_FAILED, download(t, "http://127.0.0.1/app.apk"));
    assertFalse(((ReadableMap) t.events("upgradeFinish").get(0)).getBoolean("success"));
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }
}
