/*
 * Finds the position of a locale in a list of portal locales, through a lazily created shared
 * instance. The match ignores case, so en-us matches en-US. A miss returns 0, the same result as a
 * match at the first position.
 */
package com.zoho.desk.asap.kb.utils;

import com.zoho.desk.asap.api.response.ASAPLocale;

import java.util.List;

public class KBLanguageHelper {

    private static KBLanguageHelper instance;

    public static KBLanguageHelper getInstance() {
        if (instance == null)
            instance = new KBLanguageHelper();
        return instance;
    }

    /**
     * Position of locale in locales, 0 when it is not there.
     */
    public int getLocaleIndex(List<ASAPLocale> locales, String locale) {
        for (int i = 0; i < locales.size(); i++) {
            if (locales.get(i).getLocale().equalsIgnoreCase(locale))
                return i;
        }
        return 0;
    }
}
