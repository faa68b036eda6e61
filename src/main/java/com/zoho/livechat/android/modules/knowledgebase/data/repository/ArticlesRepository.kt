/*
 * Syncs knowledge-base articles and article categories from a remote source into a local store,
 * and serves the stored data as flows or lists. Category calls send the screen name and the value
 * read by getLsid, while article calls send the encrypted app id; both are read from local
 * preferences on every access. The language code is an explicit argument or the SDK language. When
 * the default-language preference is on and the first call fails with a language-related code or
 * returns nothing useful, the call is retried with the default article language. Remote results
 * are written to the local store before any read-back, and read methods map stored rows to domain
 * or API entities. One shared instance comes from getInstance, and each data source is built
 * lazily on first use.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.repository

import android.app.Application
import com.google.gson.Gson
import com.zoho.livechat.android.config.LDChatConfig
import com.zoho.livechat.android.models.SalesIQArticle
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.common.data.remote.responses.toSalesIQResult
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.common.ui.entities.SalesIQError
import com.zoho.livechat.android.modules.commonpreferences.data.inmemory.CommonPreferencesInMemoryDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.repositories.mappers.getValue
import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.KnowledgeBaseLocalDataSource
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.entities.ArticleEntity
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.KnowledgeBaseRemoteDataSource
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities.ArticleCategoryResponse
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities.SalesIQArticleResponse
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toApiEntity
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toDomainEntity
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toRoomEntity
import com.zoho.livechat.android.modules.knowledgebase.data.repository.mapper.toOldApiEntity
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.domain.repository.BaseArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceCategory
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.ResourceDepartment
import com.zoho.salesiqembed.ktx.isNotNull
import com.zoho.salesiqembed.ktx.isNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * Only the companion's getInstance can build this class, so all callers share one repository and
 * its lazily built data sources.
 */
internal class ArticlesRepository private constructor(application: Application): BaseArticlesRepository {

    /**
     * Each data source is built by its provider on first access, so constructing the repository
     * makes no provider calls.
     */
    private val knowledgeBaseRemoteDataSource: KnowledgeBaseRemoteDataSource by lazy {
        knowledgeBaseRemoteDataSourceProvider()
    }
    private val knowledgeBaseLocalDataSource: KnowledgeBaseLocalDataSource by lazy {
        knowledgeBaseLocalDataSourceProvider(application)
    }
    private val commonPreferencesLocalDataSource: CommonPreferencesLocalDataSource by lazy {
        commonPreferencesLocalDataSourceProvider(application)
    }
    private val commonPreferencesInMemoryDataSource: CommonPreferencesInMemoryDataSource by lazy {
        commonPreferencesInMemoryDataSourceProvider()
    }

    /**
     * Read from DataModule on every access, not cached in this class.
     */
    private val gson: Gson
        get() = DataModule.getGson()

    /**
     * Each of these three getters re-reads local preferences on every access, so a null check and
     * a later !! read the preference twice.
     */
    private val screenName: String?
        get() = commonPreferencesLocalDataSource.getScreenName()
    private val encryptedAppId: String?
        get() = commonPreferencesLocalDataSource.getAppId()
    /**
     * This lsid-based value goes to category calls, while article calls use encryptedAppId.
     */
    private val appId: String?
        get() = commonPreferencesLocalDataSource.getLsid()

    /**
     * Fetches categories for a department and parent pair in the SDK language and stores them. It
     * returns success(true) when any category has articles or children; otherwise the fallback
     * decides. With hasNoArticles set, the stored articles for that scope are cleared first.
     */
    override suspend fun syncArticleCategories(
        departmentId: String?,
        parentCategoryId: String?,
        hasNoArticles: Boolean
    ): SalesIQResult<Boolean> {
        // Fails early, with no remote call, when the screen name or lsid is missing.
        if (!screenName.isNotNull() || !appId.isNotNull()) return SalesIQResult.failure(Throwable("Screen name or app Id is null"))

        val response = knowledgeBaseRemoteDataSource.getArticleCategories(
            screenName = screenName!!,
            appId = appId!!,
            languageCode = getLanguageCodeForArticles(),
            departmentId = departmentId,
            parentCategoryId = parentCategoryId
        )

        if (response.isSuccess) {
            if (hasNoArticles) {
                // Passing an empty list turns clear-and-insert into a plain clear of the articles
                // stored for this scope.
                knowledgeBaseLocalDataSource.clearAndInsertArticles(
                    departmentId = departmentId,
                    parentCategoryId = parentCategoryId,
                    shouldIgnoreCategoryCheck = !commonPreferencesLocalDataSource.isArticleCategoryClassifierEnabled(),
                    articles = listOf()
                )
            }

            // Categories are stored even when none has content, so a later fallback insert
            // replaces them only if its own call succeeds.
            insertArticleCategories(departmentId, parentCategoryId, response.data)
            // Example: categories with counts (articles 0, children 2) and (0, 0) give true here;
            // if every category is (0, 0), the fallback runs.
            if (response.data?.any { it.articlesCount > 0 || it.childrenCount > 0 } == true) {
                return SalesIQResult.success(true)
            } else {
                return handleArticleCategoryFallback(response, departmentId, parentCategoryId)
            }
        } else {
            return handleArticleCategoryFallback(response, departmentId, parentCategoryId)
        }
    }

