/*
 * Opens the visitor's messaging connection with the WMS id stored in preferences, and reports a
 * time.
 */
package com.zoho.livechat.android.config;

import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import stubs.livechat.WmsConnection;

public class LDChatConfig {

    /** Opens the visitor's push (messaging) connection. */
    public static void connectToWMS() {
        WmsConnection.connect(CommonPreferencesLocalDataSource.getInstance(MobilistenInitProvider.application()).getVisitorWmsId());
    }

    /**
     * This is the device clock in milliseconds since the epoch, with no server offset applied.
     */
    public static long getServerTime() {
        return System.currentTimeMillis();
    }
}
