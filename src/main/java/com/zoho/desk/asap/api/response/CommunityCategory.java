/*
 * Carries one community forum's fields, with a getter and a setter for each, so code can build or
 * change a category as well as read one.
 */
package com.zoho.desk.asap.api.response;

import java.util.List;

/**
 * A community forum; a sub-forum names its forum in parentCategoryId. permissions holds "POST" and
 * "RESPOND" when restricted, null when not.
 */
public class CommunityCategory {
    private String id;
    private String name;
    private String parentCategoryId;
    /**
     * isLocked and postCount start as false and 0 until something sets them.
     */
    private boolean isLocked;
    private int postCount;
    private List<String> permissions;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentCategoryId() {
        return parentCategoryId;
    }

    public void setParentCategoryId(String parentCategoryId) {
        this.parentCategoryId = parentCategoryId;
    }

    public boolean isLocked() {
        return isLocked;
    }

    /**
     * The setter drops the "is" prefix, while the getter is isLocked().
     */
    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public int getPostCount() {
        return postCount;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it change this category.
     */
    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
