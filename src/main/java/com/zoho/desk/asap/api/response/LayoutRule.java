package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * A layout rule: conditions on form values that show fields and sections and make fields mandatory.
 */
public class LayoutRule {
    private String fieldName;
    /**
     * No initializer, so fieldConditions stays null when the answer omits it.
     */
    private ArrayList<LayoutRuleFieldCondition> fieldConditions;

    public String getFieldName() {
        return fieldName;
    }

    public ArrayList<LayoutRuleFieldCondition> getFieldConditions() {
        return fieldConditions;
    }
}
