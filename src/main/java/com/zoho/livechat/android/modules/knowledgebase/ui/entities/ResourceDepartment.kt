package com.zoho.livechat.android.modules.knowledgebase.ui.entities

/** A department that has articles, as the public API gives it. */
data class ResourceDepartment(val id: String, val name: String?)
