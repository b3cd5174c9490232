package com.dorlavo.gpsonlineloc.mars;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dorlavo.gpsonlineloc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest
{
  private final Application app = RuntimeEnvironment.getApplication();

  @Test public void tapWhileTheAppRunsBringsMainActivityForward()
  {
    new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class));

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
  }

  @Test public void tapWithNoMainProcessStartsTheLaunchIntent()
  {
    ActivityManager.RunningAppProcessInfo location = new ActivityManager.RunningAppProcessInfo();
    location.processName = app.getPackageName() + ":location";
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(location));

    new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class));

    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED,
        started.getFlags());
  }
}
