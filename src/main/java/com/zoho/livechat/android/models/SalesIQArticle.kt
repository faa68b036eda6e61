package com.zoho.livechat.android.models

/** An article in the older form of the public API. */
data class SalesIQArticle(
    val id: String,
    val title: String?,
    val content: String?,
    val categoryId: String?,
    val categoryName: String?,
    val departmentId: String?,
    val viewCount: Int,
    val likeCount: Int,
    val dislikeCount: Int,
    val createdTime: Long?,
    val modifiedTime: Long?
)
