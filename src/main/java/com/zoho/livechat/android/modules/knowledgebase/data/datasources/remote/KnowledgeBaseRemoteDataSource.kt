/*
 * Calls the knowledge-base endpoints through a Retrofit interface whose paths all start with the
 * screen name. Each public method wraps one call in DataModule.request and returns its
 * SalesIQResponse; getArticles also notes, in a page map shared through DataModule's in-memory
 * preferences, which page to sync next.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote

import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.data.remote.responses.SalesIQResponse
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities.ArticleCategoryResponse
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.entities.SalesIQArticleResponse
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

class KnowledgeBaseRemoteDataSource {

    private interface Api {
        @GET("{screenName}/resources/categories")
        suspend fun categories(
            @Path("screenName") screenName: String, @Query("appId") appId: String, @Query("language") languageCode: String?,
            @Query("departmentId") departmentId: String?, @Query("parentCategoryId") parentCategoryId: String?
        ): Response<List<ArticleCategoryResponse>>

        @GET("{screenName}/resources/articles")
        suspend fun articles(
            @Path("screenName") screenName: String, @Query("appId") appId: String, @Query("departmentId") departmentId: String?,
            @Query("categoryId") categoryId: String?, @Query("search") searchTerm: String?, @Query("page") page: Int,
            @Query("limit") limit: Int, @Query("includeChildCategoryResources") includeChildCategoryResources: Boolean,
            @Query("language") languageCode: String?
        ): Response<List<SalesIQArticleResponse>>

        @GET("{screenName}/resources/articles/{articleId}")
        suspend fun article(
            @Path("screenName") screenName: String, @Path("articleId") articleId: String?, @Query("appId") appId: String,
            @Query("language") languageCode: String?
        ): Response<SalesIQArticleResponse>

        @POST("{screenName}/resources/articles/{articleId}/{action}")
        suspend fun vote(
            @Path("screenName") screenName: String, @Path("articleId") articleId: String?, @Path("action") action: String?,
            @Query("language") languageCode: String?
        ): Response<Unit>
    }

    /**
     * A getter: each access asks DataModule.retrofit() for a fresh Api proxy, so calls use
     * whatever Retrofit it returns at that moment.
     */
    private val api: Api get() = DataModule.retrofit().create(Api::class.java)

    suspend fun getArticleCategories(
        screenName: String,
        appId: String,
        languageCode: String?,
        departmentId: String?,
        parentCategoryId: String?
    ): SalesIQResponse<List<ArticleCategoryResponse>> = DataModule.request {
        api.categories(screenName, appId, languageCode, departmentId, parentCategoryId)
    }

    /**
     * A page of articles. Unless [preventSyncListValidation] (a listing for the public API), the page to sync next
     * for this department, category and search is noted: the following page after a full one, else this one again.
     */
    suspend fun getArticles(
        screenName: String,
        encryptedAppId: String,
        departmentId: String?,
        categoryId: String?,
        searchTerm: String?,
        page: Int,
        limit: Int,
        includeChildCategoryResources: Boolean = false,
        languageCode: String?,
        preventSyncListValidation: Boolean
    ): SalesIQResponse<List<SalesIQArticleResponse>> {
        val response = DataModule.request {
            api.articles(screenName, encryptedAppId, departmentId, categoryId, searchTerm, page, limit, includeChildCategoryResources, languageCode)
        }
        // Only successful listings move the sync page; a failure leaves the stored value as it
        // was.
        if (response.isSuccess && !preventSyncListValidation) {
            // Non-null, non-empty parts joined by an underscore: department d1, no category and
            // search faq give d1_faq; all three missing give an empty key.
            val syncKey = listOfNotNull(departmentId, categoryId, searchTerm).filter { it.isNotEmpty() }.joinToString("_")
            // Example with limit 10 and page 2: ten or more rows store 3, four rows store 2; a
            // null body counts as zero rows, and a limit of 0 always moves on.
            DataModule.commonPreferencesInMemoryDataSource.getNextArticlesSyncPageNumbers()[syncKey] =
                if (response.data.orEmpty().size >= limit) page + 1 else page
        }
        return response
    }

    suspend fun getArticle(
        screenName: String,
        encryptedAppId: String,
        articleId: String?,
        languageCode: String?
    ): SalesIQResponse<SalesIQArticleResponse> = DataModule.request {
        // articleId goes in the path and the encrypted app id in the appId query, as for listings.
        api.article(screenName, articleId, encryptedAppId, languageCode)
    }

    suspend fun voteArticle(
        screenName: String,
        articleId: String?,
        action: ArticleAction?,
        languageCode: String?
    ): SalesIQResponse<Unit> = DataModule.request { api.vote(screenName, articleId, action?.value, languageCode) }
}
