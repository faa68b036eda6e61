/*
 * Declares the articles store that the knowledge-base use cases depend on, and every operation
 * returns its outcome wrapped in SalesIQResult. The suspend sync calls take department, category,
 * search or article keys and report with a Boolean or Unit result. The getters come in two shapes:
 * domain SalesIQResource values, mostly as Flows for the screens, and Resource, ResourceCategory
 * or ResourceDepartment values for the public API. The settings checks such as classifier flags,
 * author profile, like or dislike, and default language are plain non-suspending calls.
 */
package com.zoho.livechat.android.modules.knowledgebase.domain.repository

import com.zoho.livechat.android.models.SalesIQArticle
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceCategory
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceDepartment
import kotlinx.coroutines.flow.Flow

interface BaseArticlesRepository {
    suspend fun syncArticleCategories(departmentId: String?, parentCategoryId: String?, hasNoArticles: Boolean): SalesIQResult<Boolean>
    suspend fun syncArticles(departmentId: String?, categoryId: String?, searchQuery: String?, isInitialCall: Boolean, languageCode: String?): SalesIQResult<Boolean>
    /**
     * The action, article and language are all nullable, so an implementation has to decide what a
     * missing one means; a present action is identified by its ArticleAction.value.
     */
    suspend fun performAction(articleId: String?, languageCode: String?, action: ArticleAction?): SalesIQResult<Unit>
    suspend fun syncArticle(articleId: String?): SalesIQResult<Unit>
    fun isArticleDepartmentClassifierEnabled(): SalesIQResult<Boolean>
    fun isArticleCategoryClassifierEnabled(): SalesIQResult<Boolean>
    fun canShowAuthorProfileInArticle(): SalesIQResult<Boolean>
    fun canUseDefaultLanguage(): SalesIQResult<Boolean>
    fun getDefaultLanguageForArticles(): SalesIQResult<String>
    fun allowLikeOrDisLikeArticle(): SalesIQResult<Boolean>
    /**
     * This overload is not suspending and hands back a Flow of domain categories narrowed by
     * searchKey, while the suspend overload below returns a one-shot list of public categories and
     * takes a fetchFromRemote flag instead.
     */
    fun getArticleCategories(parentCategoryId: String?, departmentId: String?, searchKey: String?): SalesIQResult<Flow<List<SalesIQResource.Category>>>
    suspend fun getArticleCategories(parentCategoryId: String?, departmentId: String?, fetchFromRemote: Boolean): SalesIQResult<List<ResourceCategory>>
    fun getDepartments(): SalesIQResult<List<SalesIQResource.Department>>
    fun getDepartmentsForApi(): SalesIQResult<List<ResourceDepartment>>
    fun getRecentlyViewedArticles(departmentId: String?, categoryId: String?, fetchOnlyFromChildCategories: Boolean): SalesIQResult<Flow<List<SalesIQResource.Data>>>
    fun getRecentlyViewedArticlesFromSearch(): SalesIQResult<Flow<List<SalesIQResource.Data>>>
    fun getArticles(categoryId: String?, departmentId: String?, searchKey: String?, shouldIgnoreCategoryCheck: Boolean, shouldSearchFromAll: Boolean): SalesIQResult<Flow<List<SalesIQResource.Data>>>
    fun getRelatedArticles(exceptionalIds: List<String>, searchKey: String?): SalesIQResult<Flow<List<SalesIQResource.Data>>>
    fun getArticle(articleId: String): SalesIQResult<Flow<SalesIQResource.Data>>
    /**
     * The flag is named for a retry with the default language when the article is not found; a
     * null Resource inside a successful result is allowed.
     */
    suspend fun getArticleForApi(articleId: String?, fetchWithDefaultLanguageIfArticlesNotExists: Boolean): SalesIQResult<Resource?>
    fun getSingleForApi(articleId: String): SalesIQResult<Flow<Resource>>
    suspend fun checkArticleExists(articleId: String?, fetchFromRemoteIfNotExist: Boolean): SalesIQResult<Boolean>
    /**
     * The paging is given as page and limit; this variant returns public Resource items, while the
     * old-API variant below returns SalesIQArticle items.
     */
    suspend fun getArticlesFromRemote(departmentId: String?, categoryId: String?, searchKey: String?, page: Int, limit: Int, includeChildCategoryResources: Boolean): SalesIQResult<List<Resource>>
    suspend fun getArticlesFromRemoteForOldApi(departmentId: String?, categoryId: String?, searchKey: String?, page: Int, limit: Int): SalesIQResult<List<SalesIQArticle>>
    suspend fun updateLastViewedTime(articleId: String?): SalesIQResult<Unit>
    suspend fun updateRecentlyViewedTimeInSearch(articleId: String?): SalesIQResult<Unit>
    suspend fun clearAllArticlesAndCategories(): SalesIQResult<Unit>
}
