/*
 * Reads live-chat settings and visitor session values from one SharedPreferences file, looking
 * each key up afresh on every call. String getters return null for an absent key, except the
 * server URL and default article language, which fall back. getBoolean and getInt return failures
 * as a SalesIQResult, while the article flags read directly with false as the default. getInstance
 * builds a new wrapper on every call.
 */
package com.zoho.livechat.android.modules.commonpreferences.data.local.entities

import android.app.Application
import android.content.SharedPreferences
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.common.result.SalesIQResult
import com.zoho.livechat.android.modules.common.result.toSalesIQResult
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource

/**
 * The visitor's session and the app's live-chat settings, kept in SharedPreferences [PREFERENCES] under
 * the keys below (set when the SDK is set up for an app; the server address is the setting [SERVER_URL]).
 */
class CommonPreferencesLocalDataSource private constructor(private val application: Application) {

    /**
     * Opened with mode 0, which is private, on each access. Android caches the SharedPreferences
     * object per name, so repeated lookups stay cheap and see the file's current values.
     */
    private val preferences: SharedPreferences get() = application.getSharedPreferences(PREFERENCES, 0)

    private fun string(key: String): String? = preferences.getString(key, null)

    fun getScreenName() = string("screen_name")
    fun getVisitorWmsId() = string("visitor_wms_id")
    fun getAppId() = string("app_id")
    fun getLsid() = string("lsid")
    fun getSessionId() = string("session_id")
    fun getAVUID() = string("avuid")
    fun getCVUID() = string("cvuid")
    fun getVisitorName() = string("visitor_name")
    fun getVisitorEmail() = string("visitor_email")
    fun getVisitorPhone() = string("visitor_phone")
    fun getZldp() = string("zldp")
    fun getZldt() = string("zldt")
    fun getWaitingMessage() = string("waiting_message")
    fun getSDKLanguage() = string("sdk_language")
    /**
     * A stored value overrides the address bundled as a string resource. Changing it changes the
     * base URL that DataModule.retrofit uses on its next call.
     */
    fun getServerUrl(): String = string(SERVER_URL) ?: application.getString(R.string.livechat_server_url)

    /**
     * A value stored under the key with another type makes the read throw ClassCastException.
     * runCatching turns that into a failed result with code -1.
     */
    fun getBoolean(key: String, defaultValue: Boolean): SalesIQResult<Boolean> = runCatching { preferences.getBoolean(key, defaultValue) }.toSalesIQResult()
    fun getInt(key: String, defaultValue: Int): SalesIQResult<Int> = runCatching { preferences.getInt(key, defaultValue) }.toSalesIQResult()

    fun isArticleCategoryClassifierEnabled() = preferences.getBoolean("article_category_classifier_enabled", false)
    fun isArticleDepartmentClassifierEnabled() = preferences.getBoolean("article_department_classifier_enabled", false)
    /**
     * Articles use "en" when no language is stored.
     */
    fun getDefaultLanguageForArticles(): String = string("default_article_language") ?: "en"
    fun getCanUseDefaultLanguageForArticles() = preferences.getBoolean("can_use_default_article_language", false)
    fun getCanShowAuthorProfileInArticle() = preferences.getBoolean("can_show_article_author", false)
    fun getAllowLikeOrDisLikeArticle() = preferences.getBoolean("allow_article_rating", false)

    companion object {
        const val PREFERENCES = "siq_session"
        const val SERVER_URL = "livechat_server_url"

        @JvmStatic
        fun getInstance(application: Application) = CommonPreferencesLocalDataSource(application)
    }

    // the departments that have articles, stored as a JSON list of {id, name}
    fun getResourceDepartments(): List<SalesIQResource.Department> =
        DataModule.gson.fromJson(string("resource_departments") ?: "[]",
            Array<SalesIQResource.Department>::class.java).toList()
}
