/*
 * Holds a product's id and name, read through getters only.
 */
package com.zoho.desk.asap.api.response;

/**
 * A product of a department.
 */
public class Product {
    private String id;
    private String productName;

    public String getId() {
        return id;
    }

    public String getProductName() {
        return productName;
    }
}
