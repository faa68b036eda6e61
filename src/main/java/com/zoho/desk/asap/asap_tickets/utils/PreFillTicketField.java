package com.zoho.desk.asap.asap_tickets.utils;

/**
 * A value the host app gives a ticket field before the form opens; a field that is not editable
 * keeps the value locked.
 */
public class PreFillTicketField {
    private final String fieldApiName;
    private final Object fieldValue;
    private final boolean editable;

    public PreFillTicketField(String fieldApiName, Object fieldValue, boolean editable) {
        this.fieldApiName = fieldApiName;
        this.fieldValue = fieldValue;
        this.editable = editable;
    }

    public String getFieldApiName() {
        return fieldApiName;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public boolean isEditable() {
        return editable;
    }
}
