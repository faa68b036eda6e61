/*
 * Holds an uploaded file's id, name, size and link as read-only strings; size is kept as a string,
 * not a number.
 */
package com.zoho.desk.asap.api.response;

/**
 * An uploaded file as the portal returns it.
 */
public class ASAPAttachment {
    private String id;
    private String name;
    private String size;
    private String href;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getHref() {
        return href;
    }
}
