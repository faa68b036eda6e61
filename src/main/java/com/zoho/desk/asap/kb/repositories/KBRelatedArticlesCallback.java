/*
 * Both callback paths end in post, which publishes a map holding the related list under the key
 * solutionList. A successful download has its portal list converted to article entities. A failure
 * instead searches the local knowledge-base database once per title keyword, in the current
 * knowledge-base locale and across the whole knowledge base. postValue may be called from any
 * thread.
 */
package com.zoho.desk.asap.kb.repositories;

import androidx.lifecycle.MutableLiveData;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.KBArticlesList;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.utils.KBSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Related articles from the portal; without the portal, the stored articles sharing a word of the
 * title. The article itself is left out.
 */
public class KBRelatedArticlesCallback implements ZDPortalCallback.KBArticlesCallback {

    private final KBArticleRepository repository;
    private final MutableLiveData<HashMap> target;
    private final String[] titleKeywords;
    private final String articleId;

    public KBRelatedArticlesCallback(KBArticleRepository repository, MutableLiveData<HashMap> target, String[] titleKeywords, String articleId) {
        this.repository = repository;
        this.target = target;
        this.titleKeywords = titleKeywords;
        this.articleId = articleId;
    }

    @Override
    public void onArticlesDownloaded(KBArticlesList list) {
        post(repository.toEntities(list.getData(), KBArticleEntity.class));
    }

    @Override
    public void onException(ZDPortalException exception) {
        ArrayList<KBArticleEntity> found = new ArrayList<>();
        String locale = KBSettings.getLocaleId(repository.context);
        for (String keyword : titleKeywords) {
            Object matches = repository.kbDatabase.searchArticles(keyword, false, null, false, locale, KBSettings.SearchScope.ALL, null).get("solutionList");
            // Every keyword is searched, but only hits for keywords longer than three characters
            // are kept. Articles found by several keywords are added more than once here and
            // collapse in post.
            if (keyword.length() > 3 && matches != null)
                found.addAll((List<KBArticleEntity>) matches);
        }
        post(found);
    }

    private void post(List<KBArticleEntity> articles) {
        ArrayList<KBArticleEntity> related = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        // Seeding the seen ids with articleId drops the article itself. For example, articleId A
        // with input B, A, B, C posts B, C, in first-seen order.
        ids.add(articleId);
        for (KBArticleEntity article : articles) {
            if (!ids.contains(article.getId())) {
                ids.add(article.getId());
                related.add(article);
            }
        }
        HashMap map = new HashMap();
        map.put("solutionList", related);
        target.postValue(map);
    }
}
