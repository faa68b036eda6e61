package com.zoho.livechat.android.modules.commonpreferences.data.repositories.mappers

import com.zoho.livechat.android.modules.commonpreferences.domain.entities.PreferenceKey

/** The SharedPreferences key of a preference. */
fun PreferenceKey.getValue(): String = name
