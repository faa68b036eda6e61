/*
 * Holds the user's id, name and email. ZohoDeskPrefUtil stores this object as JSON and reads it
 * back.
 */
package com.zoho.desk.asap.api.response;

/**
 * The signed-in user's portal profile.
 */
public class DeskUserProfile {
    private String id;
    private String name;
    private String email;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
