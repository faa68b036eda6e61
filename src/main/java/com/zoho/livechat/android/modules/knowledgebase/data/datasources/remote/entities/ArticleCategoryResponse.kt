package com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities

/** One category as the server lists it. */
data class ArticleCategoryResponse(
    val id: String,
    val name: String?,
    val departmentId: String?,
    val parentCategoryId: String?,
    val articlesCount: Int,
    val childrenCount: Int
)
