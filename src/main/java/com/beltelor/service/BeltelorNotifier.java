/*
 * Posts a single status-bar notification for a batch of new messages. The notification names the
 * sender of the last message in the batch, shows the batch size, and opens PushToTalkActivity when
 * tapped. It can also vibrate. One fixed notification ID is used, so each call replaces the
 * previous notification, and clearNotifications removes it.
 */
package com.beltelor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.beltelor.R;
import com.beltelor.app.PushToTalkActivity;
import com.beltelor.model.Message;
import com.beltelor.net.BeltelorContext;

import java.util.List;

/**
 * Tells the user of new messages in the status bar while no screen is open.
 */
public class BeltelorNotifier {
    private static final String CHANNEL_ID = "beltelor.messages";
    /**
     * Shared by notify and cancel; a new batch replaces the old notification instead of stacking.
     */
    private static final int NOTIFICATION_ID = 4;

    private final Context context;
    private final BeltelorContext ht;

    public BeltelorNotifier(Context appContext) {
        this.context = appContext;
        this.ht = new BeltelorContext(appContext);
    }

    /** Posts one notification for the batch, naming the sender of the newest message. */
    public void sendIncomingNotifications(List<Message> msgs, boolean audible, boolean showInStatusBar) {
        // An empty list, or showInStatusBar false, posts nothing and also skips the vibration.
        if (msgs.isEmpty() || !showInStatusBar) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need a channel before posting. Creating a channel that already
        // exists again does no harm, so this runs on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The last message in the list is taken as the newest. Its reply-to contact, relative to
        // the current user, gives the name in the text.
        Message last = msgs.get(msgs.size() - 1);
        String text = ht.formatString(R.string.apns_msg_one, last.getReplyTo(ht.getCurrentUserID()).getName());
        PendingIntent tap = PendingIntent.getActivity(context, 0, new Intent(context, PushToTalkActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_status)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setNumber(msgs.size())
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        nm.notify(NOTIFICATION_ID, notification);
        if (audible) {
            ht.vibrate(-1);
        }
    }

    public void clearNotifications() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
