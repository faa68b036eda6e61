package com.zoho.desk.asap.kb.viewmodels;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.kb.repositories.KBArticleRepository;

import java.util.HashMap;

public class DeskKBListViewModel extends ViewModel {

    public KBArticleRepository repository;
    public MutableLiveData<DeskModelWrapper<HashMap>> categoriesAndArticlesData;
    public LiveData<HashMap> searchLiveData;
    public String lastSearchString;
    /**
     * Category the current list was fetched for.
     */
    private String categoryId;

    /**
     * The list of the category (or of the root when categoryId is empty): kept while the screen
     * lives, fetched again for another category or after an error.
     */
    public LiveData<DeskModelWrapper<HashMap>> getCategoriesAndArticles(String categoryId, boolean isTopLevel, int articlesCount, int sectionsCount) {
        // Fetches again on the first call, for another category (two nulls count as equal) or
        // after an error. Changes to isTopLevel or the counts alone reuse the kept data.
        if (categoriesAndArticlesData == null || !TextUtils.equals(categoryId, this.categoryId)
                || categoriesAndArticlesData.getValue() != null && categoriesAndArticlesData.getValue().getException() != null) {
            this.categoryId = categoryId;
            // A fresh LiveData each time, so observers of the old one see no further updates.
            categoriesAndArticlesData = new MutableLiveData<>();
            repository.getCategoriesAndArticles(categoryId, isTopLevel, articlesCount, sectionsCount, categoriesAndArticlesData);
        }
        return categoriesAndArticlesData;
    }
}
