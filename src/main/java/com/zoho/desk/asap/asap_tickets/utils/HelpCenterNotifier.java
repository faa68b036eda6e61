/*
 * Shows a help-centre push as a system notification. On Android 8 and later it first creates the
 * channel, then posts an auto-cancelling notification titled with the help-centre label. The text
 * is the push's "message" and the notification id is derived from its "addInfo".
 */
package com.zoho.desk.asap.asap_tickets.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zoho.desk.asap.asap_tickets.R;

import java.util.Map;

/**
 * Posts a system notification for a help-centre push; its text is the push's "message".
 */
public class HelpCenterNotifier {
    static final String CHANNEL_ID = "desk_help_center";
    private static HelpCenterNotifier instance;

    private HelpCenterNotifier() {
    }

    /**
     * Lazily creates a single shared notifier; the context argument is not used or kept.
     */
    public static HelpCenterNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new HelpCenterNotifier();
        }
        return instance;
    }

    public void showNotification(Context context, int icon, Map data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel that already exists updates its name
        // rather than adding a second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.DeskPortal_Label_helpcenter_notification), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // A missing "message" gives no content text instead of the string "null".
        Object message = data.get("message");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(context.getString(R.string.DeskPortal_Label_helpcenter_notification))
                .setContentText(message != null ? message.toString() : null)
                .setAutoCancel(true);
        // The id is the hash of addInfo as a string, so pushes with the same addInfo replace each
        // other. A push without addInfo hashes "null", so all such pushes share one id.
        manager.notify(String.valueOf(data.get("addInfo")).hashCode(), builder.build());
    }
}