    /**
     * Decides whether to retry in the default language, stores a successful retry, and reports
     * true only when the retried categories include one with articles or children. Without a
     * retry, the original error is turned into the result.
     */
    private suspend fun handleArticleCategoryFallback(
        response: SalesIQResponse<List<ArticleCategoryResponse>>, departmentId: String?,
        parentCategoryId: String?
    ): SalesIQResult<Boolean> {
        // A null error means the first call succeeded but had no category with content, so the
        // default language is tried when the preference allows it. Otherwise the fallback depends
        // on the error and preferences.
        if ((response.error == null && commonPreferencesLocalDataSource.getCanUseDefaultLanguageForArticles()) || shouldNeedToMakeFallbackArticleCategoryCall(response)) {
            // This retry uses the default article language directly, not the SDK language.
            val newResponse = knowledgeBaseRemoteDataSource.getArticleCategories(
                screenName = screenName!!,
                appId = appId!!,
                languageCode = commonPreferencesLocalDataSource.getDefaultLanguageForArticles(),
                departmentId = departmentId,
                parentCategoryId = parentCategoryId
            )
            if(newResponse.isSuccess) {
                // The fallback flag makes the stored entities carry the default language code
                // instead of the SDK language.
                insertArticleCategories(
                    departmentId = departmentId,
                    parentCategoryId = parentCategoryId,
                    categories = newResponse.data,
                    isDataReceivedFromFallbackHandling = true)
            }
            if (newResponse.isSuccess) {
                // Example: a retry returning one category with 3 articles gives success(true); one
                // returning only (0, 0) categories gives success(false).
                val articlesSynced = newResponse.data?.find { it.articlesCount > 0 || it.childrenCount > 0 } != null
                return SalesIQResult.success(articlesSynced)
            }

            // If converting the error still yields a success result, its data is forced to false
            // so callers never read a true sync from a failed call.
            val errorResult: SalesIQResult<Boolean> = newResponse.error!!.toSalesIQResult()
            if (errorResult.isSuccess) {
                return errorResult.copy(data = false)
            }

            return errorResult
        }

        val errorResult: SalesIQResult<Boolean> = response.error!!.toSalesIQResult()
        if (errorResult.isSuccess) {
            return errorResult.copy(data = false)
        }

        return errorResult
    }

    /**
     * True only when the default-language preference is on and the response is a
     * language-not-enabled, unsupported-code or invalid-language-id error, or a success whose
     * categories all have zero articles and zero children. An empty list also passes the all
     * check, so the isEmpty branch and the all branch agree on empty data.
     */
    private fun shouldNeedToMakeFallbackArticleCategoryCall(response: SalesIQResponse<List<ArticleCategoryResponse>>): Boolean {
        return  (commonPreferencesLocalDataSource.getCanUseDefaultLanguageForArticles()) &&
                (response.error?.code == SalesIQError.KnowledgeBase.LanguageNotEnabled().code ||
                response.error?.code == SalesIQError.KnowledgeBase.UnsupportedArticleLanguageCode().code ||
                response.error?.code == SalesIQError.KnowledgeBase.InvalidArticleLanguageId().code ||
                (response.isSuccess && response.data?.isEmpty() == true) ||
                (response.isSuccess && response.data?.all { it.articlesCount <= 0 && it.childrenCount <=0 } == true))
    }

    /**
     * Replaces the stored categories for the department and parent pair. Entities are tagged with
     * the default language when isDataReceivedFromFallbackHandling is set, and otherwise with the
     * SDK language. The category check is ignored when the category classifier is off.
     */
    private suspend fun insertArticleCategories(
        departmentId: String?,
        parentCategoryId: String?,
        categories: List<ArticleCategoryResponse>?,
        isDataReceivedFromFallbackHandling: Boolean  = false
    ) {
        knowledgeBaseLocalDataSource.clearAndInsertArticleCategories(
            departmentId = departmentId,
            parentCategoryId = parentCategoryId,
            shouldIgnoreCategoryCheck = !commonPreferencesLocalDataSource.isArticleCategoryClassifierEnabled(),
            articleCategoryEntities = categories.toRoomEntity(
                getLanguageCodeForArticles(
                    isFromFallbackCall = isDataReceivedFromFallbackHandling)
            )
        )
    }

