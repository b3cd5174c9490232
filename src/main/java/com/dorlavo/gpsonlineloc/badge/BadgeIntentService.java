/*
 * Handles each queued intent by building a notification whose text states the unread count, having
 * ShortcutBadger attach that count, then posting it.
 */
package com.dorlavo.gpsonlineloc.badge;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.dorlavo.gpsonlineloc.R;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * MIUI shows a launcher badge only through a notification: this posts one carrying the count.
 */
public class BadgeIntentService extends IntentService {

    /**
     * One fixed id, so each new count replaces the earlier badge notification instead of adding
     * another.
     */
    private static final int NOTIFY_ID_BADGE = 0x0B;

    public BadgeIntentService() {
        super("BadgeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent posts nothing; a missing badgeCount extra counts as 0.
        if (intent != null) {
            int badgeCount = intent.getIntExtra("badgeCount", 0);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("您有" + badgeCount + "条未读消息")
                    .setSmallIcon(R.mipmap.ic_notification)
                    .build();
            // Runs before notify, so whatever ShortcutBadger sets is already on the notification
            // when posted.
            ShortcutBadger.applyNotification(getApplicationContext(), notification, badgeCount);
            manager.notify(NOTIFY_ID_BADGE, notification);
        }
    }
}
