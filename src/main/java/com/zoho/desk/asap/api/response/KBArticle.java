package com.zoho.desk.asap.api.response;

/**
 * A knowledge-base article in one locale. myVote is "like", "dislike" or null for the asking user.
 */
public class KBArticle {

    private String id;
    private String title;
    private String answer;
    private String categoryId;
    private String permalink;
    private String locale;
    private String createdTime;
    private String modifiedTime;
    /**
     * A long, so large counts fit; a missing count reads as 0.
     */
    private long likeCount;
    private String myVote;
}
