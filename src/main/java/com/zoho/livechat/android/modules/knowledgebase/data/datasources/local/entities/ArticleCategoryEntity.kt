package com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities

/** One stored article category (table article_categories); [languageCode] is the language it was fetched in. */
data class ArticleCategoryEntity(
    val id: String,
    val departmentId: String?,
    val parentCategoryId: String?,
    val name: String?,
    val articlesCount: Int,
    val childrenCount: Int,
    val languageCode: String?
)
