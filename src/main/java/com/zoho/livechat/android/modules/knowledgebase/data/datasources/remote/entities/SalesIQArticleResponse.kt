package com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities

import com.google.gson.JsonObject

/** One article as the server gives it; a listing leaves [content] out. [author] is kept as sent. */
data class SalesIQArticleResponse(
    val id: String,
    val departmentId: String?,
    val category: Category?,
    val title: String?,
    val content: String?,
    val language: String?,
    val enabled: Boolean?,
    val stats: Stats?,
    val author: JsonObject?,
    val createdTime: Long?,
    val modifiedTime: Long?
) {
    /**
     * Both fields may be null; a missing category stores null categoryId and categoryName.
     */
    data class Category(val id: String?, val name: String?)

    /**
     * A missing stats object stores zero counts.
     */
    data class Stats(val viewed: Int, val liked: Int, val disliked: Int)
}
