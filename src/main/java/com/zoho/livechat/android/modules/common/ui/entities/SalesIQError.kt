/*
 * Each subclass fixes one numeric code inside a sealed feature group, so a when over a group can
 * be exhaustive. The knowledge-base codes run from 1201 to 1205.
 */
package com.zoho.livechat.android.modules.common.ui.entities

/** Error codes the live-chat server answers with (the body's error.code). */
sealed class SalesIQError(val code: Int) {
    sealed class Conversations(code: Int) : SalesIQError(code) {
        class LeaveAsMissedConversationEmbedOnline : Conversations(1051)
    }

    sealed class KnowledgeBase(code: Int) : SalesIQError(code) {
        class LanguageNotEnabled : KnowledgeBase(1201)
        class UnsupportedArticleLanguageCode : KnowledgeBase(1202)
        class InvalidArticleLanguageId : KnowledgeBase(1203)
        class InvalidLanguageCode : KnowledgeBase(1204)
        class InvalidResource : KnowledgeBase(1205)
    }
}
