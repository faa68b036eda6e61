package com.zoho.desk.asap.api.response;

/**
 * A help centre's preferences as the portal returns them; the session hands them on unread.
 */
public class HCPreferences {
}
