package com.zoho.desk.asap.common.entities;

/**
 * A search text the user submitted, kept to be offered again as a suggestion.
 */
public class DeskSearchHistoryEntity {

    private String searchString;

    public DeskSearchHistoryEntity(String searchString) {
        // The text is stored as given; null or empty text is not rejected.
        this.searchString = searchString;
    }

    public String getSearchString() {
        return searchString;
    }
}
