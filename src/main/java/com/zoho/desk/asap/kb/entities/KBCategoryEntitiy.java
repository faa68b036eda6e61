/*
 * Holds one stored category or section as a read-only data object. The article and section counts
 * are kept as strings. CategoryDetailsObserver parses them with Integer.parseInt, and
 * DeskKBActivity passes them on unchanged.
 */
package com.zoho.desk.asap.kb.entities;

/**
 * A category (or, with a parent, a section) as stored on the device.
 */
public class KBCategoryEntitiy {

    private String id;
    private String name;
    private String permalink;
    /**
     * Both this and rootCategoryId are passed on to the list fragment when the category is opened.
     */
    private String parentCategoryId;
    private String rootCategoryId;
    private String locale;
    /**
     * Must hold a decimal integer wherever CategoryDetailsObserver parses it.
     */
    private String articlesCount;
    private String sectionsCount;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public String getRootCategoryId() {
        return rootCategoryId;
    }

    public String getLocale() {
        return locale;
    }

    public String getArticlesCount() {
        return articlesCount;
    }

    public String getSectionsCount() {
        return sectionsCount;
    }
}
