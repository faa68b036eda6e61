package com.zoho.livechat.android.ui.fragments

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zoho.livechat.android.R
import com.zoho.livechat.android.modules.knowledgebase.data.repository.ArticlesRepository
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.ui.activities.SalesIQActivity
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/** The article of the "article_id" argument. */
class ArticleFragment : Fragment() {

    var article: SalesIQResource.Data? = null
    val salesIQActivity: SalesIQActivity? get() = activity as? SalesIQActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.siq_fragment_article, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        collectDataFromViewModel()
    }

    /**
     * Shows the stored article while the server is asked for it (or once it answered, when none is stored). The
     * stored article goes away when the server has deleted or disabled it, or none was ever stored: the collector is
     * then told so.
     */
    private fun collectDataFromViewModel() {
        // Without an article_id argument nothing loads and the layout stays empty.
        val articleId = arguments?.getString("article_id") ?: return
        val articlesRepository = ArticlesRepository.getInstance(requireActivity().application)
        val collector = SelectedArticleCollector(this)
        viewLifecycleOwner.lifecycleScope.launch {
            // With nothing stored, the sync is awaited so collection starts after the server
            // answered; otherwise it runs alongside and the stored article shows at once.
            if (articlesRepository.getArticle(articleId).data?.firstOrNull() == null) {
                articlesRepository.syncArticle(articleId)
            } else {
                launch { articlesRepository.syncArticle(articleId) }
            }
            var shown: SalesIQResource.Data? = null
            // article is set before each emit because the collector reads the fragment's field,
            // not the emitted value.
            articlesRepository.getArticle(articleId).data?.collect {
                shown = it
                article = it
                collector.emit(it)
            }
            // When the flow ends, or when data is null and nothing was collected, article is
            // cleared, so the collector finds it not enabled and leaves the screen.
            article = null
            collector.emit(shown)
        }
    }

    fun onArticleCollected(article: SalesIQResource.Data?) {
        view?.findViewById<TextView>(R.id.siq_article_content)?.text =
            Html.fromHtml(article?.content.orEmpty(), Html.FROM_HTML_MODE_COMPACT)
    }

    fun handleActionBarContent() {
        (activity as? AppCompatActivity)?.supportActionBar?.title = article?.title
    }
}
