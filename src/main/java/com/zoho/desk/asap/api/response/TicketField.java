/*
 * Describes one ticket-form field: its identity, type, limits, allowed values and default value,
 * plus a map that links each picklist value to what the dependent fields offer. The mandatory flag
 * and the default value have setters, so both can change after the field is loaded.
 */
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A field of the ticket form. dependancyMappingResponse maps a value of this picklist to the
 * dependent fields' ids and the values they offer for it.
 */
public class TicketField {
    private String id;
    private String apiName;
    private String displayLabel;
    private String type;
    private boolean isCustomField;
    private boolean isMandatory;
    private boolean isReadOnly;
    private int maxLength;
    private int decimalPlaces;
    private ArrayList<String> allowedValues;
    private String defaultValue;
    /**
     * For example, a key "Mobile" that holds {"f2": ["iOS", "Android"]} means that when this field
     * is "Mobile", field f2 offers those two values.
     */
    private Map<String, Map<String, List<String>>> dependancyMappingResponse;

    public String getId() {
        return id;
    }

    public String getApiName() {
        return apiName;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public String getType() {
        return type;
    }

    public boolean isCustomField() {
        return isCustomField;
    }

    public boolean isMandatory() {
        return isMandatory;
    }

    public void setMandatory(boolean mandatory) {
        isMandatory = mandatory;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getDecimalPlaces() {
        return decimalPlaces;
    }

    public ArrayList<String> getAllowedValues() {
        return allowedValues;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Map<String, Map<String, List<String>>> getDependancyMappingResponseMap() {
        // Never returns null. When the map is missing, each call returns a new empty map, so
        // writes to that map are not kept.
        return dependancyMappingResponse != null ? dependancyMappingResponse : new HashMap<String, Map<String, List<String>>>();
    }
}
