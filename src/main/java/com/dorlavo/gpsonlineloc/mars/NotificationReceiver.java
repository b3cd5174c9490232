/*
 * Handles the broadcast raised by a tapped notification and brings the app to the front. When
 * SystemUtils reports the package's process alive, it starts MainActivity directly; otherwise it
 * starts the package's launcher intent from the package manager.
 */
package com.dorlavo.gpsonlineloc.mars;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlavo.gpsonlineloc.MainActivity;
import com.dorlavo.gpsonlineloc.SystemUtils;
import com.tencent.mars.xlog.Log;

public class NotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String packageName = context.getPackageName();
    
    if (SystemUtils.isAppAlive(context, packageName)) {
      Log.i("NotificationReceiver", "the app process is alive");
      Intent launch = new Intent(context, MainActivity.class);
      // NEW_TASK is required when starting an activity from a receiver context; SINGLE_TOP reuses
      // MainActivity if it already sits on top.
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      context.startActivity(launch);
    } else {
      Log.i("NotificationReceiver", "the app process is dead");
      Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
      // setFlags replaces any flags the launch intent already carried, while the branch above adds
      // to them.
      launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      context.startActivity(launch);
    }
  }
}
