// Stand-in: the sign-in service client's error codes (not the real client library).
package com.zoho.accounts.clientframework;

public enum IAMErrorCodes {
    no_user("No user is signed in");

    private final String description;

    IAMErrorCodes(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
