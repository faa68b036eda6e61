/*
 * Merges a portal search response into the search LiveData that already holds the device's
 * results. It copies the current map, sets the article and section lists from the response, keeps
 * other keys such as the history suggestions, and posts the copy. A failure posts nothing.
 */
package com.zoho.desk.asap.kb.repositories;

import androidx.lifecycle.MutableLiveData;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.KBArticlesList;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase;

import java.util.HashMap;

/**
 * The portal's search result replaces the articles (and sections) of the search shown from the
 * device, keeping its history suggestions.
 */
public class ArticleSearchCallback implements ZDPortalCallback.KBArticlesCallback {

    private final KBArticleRepository repository;
    private final MutableLiveData<HashMap> searchData;

    public ArticleSearchCallback(KBArticleRepository repository, MutableLiveData<HashMap> searchData, String query, String categoryId) {
        this.repository = repository;
        this.searchData = searchData;
    }

    @Override
    public void onArticlesDownloaded(KBArticlesList list) {
        // Working on a copy leaves the map that observers already received unchanged; with no
        // current value it starts from an empty map.
        HashMap map = searchData.getValue() != null ? new HashMap(searchData.getValue()) : new HashMap();
        DeskKBDatabase.putFound(map, "solutionList", repository.toEntities(list.getData(), KBArticleEntity.class));
        // A response without sections passes null, which removes any sections found on the device.
        DeskKBDatabase.putFound(map, "categoryList", list.getSections() == null ? null : repository.toEntities(list.getSections(), KBCategoryEntitiy.class));
        // postValue works from whatever thread the portal callback runs on.
        searchData.postValue(map);
    }

    @Override
    public void onException(ZDPortalException exception) {
        // the search from the device stays shown
    }
}
