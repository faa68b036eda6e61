package com.zoho.desk.asap.api.response;

/**
 * The author of a community topic or comment.
 */
public class CommunityUser {
    private String id;
    private String name;
    /**
     * Kept as the portal's string; nothing here checks its form.
     */
    private String photoURL;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhotoURL() {
        return photoURL;
    }
}
