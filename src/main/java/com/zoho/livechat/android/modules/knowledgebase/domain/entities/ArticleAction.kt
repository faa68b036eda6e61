package com.zoho.livechat.android.modules.knowledgebase.domain.entities

/** What a visitor did with an article; [value] is what the server and the stored rated type take. */
enum class ArticleAction(val value: String) {
    /**
     * value is the path segment of the vote call, so renaming it changes the request.
     */
    Liked("liked"),
    Disliked("disliked"),
    Viewed("viewed")
}
