package com.zoho.desk.asap.common.entities;

/**
 * A search text the user submitted, kept to be offered again as a suggestion.
 */
public class DeskSearchHistoryEntity {

    private String searchString;
    private long time;

    public DeskSearchHistoryEntity(String searchString, long time) {
        this.searchString = searchString;
        this.time = time;
    }

    public String getSearchString() {
        return searchString;
    }

    public long getTime() {
        return time;
    }
}
