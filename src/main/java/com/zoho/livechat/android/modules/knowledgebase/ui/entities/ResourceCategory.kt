package com.zoho.livechat.android.modules.knowledgebase.ui.entities

/** An article category as the public API gives it. */
data class ResourceCategory(
    val id: String,
    val name: String?,
    val departmentId: String? = null,
    val parentCategoryId: String? = null,
    val articlesCount: Int = 0,
    val childrenCount: Int = 0
)
