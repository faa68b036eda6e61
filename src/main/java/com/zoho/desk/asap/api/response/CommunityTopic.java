/*
 * Holds one community topic's details, its author, its tags and its attachments, all read through
 * getters only.
 */
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * A community topic as the portal sends it; content is only filled when the topic is fetched alone.
 */
public class CommunityTopic {
    private String id;
    private String subject;
    private String type;
    private String status;
    private String categoryId;
    private String content;
    private String label;
    private String createdTime;
    /**
     * Stays 0 unless set.
     */
    private int commentCount;
    private CommunityUser creator;
    /**
     * Both lists start empty, so a topic built without them has empty lists, not null ones.
     */
    private List<CommunityTopicTag> tags = new ArrayList<>();
    private List<ASAPAttachment> attachments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getContent() {
        return content;
    }

    public String getLabel() {
        return label;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public CommunityUser getCreator() {
        return creator;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<CommunityTopicTag> getTags() {
        return tags;
    }

    public List<ASAPAttachment> getAttachments() {
        return attachments;
    }
}
