package com.zoho.livechat.android.modules.knowledgebase.ui.entities

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource

/** An article as the public API gives it. */
data class Resource(
    val id: String,
    val departmentId: String?,
    val category: ResourceCategory?,
    val title: String?,
    val content: String?,
    val languageCode: String?,
    val stats: SalesIQResource.Stats,
    val author: SalesIQResource.Author?,
    val ratedType: String?,
    val createdTime: Long?,
    val modifiedTime: Long?
)
