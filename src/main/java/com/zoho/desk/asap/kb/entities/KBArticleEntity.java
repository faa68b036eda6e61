/*
 * Holds one stored article as a plain data object with getters. The vote is kept as a string:
 * getLikeOrDislike turns it into a numeric code, and setVote records a local vote.
 */
package com.zoho.desk.asap.kb.entities;

/**
 * An article as stored on the device; the fields carry the server's names.
 */
public class KBArticleEntity {

    private String id;
    private String title;
    private String answer;
    private String categoryId;
    private String permalink;
    private String locale;
    private String createdTime;
    private String modifiedTime;
    private long likeCount;
    /**
     * Holds "like", "dislike" or any other value, including null, which counts as not voted.
     */
    private String myVote;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAnswer() {
        return answer;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getPermalink() {
        return permalink;
    }

    public String getLocale() {
        return locale;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public String getModifiedTime() {
        return modifiedTime;
    }

    public long getLikeCount() {
        return likeCount;
    }

    /**
     * 0 not voted, 1 liked, 2 disliked.
     */
    public int getLikeOrDislike() {
        // Comparing on the literal makes a null vote safe; it yields 0.
        return "like".equals(myVote) ? 1 : "dislike".equals(myVote) ? 2 : 0;
    }

    public void setVote(boolean isLike) {
        // Each call with true adds one to likeCount. For example, 5 becomes 6 after setVote(true).
        // A dislike only changes the vote and never lowers the count.
        myVote = isLike ? "like" : "dislike";
        if (isLike)
            likeCount++;
    }
}
