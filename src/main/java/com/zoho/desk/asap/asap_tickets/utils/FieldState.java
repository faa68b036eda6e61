package com.zoho.desk.asap.asap_tickets.utils;

/**
 * The current value of one form field, with its type and the view that shows it (null for a value
 * that has no view, such as a hidden pre-fill).
 */
public class FieldState {
    public String type;
    public Object view;
    public String value;

    public FieldState(String type, Object view, String value) {
        this.type = type;
        this.view = view;
        this.value = value;
    }
}
