/*
 * Holds six independent permission flags, each with a plain getter and setter.
 */
package com.zoho.desk.asap.asap_community.utils;

/**
 * What the app lets users do in the community; set on CommunityUtil, null allows everything.
 */
public class ZDPCommunityConfiguration {
    /**
     * Every flag starts true, so a new configuration permits all actions until a setter turns one
     * off.
     */
    private boolean topicAddAllowed = true;
    private boolean topicEditAllowed = true;
    private boolean topicDeleteAllowed = true;
    private boolean replyAllowed = true;
    private boolean replyEditAllowed = true;
    private boolean replyDeleteAllowed = true;

    public boolean isTopicAddAllowed() {
        return topicAddAllowed;
    }

    public void setTopicAddAllowed(boolean allowed) {
        topicAddAllowed = allowed;
    }

    public boolean isTopicEditAllowed() {
        return topicEditAllowed;
    }

    public void setTopicEditAllowed(boolean allowed) {
        topicEditAllowed = allowed;
    }

    public boolean isTopicDeleteAllowed() {
        return topicDeleteAllowed;
    }

    public void setTopicDeleteAllowed(boolean allowed) {
        topicDeleteAllowed = allowed;
    }

    /**
     * The reply flags are separate from the topic flags, so each can be set without changing the
     * others.
     */
    public boolean isReplyAllowed() {
        return replyAllowed;
    }

    public void setReplyAllowed(boolean allowed) {
        replyAllowed = allowed;
    }

    public boolean isReplyEditAllowed() {
        return replyEditAllowed;
    }

    public void setReplyEditAllowed(boolean allowed) {
        replyEditAllowed = allowed;
    }

    public boolean isReplyDeleteAllowed() {
        return replyDeleteAllowed;
    }

    public void setReplyDeleteAllowed(boolean allowed) {
        replyDeleteAllowed = allowed;
    }
}