    /**
     * Fetches one page of articles and stores it. It returns true when the page holds at least one
     * enabled article. The page number is 1 on an initial call; otherwise it comes from the
     * in-memory map under the sync key, which this method reads but never writes. Only listings
     * without a search query get the default-language fallback.
     */
    override suspend fun syncArticles(
        departmentId: String?,
        categoryId: String?,
        searchQuery: String?,
        isInitialCall: Boolean,
        languageCode: String?
    ): SalesIQResult<Boolean> {
        // This guard checks the lsid, but the fetch below reads encryptedAppId with !!.
        if (!screenName.isNotNull() || !appId.isNotNull()) return SalesIQResult.failure(Throwable("Screen name or app Id is null"))

        // Example: department "d1", category "" and search null give the key "d1".
        val syncKey = getSyncKey(departmentId, categoryId, searchQuery)
        val pageNumber = if (isInitialCall) {
            1
        } else {
            commonPreferencesInMemoryDataSource.getNextArticlesSyncPageNumbers()[syncKey] ?: 1
        }

        // The code is resolved here and again inside getArticlesResponseFromRemote. A non-null
        // code comes back unchanged, and a null one resolves to the SDK language both times.
        var response = getArticlesResponseFromRemote(departmentId, categoryId, searchQuery, pageNumber, languageCode = getLanguageCodeForArticles(languageCode))

        if (searchQuery.isNullOrEmpty()) {
            if (!response.isSuccess) {
                // A missing error is replaced by code -1, which matches none of the language
                // codes, so onArticleSyncFailure hands the original response back.
                val error = response.error ?: SalesIQResponse.Error(
                    error = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error(code = -1, message = "Error is null")
                    )
                )
                response = onArticleSyncFailure(error, response, departmentId, categoryId, searchQuery, pageNumber)
            }

            if (response.isSuccess && response.data?.isEmpty() == true) {
                // Passing null as the error lets an empty first page be retried in the default
                // language when the preference allows.
                response = onArticleSyncFailure(null, response, departmentId, categoryId, searchQuery, pageNumber)
            }
        }

        if (response.isSuccess) {
            val articles = response.data
            // Only the first page of a non-search listing clears the scope before inserting. Later
            // pages and search results are added on top of what is stored.
            if (pageNumber ==1 && searchQuery.isNullOrEmpty()) {
                knowledgeBaseLocalDataSource.clearAndInsertArticles(
                    departmentId = departmentId,
                    parentCategoryId = categoryId,
                    shouldIgnoreCategoryCheck = !commonPreferencesLocalDataSource.isArticleCategoryClassifierEnabled(),
                    articles = articles.toRoomEntity()
                )
            } else {
                knowledgeBaseLocalDataSource.insertArticles(
                    articles = articles.toRoomEntity()
                )
            }
        }

        if (response.isSuccess) {
            // Example: a page whose articles all have enabled false or null is stored but still
            // returns success(false).
            val enabledArticle = response.data?.find { it.enabled == true }
            return SalesIQResult.success(enabledArticle != null)
        }

        val errorResult: SalesIQResult<Boolean> = response.error!!.toSalesIQResult()
        if (errorResult.isSuccess) {
            return errorResult.copy(data = false)
        }

