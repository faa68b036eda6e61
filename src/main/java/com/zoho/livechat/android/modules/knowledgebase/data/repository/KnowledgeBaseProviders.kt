/*
 * Supplies the knowledge-base data sources: the remote one is created anew on each call, the local
 * and common-preference ones come from getInstance with the given application, and the in-memory
 * preferences are DataModule's shared instance, the same one getArticles writes sync pages into.
 */
package com.zoho.livechat.android.modules.knowledgebase.data.repository

import android.app.Application
import com.zoho.livechat.android.modules.common.DataModule
import com.zoho.livechat.android.modules.commonpreferences.data.inmemory.CommonPreferencesInMemoryDataSource
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.local.KnowledgeBaseLocalDataSource
import com.zoho.livechat.android.modules.knowledgebase.data.datasources.remote.KnowledgeBaseRemoteDataSource

internal fun knowledgeBaseRemoteDataSourceProvider() = KnowledgeBaseRemoteDataSource()

internal fun knowledgeBaseLocalDataSourceProvider(application: Application) = KnowledgeBaseLocalDataSource.getInstance(application)

internal fun commonPreferencesLocalDataSourceProvider(application: Application) = CommonPreferencesLocalDataSource.getInstance(application)

internal fun commonPreferencesInMemoryDataSourceProvider(): CommonPreferencesInMemoryDataSource = DataModule.commonPreferencesInMemoryDataSource
