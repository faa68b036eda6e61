package com.zoho.desk.asap.api.response;

/**
 * Answer of the profile call: the user's details, or a message when the portal has none.
 */
public class DeskUserProfileWrapper {
    /**
     * Check userDetails for null before use; message is then what is left.
     */
    private DeskUserProfile userDetails;
    private String message;

    public DeskUserProfile getUserDetails() {
        return userDetails;
    }

    public String getMessage() {
        return message;
    }
}
