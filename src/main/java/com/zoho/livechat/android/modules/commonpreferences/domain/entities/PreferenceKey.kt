/*
 * Names of typed preferences; each constant's name is its stored key.
 */
package com.zoho.livechat.android.modules.commonpreferences.domain.entities

enum class PreferenceKey {
    IsLoggerEnabled,
    KnowledgeBaseRecentlyViewedLimit,
}
