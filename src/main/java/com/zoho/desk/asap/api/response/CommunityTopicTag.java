package com.zoho.desk.asap.api.response;

/**
 * A tag of a community topic.
 */
public class CommunityTopicTag {
    /**
     * No equals is defined, so two tags with one name are unequal.
     */
    private String name;

    public String getName() {
        return name;
    }
}
