package com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities

/**
 * One stored article (table articles). [author] is the server's author object as JSON; [lastViewedTime],
 * [recentlyViewedTimeInSearch] and [ratedType] are kept only on the device.
 */
data class ArticleEntity(
    val id: String,
    val departmentId: String?,
    val categoryId: String?,
    val categoryName: String?,
    val title: String?,
    val content: String?,
    val languageCode: String?,
    val enabled: Boolean?,
    val viewedCount: Int = 0,
    val likedCount: Int = 0,
    val dislikedCount: Int = 0,
    val author: String? = null,
    val createdTime: Long? = null,
    val modifiedTime: Long? = null,
    val ratedType: String? = null,
    val lastViewedTime: Long = 0,
    val recentlyViewedTimeInSearch: Long = 0
)
