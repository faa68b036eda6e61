/*
 * Wraps a list of knowledge-base categories; the list is empty, not null, when the object is built
 * without data.
 */
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

public class KBCategoriesList {

    private ArrayList<KBCategory> data = new ArrayList<>();

    public ArrayList<KBCategory> getData() {
        return data;
    }
}
