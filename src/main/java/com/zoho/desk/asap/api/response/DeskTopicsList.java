package com.zoho.desk.asap.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of community topics and the total count behind it.
 */
public class DeskTopicsList {
    /**
     * count is the total behind the page, so it can exceed data.size().
     */
    private int count;
    private List<CommunityTopic> data = new ArrayList<>();

    public int getCount() {
        return count;
    }

    public List<CommunityTopic> getData() {
        return data;
    }
}
