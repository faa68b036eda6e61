/*
 * Keeps visitor and knowledge-base sync state in plain fields and collections. The getters hand
 * out the live mutable collections, so callers change the stored state directly.
 * clearArticleAndCategoriesData empties only the article sync page numbers and completion list. It
 * leaves the visitor info, the joined conversation ids, the operator email and the visitor
 * location untouched.
 */
package com.zoho.livechat.android.modules.commonpreferences.data.inmemory

/** Values kept only while the process lives. */
class CommonPreferencesInMemoryDataSource {
    private var chatOperatorEmail: String? = null
    private var siqVisitorLocation: String? = null
    private val visitorInfo = mutableMapOf<String, Any?>()
    private val joinedConversationIds = mutableSetOf<String?>()
    private val nextArticlesSyncPageNumbers = mutableMapOf<String, Int>()
    private val articleIdsSyncCompletionList = mutableListOf<String?>()

    fun getChatOperatorEmail() = chatOperatorEmail
    fun getSiqVisitorLocation() = siqVisitorLocation
    fun getVisitorInfo(): MutableMap<String, Any?> = visitorInfo
    fun getJoinedConversationIds(): MutableSet<String?> = joinedConversationIds
    fun getNextArticlesSyncPageNumbers(): MutableMap<String, Int> = nextArticlesSyncPageNumbers
    fun getArticleIdsSyncCompletionList(): MutableCollection<String?> = articleIdsSyncCompletionList

    fun clearArticleAndCategoriesData() {
        nextArticlesSyncPageNumbers.clear()
        articleIdsSyncCompletionList.clear()
    }
}
