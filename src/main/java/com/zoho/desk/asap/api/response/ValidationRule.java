package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * A validation rule: conditions that block the submit, with the alert shown on fieldName.
 */
public class ValidationRule {
    private String fieldName;
    /**
     * fieldName is where the alert shows; fieldConditions stays null when the answer omits it.
     */
    private ArrayList<ValidationRuleFieldCondition> fieldConditions;

    public String getFieldName() {
        return fieldName;
    }

    public ArrayList<ValidationRuleFieldCondition> getFieldConditions() {
        return fieldConditions;
    }
}
