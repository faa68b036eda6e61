/*
 * Replaces visitor tokens in a text with the name, email and phone from common preferences, read
 * afresh on each call.
 */
package com.zoho.livechat.android.parser;

import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource;
import com.zoho.livechat.android.provider.MobilistenInitProvider;

public class DynamicVariableParser {

    /** Replaces %visitor.name%, %visitor.email% and %visitor.phone% with the visitor's known values ("" when unknown). */
    public static String getParsedString(String chatId, String text) {
        CommonPreferencesLocalDataSource preferences = CommonPreferencesLocalDataSource.getInstance(MobilistenInitProvider.application());
        // String.replace swaps every occurrence, case-sensitively. For example, "Hi
        // %visitor.name%" with no stored name becomes "Hi ".
        return text.replace("%visitor.name%", valueOf(preferences.getVisitorName()))
                .replace("%visitor.email%", valueOf(preferences.getVisitorEmail()))
                .replace("%visitor.phone%", valueOf(preferences.getVisitorPhone()));
    }

    private static String valueOf(String value) {
        // Maps null to empty, since String.replace throws on a null replacement.
        return value == null ? "" : value;
    }
}
