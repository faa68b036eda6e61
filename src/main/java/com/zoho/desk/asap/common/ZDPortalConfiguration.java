package com.zoho.desk.asap.common;

/**
 * Settings the app gives the portal screens.
 */
public class ZDPortalConfiguration {

    private static String language;

    /**
     * The language the portal screens are shown in (a locale the portal offers, e.g. "en-us").
     */
    public static void setLanguage(String locale) {
        language = locale;
    }

    public static String getLanguage() {
        return language;
    }
}
