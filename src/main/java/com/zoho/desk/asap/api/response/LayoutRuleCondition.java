/*
 * Holds the name of the field to check, the name of the condition, and a list of values, so one
 * condition can compare against several values.
 */
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * One comparison of a field's value.
 */
public class LayoutRuleCondition {
    private String fieldName;
    private String condition;
    private ArrayList<String> value;

    public String getFieldName() {
        return fieldName;
    }

    public String getCondition() {
        return condition;
    }

    public ArrayList<String> getValue() {
        return value;
    }
}
