/*
 * Holds one comment or reply on a community topic, with its author and attachments, read through
 * getters only.
 */
package com.zoho.desk.asap.api.response;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment of a community topic, or a reply to one (then commentId names the comment).
 */
public class CommunityTopicComment {
    private String id;
    private String commentId;
    private boolean isReply;
    private String content;
    private String createdTime;
    private CommunityUser creator;
    /**
     * Starts as an empty list, so a comment built without attachments returns an empty list, not
     * null.
     */
    private List<ASAPAttachment> attachments = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getCommentId() {
        return commentId;
    }

    public boolean isReply() {
        return isReply;
    }

    public String getContent() {
        return content;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public CommunityUser getCreator() {
        return creator;
    }

    public List<ASAPAttachment> getAttachments() {
        return attachments;
    }
}
