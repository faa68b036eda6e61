package com.zoho.desk.asap.kb.entities;

/**
 * An article's attachment as stored on the device (the portal's field names).
 */
public class KBArticleAttachmentEntity {

    /**
     * Gson fills these fields from JSON. Only the id is read here, as part of the stored key.
     */
    private String id;
    private String name;
    private String size;
    private String href;

    public String getId() {
        return id;
    }
}
