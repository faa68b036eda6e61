/*
 * Gives the knowledge base code one shared access point to locally stored articles and article
 * categories, passing every read and write to an ArticlesDao. Each public method wraps its DAO
 * call in runCatching and converts the outcome with toSalesIQResult, so callers receive a
 * SalesIQResult instead of a thrown exception. Suspend methods carry out writes and one-shot
 * reads, while the non-suspend getters hand back Flows for observing data. Instances come only
 * from getInstance, which creates at most one and shares it, with its lazily resolved DAO, among
 * all callers.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.datasources.local

import android.app.Application
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.dao.ArticlesDao
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleCategoryEntity
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import kotlinx.coroutines.flow.Flow

class KnowledgeBaseLocalDataSource private constructor(
    val application: Application
) {

    /**
     * Resolved from the application on first access rather than at construction, so no DAO lookup
     * happens until a method needs it; lazy's default synchronized mode gives concurrent first
     * callers the same reference.
     */
    private val articlesDao: ArticlesDao by lazy { application.articlesDao() }

    /**
     * Which rows are cleared, as picked by department, parent category and the ignore flag, and
     * the clear-then-insert sequence itself, are decided in the DAO; any exception it throws is
     * captured into the returned result.
     */
    suspend fun clearAndInsertArticleCategories(
        departmentId: String?,
        parentCategoryId: String?,
        shouldIgnoreCategoryCheck: Boolean,
        articleCategoryEntities: List<ArticleCategoryEntity>?
    ): SalesIQResult<Unit> = runCatching {
        articlesDao.clearAndInsertArticleCategories(
            departmentId,
            parentCategoryId,
            shouldIgnoreCategoryCheck,
            articleCategoryEntities
        )
    }.toSalesIQResult()

    suspend fun clearAndInsertArticles(
        departmentId: String?,
        parentCategoryId: String?,
        shouldIgnoreCategoryCheck: Boolean,
        articles: List<ArticleEntity>?
    ): SalesIQResult<Unit> = runCatching {
        articlesDao.clearAndInsertArticles(
            departmentId,
            parentCategoryId,
            shouldIgnoreCategoryCheck,
            articles
        )
    }.toSalesIQResult()

    /**
     * Stored content is kept by default (a listing has none); pass true when the articles are full data.
     */
    suspend fun insertArticles(
        articles: List<ArticleEntity>?,
        isFullData: Boolean = false
    ): SalesIQResult<Unit> = runCatching {
        articlesDao.insertArticles(articles, isFullData)
    }.toSalesIQResult()

    /**
     * runCatching only covers building the Flow, so an exception raised later while a collector
     * runs the query is not caught here and reaches the collector instead.
     */
    fun getArticleCategories(
        parentCategoryId: String?,
        departmentId: String?,
        searchKey: String?,
        shouldIgnoreCountCheck: Boolean = false
    ): SalesIQResult<Flow<List<ArticleCategoryEntity>>> = runCatching {
        articlesDao.getArticleCategories(parentCategoryId, departmentId, searchKey, shouldIgnoreCountCheck)
    }.toSalesIQResult()

    /**
     * departmentId and searchKey default to null, but shouldSearchFromAll and
     * resourceDepartmentIds have no defaults and must always be supplied.
     */
    fun getArticles(
        categoryId: String?,
        departmentId: String? = null,
        searchKey: String? = null,
        shouldIgnoreCategoryCheck: Boolean = false,
        shouldSearchFromAll: Boolean,
        resourceDepartmentIds: List<String>
    ): SalesIQResult<Flow<List<ArticleEntity>>> = runCatching {
        articlesDao.getArticles(
            categoryId,
            departmentId,
            searchKey,
            shouldIgnoreCategoryCheck,
            shouldSearchFromAll,
            resourceDepartmentIds
        )
    }.toSalesIQResult()

    fun getRelatedArticles(
        exceptionalIds: List<String>,
        searchKey: String? = null,
        resourceDepartmentIds: List<String>
    ): SalesIQResult<Flow<List<ArticleEntity>>> = runCatching {
        articlesDao.getRelatedArticles(exceptionalIds, searchKey, resourceDepartmentIds)
    }.toSalesIQResult()

    /**
     * Unlike the Flow-returning overload of the same name, this suspend version returns a single
     * snapshot of the rows for the given ids and does not keep observing them.
     */
    suspend fun getArticles(ids: List<String>?): SalesIQResult<List<ArticleEntity>> = runCatching {
        articlesDao.getArticles(ids)
    }.toSalesIQResult()

    fun getArticle(articleId: String?): SalesIQResult<Flow<ArticleEntity>> = runCatching {
        articlesDao.getArticle(articleId)
    }.toSalesIQResult()

    /**
     * limit is handed to the DAO unchanged; this method applies no bound or check of its own.
     */
    fun getRecentlyViewedArticles(
        departmentId: String? = null,
        categoryId: String?,
        fetchOnlyFromChildCategories: Boolean = false,
        shouldIgnoreCategoryCheck: Boolean,
        resourceDepartmentIds: List<String>,
        limit: Int
    ): SalesIQResult<Flow<List<ArticleEntity>>> = runCatching {
        articlesDao.getRecentlyViewedArticles(
            departmentId,
            categoryId,
            fetchOnlyFromChildCategories,
            shouldIgnoreCategoryCheck,
            resourceDepartmentIds,
            limit
        )
    }.toSalesIQResult()

    fun getRecentlyViewedArticlesFromSearch(resourceDepartmentIds: List<String>): SalesIQResult<Flow<List<ArticleEntity>>> = runCatching {
        articlesDao.getRecentlyViewedArticlesFromSearch(resourceDepartmentIds)
    }.toSalesIQResult()

    suspend fun updateLastViewedTime(articleId: String?, time: Long): SalesIQResult<Unit> = runCatching {
        articlesDao.updateLastViewedArticleTime(articleId, time)
    }.toSalesIQResult()

    /**
     * The DAO method it calls is named updateRatedType; the article id and type string pass
     * through unchanged.
     */
    suspend fun updateRatedTyped(articleId: String?, type: String?): SalesIQResult<Unit> = runCatching {
        articlesDao.updateRatedType(articleId, type)
    }.toSalesIQResult()

    suspend fun incrementViewCount(articleId: String?, articleAction: ArticleAction?): SalesIQResult<Unit> = runCatching {
        articlesDao.incrementActionViewCount(articleId, articleAction)
    }.toSalesIQResult()

    suspend fun updateRecentlyViewedTimeInSearch(articleId: String?, time: Long): SalesIQResult<Unit> = runCatching {
        articlesDao.updateRecentlyViewedTimeInSearch(articleId, time)
    }.toSalesIQResult()

    /**
     * Articles are deleted before categories; if the article delete throws, the category clear
     * never runs and that failure is what the result carries.
     */
    suspend fun clearAllArticlesAndCategories(): SalesIQResult<Unit> = runCatching {
        articlesDao.deleteAllArticles()
        articlesDao.clearAllCategories()
    }.toSalesIQResult()

    suspend fun deleteArticle(id: String?): SalesIQResult<Unit> = runCatching {
        articlesDao.deleteArticle(id)
    }.toSalesIQResult()

    companion object {
        // Volatile makes an instance written inside the lock visible to threads that read it on
        // the lock-free fast path.
        @Volatile
        private var instance: KnowledgeBaseLocalDataSource? = null
        private var lock = Any()

        // The first Application passed wins, and later arguments are ignored. Example: threads A
        // and B both read null, A takes the lock and creates the instance, then B rechecks inside
        // the lock, finds A's instance and returns it.
        fun getInstance(application: Application): KnowledgeBaseLocalDataSource {
            return instance ?: synchronized(lock) {
                instance ?: KnowledgeBaseLocalDataSource(application).also {
                    instance = it
                }
            }
        }
    }
}