        return errorResult
    }

    /**
     * Returns a default-language retry when the preference is on and the error is null,
     * language-not-enabled or invalid-language-code; otherwise it returns the given response
     * unchanged. This set of codes differs from the one used for categories.
     */
    private suspend fun onArticleSyncFailure(
        error: SalesIQResponse.Error?,
        response: SalesIQResponse<List<SalesIQArticleResponse>>,
        departmentId: String?,
        categoryId: String?,
        searchQuery: String?,
        page: Int = 1,
        limit: Int = 99,
        preventSyncListValidation: Boolean = false, includeChildCategoryResources: Boolean = false
    ): SalesIQResponse<List<SalesIQArticleResponse>> {
        return if (commonPreferencesLocalDataSource.getCanUseDefaultLanguageForArticles() &&
            (error == null || error.code == SalesIQError.KnowledgeBase.LanguageNotEnabled().code || error.code == SalesIQError.KnowledgeBase.InvalidLanguageCode().code)) {
            getArticlesResponseFromRemote(departmentId, categoryId, searchQuery, page, limit, languageCode = getLanguageCodeForArticles(isFromFallbackCall = true), preventSyncListValidation, includeChildCategoryResources)
        } else {
            response
        }
    }

    /**
     * Wraps the remote article list call. The screen name and encrypted app id are read with !!,
     * so callers must have checked both.
     */
    private suspend fun getArticlesResponseFromRemote(
        departmentId: String?,
        categoryId: String?,
        searchQuery: String?,
        page: Int = 1,
        limit: Int = 99,
        languageCode: String?,
        preventSyncListValidation: Boolean = false, includeChildCategoryResources: Boolean = false
    ): SalesIQResponse<List<SalesIQArticleResponse>> {
        return knowledgeBaseRemoteDataSource.getArticles(
            screenName = screenName!!,
            encryptedAppId = encryptedAppId!!,
            departmentId = departmentId,
            categoryId = categoryId,
            searchTerm = searchQuery,
            page = page,
            limit = limit,
            includeChildCategoryResources = includeChildCategoryResources,
            languageCode = getLanguageCodeForArticles(languageCode),
            preventSyncListValidation = preventSyncListValidation
        )
    }

    /**
     * Sends a vote or view action for an article. Local rating and view count change only after
     * the remote call succeeds, and a failed call returns its error with no local change.
     */
    override suspend fun performAction(
        articleId: String?,
        languageCode: String?,
        action: ArticleAction?
    ) : SalesIQResult<Unit> {
        // A missing screen name becomes a failure result before any remote call.
        if (!screenName.isNotNull()) {
            return (SalesIQResponse.failure<Unit>(Throwable("Screen name is null"))).toSalesIQResult()
        }

        val response = knowledgeBaseRemoteDataSource.voteArticle(
            screenName = screenName!!,
            articleId = articleId,
            action = action,
            languageCode = getLanguageCodeForArticles(languageCode)
        )
        if (!response.isSuccess) {
            return response.copy(data = Unit).toSalesIQResult()
        }
        // Only like and dislike update the stored rating, and the smart cast makes action non-null
        // inside this branch.
        if (action == ArticleAction.Liked || action == ArticleAction.Disliked) {
            knowledgeBaseLocalDataSource.updateRatedTyped(articleId, action.value)
        }
        // Every successful action, including a rating, is also passed to the view-count update
        // along with the action.
        knowledgeBaseLocalDataSource.incrementViewCount(articleId, action)

        return response.copy(data = Unit).toSalesIQResult()
    }

    /**
     * Runs the full single-article sync, including its fallback and deletion rules, and keeps only
     * success or error.
     */
    override suspend fun syncArticle(articleId: String?): SalesIQResult<Unit> {
        return syncAndGetSingleArticleResponse(articleId).copy(data = Unit).toSalesIQResult()
    }

    /**
     * Fetches one article in the SDK language, or in the default language when isFromFallbackCall
     * is set, and stores a successful result as full data.
     */
    private suspend fun getArticleResponse(articleId: String?, isFromFallbackCall: Boolean = false): SalesIQResponse<SalesIQArticleResponse> {
        // Only the encrypted app id is checked here, and the screen name below is read with !!.
        if (!encryptedAppId.isNotNull()) return SalesIQResponse.failure(Throwable("App Id must be non-null"))
        val response = knowledgeBaseRemoteDataSource.getArticle(
            screenName = screenName!!,
            encryptedAppId = encryptedAppId!!,
            articleId = articleId,
            languageCode = getLanguageCodeForArticles(isFromFallbackCall = isFromFallbackCall)
        )
        if (response.isSuccess) {
            knowledgeBaseLocalDataSource.insertArticles(listOf(response.data.toRoomEntity()), isFullData = true)
        }
        return response
    }

    /**
     * Example: ("fr", false) gives "fr", (null, false) gives the SDK language, and ("fr", true)
     * gives the default article language, because the fallback flag wins over any given code.
     */
    private fun getLanguageCodeForArticles(languageCode: String? = null, isFromFallbackCall: Boolean = false): String? {
        if (isFromFallbackCall) return commonPreferencesLocalDataSource.getDefaultLanguageForArticles()
        return languageCode ?: commonPreferencesLocalDataSource.getSDKLanguage()
    }

    /**
     * This and the following preference readers wrap the read in runCatching, so an exception
     * becomes a failed SalesIQResult instead of propagating.
     */
    override fun isArticleDepartmentClassifierEnabled(): SalesIQResult<Boolean> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.isArticleDepartmentClassifierEnabled() }.toSalesIQResult()
    }

    override fun isArticleCategoryClassifierEnabled(): SalesIQResult<Boolean> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.isArticleCategoryClassifierEnabled() }.toSalesIQResult()
    }

    override fun canShowAuthorProfileInArticle(): SalesIQResult<Boolean> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.getCanShowAuthorProfileInArticle() }.toSalesIQResult()
    }

    override fun canUseDefaultLanguage(): SalesIQResult<Boolean> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.getCanUseDefaultLanguageForArticles() }.toSalesIQResult()
    }

    override fun getDefaultLanguageForArticles(): SalesIQResult<String> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.getDefaultLanguageForArticles() }.toSalesIQResult()
    }

    override fun allowLikeOrDisLikeArticle(): SalesIQResult<Boolean> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.getAllowLikeOrDisLikeArticle() }.toSalesIQResult()
    }

    /**
     * Reads stored categories only, with no remote call. The outer map transforms the result's
     * flow, and the inner map converts each emitted list to domain entities.
     */
    override fun getArticleCategories(
        parentCategoryId: String?,
        departmentId: String?,
        searchKey: String?
    ): SalesIQResult<Flow<List<SalesIQResource.Category>>> {
        val localArticleCategories = knowledgeBaseLocalDataSource.getArticleCategories(parentCategoryId, departmentId, searchKey)
        return localArticleCategories.map { articleCategoriesFlow ->
            articleCategoriesFlow.map { articleCategories -> articleCategories.toDomainEntity() }
        }
    }

    /**
     * With fetchFromRemote false or a missing screen name or lsid, it returns the stored
     * categories. Otherwise it fetches, retries once in the default language when the category
     * fallback rule holds, stores a success, and then reads back from the store.
     */
    override suspend fun getArticleCategories(
        parentCategoryId: String?,
        departmentId: String?,
        fetchFromRemote: Boolean
    ): SalesIQResult<List<ResourceCategory>> {
        if (!fetchFromRemote || !screenName.isNotNull() || !appId.isNotNull()) return getArticleCategoriesIgnoringCountConstraint(parentCategoryId, departmentId)
        var response = knowledgeBaseRemoteDataSource.getArticleCategories(
            screenName = screenName!!,
            appId = appId!!,
            languageCode = getLanguageCodeForArticles(),
            departmentId,
            parentCategoryId = parentCategoryId
        )

        // The same flag both triggers the retry and tags the stored categories with the default
        // language.
        val isFallbackCallMade = shouldNeedToMakeFallbackArticleCategoryCall(response)
        if (isFallbackCallMade) {
            response = knowledgeBaseRemoteDataSource.getArticleCategories(
                screenName = screenName!!,
                appId = appId!!,
                languageCode = getLanguageCodeForArticles(isFromFallbackCall = true),
                departmentId = departmentId,
                parentCategoryId = parentCategoryId
            )
        }

        if (response.isSuccess) {
            insertArticleCategories(
                departmentId = departmentId,
                parentCategoryId = parentCategoryId,
                categories = response.data,
                isDataReceivedFromFallbackHandling = isFallbackCallMade)
        }
        // Example: a failure with responseCode 500 returns that error with an empty list, while a
        // failure with responseCode 600 falls through to a success built from the stored
        // categories.
        if (!response.isSuccess && response.error?.responseCode != 600) {
            return response.copy(data = response.data?.toApiEntity() ?: emptyList()).toSalesIQResult()
        }

        return getArticleCategoriesIgnoringCountConstraint(parentCategoryId, departmentId)
    }

    /**
     * Suspends to take only the first emission of the stored-category flow, which it maps to API
     * entities. It gives an empty list when the result holds no data or the flow emits nothing.
     */
    private suspend fun getArticleCategoriesIgnoringCountConstraint(
        parentCategoryId: String?,
        departmentId: String?
    ): SalesIQResult<List<ResourceCategory>> {
        return SalesIQResult.success(
            knowledgeBaseLocalDataSource.getArticleCategories(parentCategoryId, departmentId, null, true)
                .data?.firstOrNull()?.toApiEntity() ?: emptyList())
    }

    override fun getDepartments(): SalesIQResult<List<SalesIQResource.Department>> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.getResourceDepartments() }.toSalesIQResult()
    }

    /**
     * Keeps only the id and name of each department stored in preferences.
     */
    override fun getDepartmentsForApi(): SalesIQResult<List<ResourceDepartment>> {
        return kotlin.runCatching { commonPreferencesLocalDataSource.getResourceDepartments()
            .map { departmentEntity ->  ResourceDepartment(id = departmentEntity.id, name = departmentEntity.name) } }.toSalesIQResult()
    }

    /**
     * Returns a flow of recently viewed articles, filtered by the department ids stored in
     * preferences. The category check is ignored when the category classifier is off.
     */
    override fun getRecentlyViewedArticles(
        departmentId: String?,
        categoryId: String?,
        fetchOnlyFromChildCategories: Boolean
    ): SalesIQResult<Flow<List<SalesIQResource.Data>>> {
        val localArticles =
            knowledgeBaseLocalDataSource.getRecentlyViewedArticles(
                departmentId = departmentId,
                categoryId = categoryId,
                fetchOnlyFromChildCategories = fetchOnlyFromChildCategories,
                shouldIgnoreCategoryCheck = !commonPreferencesLocalDataSource.isArticleCategoryClassifierEnabled(),
                resourceDepartmentIds = getResourceDepartmentIds(),
                limit = commonPreferencesLocalDataSource.getInt(PreferenceKey.KnowledgeBaseRecentlyViewedLimit.getValue(), 5).data!!
            )
        return localArticles.map { articlesFlow ->
            articlesFlow.map { articles -> articles.toDomainEntity(gson) }
        }
    }

    /**
     * Like the other flow readers below, this maps each stored list to domain entities using the
     * shared Gson.
     */
    override fun getRecentlyViewedArticlesFromSearch(): SalesIQResult<Flow<List<SalesIQResource.Data>>> {
        val localArticles =
            knowledgeBaseLocalDataSource.getRecentlyViewedArticlesFromSearch(resourceDepartmentIds = getResourceDepartmentIds())
        return localArticles.map { articlesFlow ->
            articlesFlow.map { articles -> articles.toDomainEntity(gson) }
        }
    }

    override fun getArticles(
        categoryId: String?,
        departmentId: String?,
        searchKey: String?,
        shouldIgnoreCategoryCheck: Boolean,
        shouldSearchFromAll: Boolean
    ): SalesIQResult<Flow<List<SalesIQResource.Data>>> {
        val localArticles =
            knowledgeBaseLocalDataSource.getArticles(
                categoryId, departmentId, searchKey, shouldIgnoreCategoryCheck, shouldSearchFromAll, resourceDepartmentIds = getResourceDepartmentIds()
            )
        return localArticles.map { articlesFlow ->
            articlesFlow.map { articles -> articles.toDomainEntity(gson) }
        }
    }

    override fun getRelatedArticles(
        exceptionalIds: List<String>,
        searchKey: String?
    ): SalesIQResult<Flow<List<SalesIQResource.Data>>> {
        val localArticles =
            knowledgeBaseLocalDataSource.getRelatedArticles(exceptionalIds = exceptionalIds, searchKey, resourceDepartmentIds = getResourceDepartmentIds())
        return localArticles.map { articlesFlow ->
            articlesFlow.map { articles -> articles.toDomainEntity(gson) }
        }
    }

    override fun getArticle(articleId: String): SalesIQResult<Flow<SalesIQResource.Data>> {
        val localArticles =
            knowledgeBaseLocalDataSource.getArticle(articleId)
        return localArticles.map { articleFlow ->
            articleFlow.map { article -> article.toDomainEntity(gson) }
        }
    }

    /**
     * Syncs the article remotely first and then checks only the local store. A stored, enabled
     * article is returned as success even if the sync failed; otherwise the sync's result is
     * returned with null data.
     */
    override suspend fun getArticleForApi(
        articleId: String?,
        fetchWithDefaultLanguageIfArticlesNotExists: Boolean
    ): SalesIQResult<Resource?> {
        val response = syncAndGetSingleArticleResponse(articleId)
        val articleExistsInLocalDb = checkArticleExists(articleId, fetchFromRemoteIfNotExist = false)
        // checkArticleExists with no remote fetch gives true only for a stored, enabled article,
        // so a stored but disabled one takes the else branch.
        if (articleExistsInLocalDb.data == true) {
            return SalesIQResult.success(
                knowledgeBaseLocalDataSource.getArticle(articleId).data?.firstOrNull()?.toApiEntity(gson)
            )
        } else {
            return response.copy<Resource?>(data = null).toSalesIQResult()
        }
    }

    /**
     * Fetches one article, retrying in the default language for language-related or
     * invalid-resource errors when the preference allows. It deletes the article locally when it
     * is disabled or invalid, and turns any success without an enabled article into an
     * unavailable-article failure.
     */
    private suspend fun syncAndGetSingleArticleResponse(articleId: String?):
            SalesIQResponse<SalesIQArticleResponse> {
        // The failure message names only the screen name, although a missing encrypted app id also
        // fails here.
        if (!screenName.isNotNull() || !encryptedAppId.isNotNull()) return SalesIQResponse.failure(Throwable("Screen name is null"))

        var response = getArticleResponse(articleId)
        if (response.isSuccess) {
            response.data?.toRoomEntity()?.let {
                knowledgeBaseLocalDataSource.insertArticles(listOf(it), isFullData = true)
            }
        } else {
            val error = response.error
            // Unlike the other article fallbacks, this one also retries on invalid-resource
            // errors.
            if (commonPreferencesLocalDataSource.getCanUseDefaultLanguageForArticles()
                && (error?.code == SalesIQError.KnowledgeBase.LanguageNotEnabled().code
                        || error?.code == SalesIQError.KnowledgeBase.UnsupportedArticleLanguageCode().code
                        || error?.code == SalesIQError.KnowledgeBase.InvalidResource().code
                        || error?.code == SalesIQError.KnowledgeBase.InvalidArticleLanguageId().code)) {
                response = getArticleResponse(articleId, isFromFallbackCall = true)
            }
        }

        // A disabled or unavailable article is removed from the local store
        val shouldDeleteDisabledArticle = (response.data?.enabled == false)
                || response.error?.code == SalesIQError.KnowledgeBase.InvalidResource().code
        if (shouldDeleteDisabledArticle) {
            // The in-memory completion list drops this id along with the stored row.
            commonPreferencesInMemoryDataSource.getArticleIdsSyncCompletionList().remove(articleId)
            knowledgeBaseLocalDataSource.deleteArticle(articleId)
        }

        if (response.isSuccess) {
            // Callers get the same invalid-resource code for a disabled article as for a
            // server-reported missing one, carried on a synthetic 400 response.
            if (response.data?.enabled != true) {
                return SalesIQResponse.failure(
                    error = SalesIQResponse.Error(
                        responseCode = 400,
                        error = SalesIQResponse.Error.ErrorResponse(
                            error = SalesIQResponse.Error.ErrorResponse.Error(
                                code = SalesIQError.KnowledgeBase.InvalidResource().code,
                                message = "Article unavailable"
                            )
                        ),
                        throwable = Throwable("Article unavailable")
                    )
                )
            }
        }

        return response
    }

    /**
     * Maps each emission of the stored article to the API entity, with no remote call.
     */
    override fun getSingleForApi(articleId: String): SalesIQResult<Flow<Resource>> {
        val localArticles =
            knowledgeBaseLocalDataSource.getArticle(articleId)
        return localArticles.map { articleFlow ->
            articleFlow.map { article -> article.toApiEntity(gson) }
        }
    }

    /**
     * Returns success(true) for an enabled article and an invalid-resource failure for a disabled
     * one. With no article, it returns the remote error, or a plain failure when no remote call
     * was made.
     */
    override suspend fun checkArticleExists(articleId: String?, fetchFromRemoteIfNotExist: Boolean):
            SalesIQResult<Boolean> {
        var response: SalesIQResponse<SalesIQArticleResponse>? = null
        // An article already stored locally is refreshed first and read again, so one that the
        // refresh removed is not reported from the old copy. With fetchFromRemoteIfNotExist false
        // only the local store is checked.
        var article: ArticleEntity? = knowledgeBaseLocalDataSource.getArticle(articleId).data?.firstOrNull()
        // A remote lookup needs the encrypted app id; the screen name is read with !! in both
        // branches.
        if (fetchFromRemoteIfNotExist && encryptedAppId.isNotNull()) {
            if (!article.isNull()) {
                // A stored article goes through the full sync, which can delete it, so the store
                // is read again afterwards.
                response = syncAndGetSingleArticleResponse(articleId)
                article = knowledgeBaseLocalDataSource.getArticle(articleId).data?.firstOrNull()
            } else {
                // An article not in the store is fetched in the SDK language and inserted without
                // passing isFullData.
                response = knowledgeBaseRemoteDataSource.getArticle(
                    screenName = screenName!!,
                    encryptedAppId = encryptedAppId!!,
                    articleId = articleId,
                    languageCode = getLanguageCodeForArticles()
                )
                if (response.isSuccess) {
                    response.data.toRoomEntity().let {
                        article = it
                        knowledgeBaseLocalDataSource.insertArticles(listOf(it))
                    }
                }
                val error = response.error
                // Here the retry codes are language-not-enabled, invalid-resource and
                // invalid-language-code, unlike the single-article sync's set.
                if (!response.isSuccess && commonPreferencesLocalDataSource.getCanUseDefaultLanguageForArticles() && (
                            error?.code == SalesIQError.KnowledgeBase.LanguageNotEnabled().code
                            || error?.code == SalesIQError.KnowledgeBase.InvalidResource().code
                                    || error?.code == SalesIQError.KnowledgeBase.InvalidLanguageCode().code
                            )
                ) {
                    response = knowledgeBaseRemoteDataSource.getArticle(
                        screenName = screenName!!,
                        encryptedAppId = encryptedAppId!!,
                        articleId = articleId,
                        languageCode = getLanguageCodeForArticles(isFromFallbackCall = true)
                    )
                    if (response.isSuccess) {
                        response.data.toRoomEntity().let {
                            article = it
                            knowledgeBaseLocalDataSource.insertArticles(listOf(it))
                        }
                    }
                }
            }
        }
        // With no article, the remote response's error is returned. When no remote call was made,
        // because the app id is null or no fetch was asked for and nothing is stored, a plain
        // failure is returned.
        if (article == null) {
            return response?.copy(data = false)?.toSalesIQResult() ?: SalesIQResult.failure(Throwable("App Id may be null"))
        }
        // An article fetched here with enabled false is stored and then reported as an
        // invalid-resource failure; unlike the full sync, this branch does not delete it.
        return if (article?.enabled == true) SalesIQResult.success(true) else SalesIQResult.failure(
            SalesIQResult.Error(
                "Article is disabled",
                SalesIQError.KnowledgeBase.InvalidResource().code,
                Throwable("Article is disabled")
            )
        )
    }

    /**
     * Fetches a page of articles without sync-list validation, with the default-language fallback
     * for non-search calls. It stores the page and returns the stored rows for the fetched ids as
     * API entities.
     */
    override suspend fun getArticlesFromRemote(
        departmentId: String?,
        categoryId: String?,
        searchKey: String?,
        page: Int,
        limit: Int,
        includeChildCategoryResources: Boolean
    ): SalesIQResult<List<Resource>> {
        // This failure carries error code -1 and makes no remote call.
        if (!screenName.isNotNull() || !encryptedAppId.isNotNull()) {
            return SalesIQResult.failure(SalesIQResult.Error("Screen name or app Id is null", -1))
        }

        var response = knowledgeBaseRemoteDataSource.getArticles(
            screenName = screenName!!,
            encryptedAppId = encryptedAppId!!,
            departmentId = departmentId,
            categoryId = categoryId,
            searchTerm = searchKey,
            page = page,
            limit = limit,
            languageCode = getLanguageCodeForArticles(),
            preventSyncListValidation = true,
            includeChildCategoryResources = includeChildCategoryResources
        )

        if (searchKey.isNullOrEmpty()) {
            if (!response.isSuccess) {
                val error = response.error ?: SalesIQResponse.Error(
                    error = SalesIQResponse.Error.ErrorResponse(
                        SalesIQResponse.Error.ErrorResponse.Error(code = -1, message = "Error is null")
                    )
                )
                // Any error reaches onArticleSyncFailure here, but only null or language-related
                // errors cause a retry.
                response = onArticleSyncFailure(error, response, departmentId, categoryId, searchKey, page, limit, preventSyncListValidation = true, includeChildCategoryResources = includeChildCategoryResources)
            }

            if (response.isSuccess && response.data?.isEmpty() == true) {
                // The retry for an empty page depends on the response's own error being null or
                // language-related.
                response = onArticleSyncFailure(response.error, response, departmentId, categoryId, searchKey, page, limit, preventSyncListValidation = true, includeChildCategoryResources = includeChildCategoryResources)
            }
        }


        if (response.isSuccess) {
            knowledgeBaseLocalDataSource.insertArticles(articles = response.data.toRoomEntity())
        }

        // Ids are taken from the response before the failure check, so a failed response yields an
        // empty id list.
        val articleIds = response.data?.map { it.id } ?: emptyList()
        if (!response.isSuccess) {
            // On failure, any data the response carried is mapped straight to API entities instead
            // of being read back from the store.
            return response.copy(data = response.data?.toRoomEntity()?.toApiEntity(gson) ?: emptyList()).toSalesIQResult()
        }
        // Reading back by id returns the stored rows, so the entities reflect what the local store
        // holds after the insert.
        val articles = knowledgeBaseLocalDataSource.getArticles(articleIds).data
            ?.toApiEntity(gson)
        return SalesIQResult.success(articles ?: emptyList())
    }

    /**
     * The old-API variant makes no default-language retry. It stores whatever data the response
     * carries, even on failure, and returns SalesIQArticle objects.
     */
    override suspend fun getArticlesFromRemoteForOldApi(
        departmentId: String?,
        categoryId: String?,
        searchKey: String?,
        page: Int,
        limit: Int
    ): SalesIQResult<List<SalesIQArticle>> {
        if (!screenName.isNotNull() || !encryptedAppId.isNotNull()) {
            return SalesIQResult.failure(SalesIQResult.Error("Screen name or app Id is null", -1))
        }

        val response = knowledgeBaseRemoteDataSource.getArticles(
            screenName = screenName!!,
            encryptedAppId = encryptedAppId!!,
            departmentId = departmentId,
            categoryId = categoryId,
            searchTerm = searchKey,
            page = page,
            limit = limit,
            languageCode = getLanguageCodeForArticles(),
            preventSyncListValidation = true
        )

        response.data?.toRoomEntity()?.let {
            knowledgeBaseLocalDataSource.insertArticles(articles = it)
        }
        val articleIds = response.data?.map { it.id } ?: emptyList()
        if (!response.isSuccess) {
            return response.copy(data = response.data?.toRoomEntity()?.toOldApiEntity() ?: emptyList()).toSalesIQResult()
        }
        val articles = knowledgeBaseLocalDataSource.getArticles(articleIds).data
            ?.toOldApiEntity()
        return SalesIQResult.success(articles ?: emptyList())
    }

    override suspend fun updateLastViewedTime(articleId: String?) : SalesIQResult<Unit> {
        // Both timestamp updates use LDChatConfig's server time rather than the device clock.
        return knowledgeBaseLocalDataSource.updateLastViewedTime(articleId, LDChatConfig.getServerTime())
    }

    override suspend fun updateRecentlyViewedTimeInSearch(articleId: String?): SalesIQResult<Unit> {
        return knowledgeBaseLocalDataSource.updateRecentlyViewedTimeInSearch(articleId, LDChatConfig.getServerTime())
    }

    /**
     * The in-memory article data is cleared first; only the local store's result is returned.
     */
    override suspend fun clearAllArticlesAndCategories(): SalesIQResult<Unit> {
        commonPreferencesInMemoryDataSource.clearArticleAndCategoriesData()
        return knowledgeBaseLocalDataSource.clearAllArticlesAndCategories()
    }

    /**
     * Joins the non-empty parts with underscores. Example: ("d1", "", "faq") gives "d1_faq", and
     * all-null or empty parts give "".
     */
    private fun getSyncKey(departmentId: String?, categoryId: String?, searchQuery: String? = null): String {
        return listOfNotNull(
            departmentId?.takeIf { it.isNotEmpty() },
            categoryId?.takeIf { it.isNotEmpty() },
            searchQuery?.takeIf { it.isNotEmpty() }
        ).joinToString(separator = "_")
    }

    /**
     * Department ids stored in preferences filter every local article read in this class.
     */
    private fun getResourceDepartmentIds(): List<String> {
        return commonPreferencesLocalDataSource.getResourceDepartments().map { it.id }
    }

    /**
     * Double-checked locking: the volatile read skips the lock once an instance exists, and the
     * check inside the lock stops two threads from each building one. The first Application passed
     * is kept, and later arguments are ignored.
     */
    companion object {
        @Volatile
        private var instance: ArticlesRepository? = null
        private val lock = Any()

        fun getInstance(application: Application): ArticlesRepository {
            return instance
                ?: synchronized(lock) {
                    instance ?: ArticlesRepository(application).apply {
                        instance = this
                    }
                }
        }
    }
}
