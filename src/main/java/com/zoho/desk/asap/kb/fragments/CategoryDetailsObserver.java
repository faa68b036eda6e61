/*
 * Watches the category data updates for a list that was given a permalink. On the first update
 * where that permalink matches a category in the local database for the current locale, it copies
 * the category's fields into the fragment and starts loading its sections and articles. After
 * that, later updates are ignored. If no category is found and the update carries an exception,
 * the progress bar is hidden and the error is shown. With no exception and no background refresh
 * running, error 104 "No data" is shown; while a refresh is running, it waits for the next update.
 */
package com.zoho.desk.asap.kb.fragments;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.repositories.KBArticleRepository;
import com.zoho.desk.asap.kb.utils.KBSettings;

import java.util.HashMap;

/**
 * Opens the category the list was given by permalink once the categories are known: sets the
 * list's category fields from it and loads its sections and articles.
 */
class CategoryDetailsObserver implements Observer<DeskModelWrapper<HashMap>> {

    private final DeskKBListFragment fragment;
    /**
     * Set once the category is found, after which every later update is ignored.
     */
    private boolean opened;

    CategoryDetailsObserver(DeskKBListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(DeskModelWrapper<HashMap> wrapper) {
        // Also skips null updates and updates that arrive while the fragment is detached.
        if (opened || wrapper == null || !fragment.isAdded())
            return;
        KBArticleRepository repository = fragment.categoryAndSolutionViewModel.repository;
        // The category comes from the local database, not from the update. The update only reports
        // the exception and the refresh state.
        KBCategoryEntitiy category = repository.kbDatabase.getCategoryByPermalink(fragment.kbPermaLink, KBSettings.getInstance().getCurrentLocale(repository.context));
        // True only when the data map holds Boolean.TRUE under this key; a missing map or key
        // counts as false.
        boolean isBgRunning = wrapper.getData() != null && Boolean.TRUE.equals(wrapper.getData().get("isBgRunning"));
        if (category != null) {
            opened = true;
            fragment.kbCategoryId = category.getId();
            fragment.kbParentCategoryId = category.getParentCategoryId();
            fragment.kbRootCategoryId = category.getRootCategoryId();
            fragment.mCurrentCategoryTitle = KBSettings.getInstance().getCategoryTitle(category);
            // The stored string counts are parsed here into the fragment's int fields.
            fragment.articlesCount = Integer.parseInt(category.getArticlesCount());
            fragment.sectionsCount = Integer.parseInt(category.getSectionsCount());
            fragment.fetchCategoriesAndArticles();
        } else if (wrapper.getException() != null) {
            fragment.mProgressBar.setVisibility(android.view.View.GONE);
            fragment.handleError(wrapper.getException(), false);
        } else if (!isBgRunning) {
            fragment.mProgressBar.setVisibility(android.view.View.GONE);
            fragment.handleError(new ZDPortalException(104, "No data"), false);
        }
    }
}
