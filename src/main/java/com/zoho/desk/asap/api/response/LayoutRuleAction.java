/*
 * Holds three lists of names: the fields and the sections to reveal, and the fields to require. A
 * list that is never set stays null, not empty.
 */
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * What a layout rule does when its condition holds.
 */
public class LayoutRuleAction {
    private ArrayList<String> showFields;
    private ArrayList<String> showSections;
    private ArrayList<String> setMandatoryFields;

    public ArrayList<String> getShowFields() {
        return showFields;
    }

    public ArrayList<String> getShowSections() {
        return showSections;
    }

    public ArrayList<String> getSetMandatoryFields() {
        return setMandatoryFields;
    }
}
