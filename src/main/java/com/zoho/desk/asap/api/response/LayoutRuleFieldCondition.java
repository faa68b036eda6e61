package com.zoho.desk.asap.api.response;

import java.util.ArrayList;

/**
 * Conditions joined by pattern ("(1and2)or3"), with the actions taken when it holds.
 */
public class LayoutRuleFieldCondition {
    /**
     * With no initializers, conditions, pattern and actions are all null when the answer omits
     * them.
     */
    private ArrayList<LayoutRuleCondition> conditions;
    private String pattern;
    private LayoutRuleAction actions;

    public ArrayList<LayoutRuleCondition> getConditions() {
        return conditions;
    }

    public String getPattern() {
        return pattern;
    }

    public LayoutRuleAction getActions() {
        return actions;
    }
}
