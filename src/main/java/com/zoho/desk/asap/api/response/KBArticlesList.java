package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * A page of articles; a search that asks for sections also gets the matching sections.
 */
public class KBArticlesList {

    private ArrayList<KBArticle> data = new ArrayList<>();
    /**
     * No initializer, unlike data, so this is null when the search did not ask for sections.
     */
    private ArrayList<KBCategory> sections;

    public ArrayList<KBArticle> getData() {
        return data;
    }

    public ArrayList<KBCategory> getSections() {
        return sections;
    }
}
