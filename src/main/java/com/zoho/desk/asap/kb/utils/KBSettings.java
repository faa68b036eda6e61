package com.zoho.desk.asap.kb.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zoho.desk.asap.api.response.ASAPLocale;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.ZDPortalConfiguration;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;

import java.util.List;
import java.util.Locale;

/**
 * Knowledge-base settings and the locale its articles are shown in.
 */
public class KBSettings {

    /**
     * Where a search looks: the whole knowledge base, the current root category or the current section.
     */
    public enum SearchScope {
        ALL, CATEGORY, SECTION
    }

    private static KBSettings instance;

    public boolean disableLangChooser;
    public boolean syncWithAppLanguage;
    public boolean relatedArticlesDisabled;
    public int articleTimeVisibility = -1;

    public static KBSettings getInstance() {
        if (instance == null)
            instance = new KBSettings();
        return instance;
    }

    public static String getLocaleId(Context context) {
        return getInstance().getCurrentLocale(context);
    }

    public String getCategoryTitle(KBCategoryEntitiy category) {
        return category.getName();
    }

    /**
     * The knowledge base's own language, else the portal's, as one of the locales the portal offers:
     * the same locale, else the first of the same language, else the portal's first locale.
     */
    public String getCurrentLocale(Context context) {
        // The knowledge base's own language first, then the portal configuration, then the device
        // default.
        String wanted = DeskCommonUtil.getInstance().getLanguage() != null ? DeskCommonUtil.getInstance().getLanguage() : ZDPortalConfiguration.getLanguage();
        if (wanted == null)
            wanted = Locale.getDefault().toLanguageTag();
        List<ASAPLocale> locales = ZohoDeskPrefUtil.getInstance(context).getLocales();
        if (locales == null || locales.isEmpty())
            return wanted.toLowerCase();
        for (ASAPLocale locale : locales) {
            if (locale.getLocale().equalsIgnoreCase(wanted))
                return locale.getLocale();
        }
        for (ASAPLocale locale : locales) {
            // The trailing "-" keeps other codes that merely share a prefix from matching. "en"
            // matches "en-GB", but not a code such as "eng".
            if (locale.getLocale().toLowerCase().startsWith(wanted.toLowerCase() + "-"))
                return locale.getLocale();
        }
        // locales is known to be non-empty here.
        return locales.get(0).getLocale();
    }

    /**
     * Drops the knowledge base's own language, so it follows the portal's language again.
     */
    public void refreshLocale(Context context) {
        DeskCommonUtil.getInstance().setKbLanguage(null);
    }

    public SearchScope getSearchScope(Context context) {
        SharedPreferences prefs = ZohoDeskPrefUtil.getInstance(context).getPrefInstance();
        String scope = prefs == null ? null : prefs.getString("kbSearchScope", null);
        // With no preferences or no stored value, the scope is ALL. valueOf throws
        // IllegalArgumentException for a stored name that is not a SearchScope.
        return scope == null ? SearchScope.ALL : SearchScope.valueOf(scope);
    }
}
