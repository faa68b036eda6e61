/*
 * Holds a department's id, its internal name, and a separate name used for the customer portal.
 */
package com.zoho.desk.asap.api.response;

/**
 * A help-desk department.
 */
public class Department {
    private String id;
    private String name;
    private String nameInCustomerPortal;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNameInCustomerPortal() {
        return nameInCustomerPortal;
    }
}
