/*
 * Reacts to each emitted value by checking the fragment's current article: an enabled article is
 * passed back to the fragment and the action bar refreshed, otherwise the screen is closed through
 * whichever activity hosts the fragment.
 */
package com.zoho.livechat.android.ui.fragments

import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.ui.activities.ArticlesActivity
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import com.zoho.livechat.android.utils.MobilistenUtil
import kotlinx.coroutines.flow.FlowCollector

internal class SelectedArticleCollector(
    private val articleFragment: ArticleFragment,
) : FlowCollector<SalesIQResource.Data?> {

    /*
                This flow collector collects selected article data.
            */
    override suspend fun emit(value: SalesIQResource.Data?) {

        /**
         * Determines whether the selected article is enabled for further processing.
         */

        val isArticleEnabled = articleFragment.article?.enabled ?: false

        // A null article counts as not enabled, so it takes the closing path.
        if (isArticleEnabled) {
            articleFragment.onArticleCollected(articleFragment.article)
            articleFragment.handleActionBarContent()
        } else {
            // Only a SalesIQActivity host shows the deleted-or-disabled toast before going back;
            // an ArticlesActivity host just goes back, and any other host does nothing.
            if (articleFragment.activity is SalesIQActivity) {
                MobilistenUtil.showToast(R.string.mobilisten_article_has_been_deleted_or_disabled)
                articleFragment.salesIQActivity?.onBackPressed()
            } else if (articleFragment.activity is ArticlesActivity) {
                articleFragment.activity?.onBackPressed()
            }
        }
    }
}
