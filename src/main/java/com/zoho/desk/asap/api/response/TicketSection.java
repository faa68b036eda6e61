package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * A section of the ticket form with its fields.
 */
public class TicketSection {
    private String sectionName;
    /**
     * No initializer, so fields is null when a section arrives without any.
     */
    private ArrayList<TicketField> fields;

    public String getSectionName() {
        return sectionName;
    }

    public ArrayList<TicketField> getFields() {
        return fields;
    }
}
