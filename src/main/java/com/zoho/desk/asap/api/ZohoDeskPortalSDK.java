/*
 * Writes debug messages to the Android log under one fixed tag, and skips any message that is null
 * or empty.
 */
package com.zoho.desk.asap.api;

import android.text.TextUtils;
import android.util.Log;

public class ZohoDeskPortalSDK {

    public static class Logger {
        private static final String TAG = "DeskPortal";

        public static void checkAndLogMessage(String message) {
            if (!TextUtils.isEmpty(message)) {
                Log.d(TAG, message);
            }
        }
    }
}
