package com.zoho.desk.asap.api.response;

/**
 * A knowledge-base category; a category with a parent is a section.
 */
public class KBCategory {

    private String id;
    private String name;
    private String permalink;
    private String parentCategoryId;
    private String rootCategoryId;
    private String locale;
    /**
     * Counts are ints, so a missing count reads as 0.
     */
    private int articlesCount;
    private int sectionsCount;
}
