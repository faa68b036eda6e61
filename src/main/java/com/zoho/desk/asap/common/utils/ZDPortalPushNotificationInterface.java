package com.zoho.desk.asap.common.utils;

import android.content.Context;

import java.util.Map;

/**
 * Handles a push message given to the help-desk SDK; the int is the notification icon.
 */
public interface ZDPortalPushNotificationInterface {
    /**
     * The Map is raw, so the handler gets keys and values without types.
     */
    void handleNotification(Context context, Map map, int icon);
}
