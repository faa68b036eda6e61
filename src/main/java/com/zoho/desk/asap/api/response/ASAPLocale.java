package com.zoho.desk.asap.api.response;

/**
 * A locale the portal offers its help centre in.
 */
public class ASAPLocale {

    /**
     * Read back by Gson from the stored "locales" setting.
     */
    private String locale;
    private String name;

    public String getLocale() {
        return locale;
    }

    public String getName() {
        return name;
    }
}
