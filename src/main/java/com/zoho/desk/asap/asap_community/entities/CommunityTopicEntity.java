package com.zoho.desk.asap.asap_community.entities;

import com.zoho.desk.asap.api.response.CommunityTopic;

/**
 * A topic as the community screens hold it; contentLoaded tells whether its content was shown.
 */
public class CommunityTopicEntity extends CommunityTopic {
    /**
     * Read from the topic's JSON by Gson; false when absent.
     */
    private boolean contentLoaded;

    public boolean isContentLoaded() {
        return contentLoaded;
    }
}
