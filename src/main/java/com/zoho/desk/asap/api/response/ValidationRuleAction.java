package com.zoho.desk.asap.api.response;

/**
 * The alert of a validation rule.
 */
public class ValidationRuleAction {
    /**
     * No initializer, so alert is null when the answer omits it.
     */
    private String alert;

    public String getAlert() {
        return alert;
    }
}
