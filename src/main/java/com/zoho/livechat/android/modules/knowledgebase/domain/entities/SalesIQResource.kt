/*
 * Models the knowledge-base items the domain layer works with as one sealed family of categories,
 * articles (Data) and departments. Stats and Author are plain value types nested here and carried
 * by an article; they are not subtypes of the family.
 */
package com.zoho.livechat.android.modules.knowledgebase.domain.entities

sealed class SalesIQResource {

    data class Category(
        val id: String,
        val departmentId: String?,
        val parentCategoryId: String?,
        val name: String?,
        val articlesCount: Int,
        val childrenCount: Int
    ) : SalesIQResource()

    data class Data(
        val id: String,
        val departmentId: String?,
        val categoryId: String?,
        val categoryName: String?,
        val title: String?,
        val content: String?,
        val languageCode: String?,
        val enabled: Boolean?,
        val ratedType: String?,
        val stats: Stats,
        val author: Author?,
        val createdTime: Long?,
        val modifiedTime: Long?,
        val lastViewedTime: Long
    ) : SalesIQResource()

    data class Department(val id: String, val name: String?) : SalesIQResource()

    /**
     * Per-article counts for the same three actions that ArticleAction names.
     */
    data class Stats(val viewed: Int, val liked: Int, val disliked: Int)

    data class Author(val id: String?, val name: String?, val imageUrl: String?)
}
