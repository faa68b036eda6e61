/*
 * Converts knowledge-base data between the server's responses, the stored entities and the outward
 * shapes: Resource and ResourceCategory, the older SalesIQArticle, and the domain SalesIQResource.
 * Responses become entities before storage and entities become the other shapes when read; list
 * versions map each element, and the nullable-list ones give null for null.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper

import com.google.gson.Gson
import com.zoho.livechat.android.models.SalesIQArticle
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleCategoryEntity
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities.ArticleCategoryResponse
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities.SalesIQArticleResponse
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceCategory

/**
 * ArticleCategoryResponse carries no language, so the code the categories were requested in is
 * stamped on each.
 */
fun List<ArticleCategoryResponse>?.toRoomEntity(languageCode: String?): List<ArticleCategoryEntity>? = this?.map {
    ArticleCategoryEntity(it.id, it.departmentId, it.parentCategoryId, it.name, it.articlesCount, it.childrenCount, languageCode)
}

fun List<SalesIQArticleResponse>?.toRoomEntity(): List<ArticleEntity>? = this?.map { it.toRoomEntity() }

/**
 * The receiver is nullable but !! throws NullPointerException on null. Missing stats give zero
 * counts, the author object is stored as its JSON text for author(gson) to parse back, and
 * device-only fields keep their defaults.
 */
fun SalesIQArticleResponse?.toRoomEntity(): ArticleEntity = ArticleEntity(
    id = this!!.id,
    departmentId = departmentId,
    categoryId = category?.id,
    categoryName = category?.name,
    title = title,
    content = content,
    languageCode = language,
    enabled = enabled,
    viewedCount = stats?.viewed ?: 0,
    likedCount = stats?.liked ?: 0,
    dislikedCount = stats?.disliked ?: 0,
    author = author?.toString(),
    createdTime = createdTime,
    modifiedTime = modifiedTime
)

/**
 * Both list overloads erase to the same JVM signature, so this one needs its own JVM name.
 */
@JvmName("responsesToApiEntity")
fun List<ArticleCategoryResponse>.toApiEntity(): List<ResourceCategory> = map {
    ResourceCategory(it.id, it.name, it.departmentId, it.parentCategoryId, it.articlesCount, it.childrenCount)
}

fun List<ArticleCategoryEntity>.toApiEntity(): List<ResourceCategory> = map {
    ResourceCategory(it.id, it.name, it.departmentId, it.parentCategoryId, it.articlesCount, it.childrenCount)
}

fun List<ArticleCategoryEntity>.toDomainEntity(): List<SalesIQResource.Category> = map {
    SalesIQResource.Category(it.id, it.departmentId, it.parentCategoryId, it.name, it.articlesCount, it.childrenCount)
}

private fun ArticleEntity.stats() = SalesIQResource.Stats(viewedCount, likedCount, dislikedCount)

/**
 * Gson throws JsonSyntaxException if the stored author text is not valid JSON.
 */
private fun ArticleEntity.author(gson: Gson): SalesIQResource.Author? =
    author?.let { gson.fromJson(it, SalesIQResource.Author::class.java) }

/**
 * A category is attached only when categoryId is set; its name may still be null.
 */
fun ArticleEntity.toApiEntity(gson: Gson): Resource = Resource(
    id, departmentId, categoryId?.let { ResourceCategory(it, categoryName) }, title, content, languageCode,
    stats(), author(gson), ratedType, createdTime, modifiedTime
)

fun List<ArticleEntity>.toApiEntity(gson: Gson): List<Resource> = map { it.toApiEntity(gson) }

/**
 * The older shape has no language, author, enabled or rated fields, so those are dropped.
 */
fun List<ArticleEntity>.toOldApiEntity(): List<SalesIQArticle> = map {
    SalesIQArticle(
        it.id, it.title, it.content, it.categoryId, it.categoryName, it.departmentId,
        it.viewedCount, it.likedCount, it.dislikedCount, it.createdTime, it.modifiedTime
    )
}

/**
 * Carries lastViewedTime but not recentlyViewedTimeInSearch.
 */
fun ArticleEntity.toDomainEntity(gson: Gson): SalesIQResource.Data = SalesIQResource.Data(
    id, departmentId, categoryId, categoryName, title, content, languageCode, enabled, ratedType,
    stats(), author(gson), createdTime, modifiedTime, lastViewedTime
)

fun List<ArticleEntity>.toDomainEntity(gson: Gson): List<SalesIQResource.Data> = map { it.toDomainEntity(gson) }
