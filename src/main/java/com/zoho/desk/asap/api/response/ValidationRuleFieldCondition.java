package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * Conditions joined by pattern, with the alert shown when it holds.
 */
public class ValidationRuleFieldCondition {
    /**
     * pattern joins the conditions as in LayoutRuleFieldCondition; all three fields are null when
     * omitted.
     */
    private ArrayList<ValidationRuleCondition> conditions;
    private String pattern;
    private ValidationRuleAction actions;

    public ArrayList<ValidationRuleCondition> getConditions() {
        return conditions;
    }

    public String getPattern() {
        return pattern;
    }

    public ValidationRuleAction getActions() {
        return actions;
    }
}
