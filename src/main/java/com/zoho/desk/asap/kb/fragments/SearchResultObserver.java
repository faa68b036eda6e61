package com.zoho.desk.asap.kb.fragments;

import android.view.View;

import androidx.lifecycle.Observer;

import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.kb.adapters.KBArticleListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows a search's rows in the search list, or the no-data message when it found nothing. Results
 * of an older query than the last one typed are dropped.
 */
class SearchResultObserver implements Observer<HashMap> {

    private final DeskKBListFragment fragment;
    private final KBArticleListAdapter searchAdapter;
    private final String queryText;

    SearchResultObserver(DeskKBListFragment fragment, KBArticleListAdapter searchAdapter, String queryText) {
        this.fragment = fragment;
        this.searchAdapter = searchAdapter;
        this.queryText = queryText;
    }

    @Override
    public void onChanged(HashMap map) {
        // Results of an older query are dropped. For example, rows for "ac" that arrive after
        // "acc" was typed never replace the newer list.
        if (map == null || !fragment.isAdded() || !queryText.equals(fragment.categoryAndSolutionViewModel.lastSearchString))
            return;
        ArrayList rows = fragment.formData(map, true);
        // A map with nothing found gives no rows, so the no-data message shows instead of an empty
        // list.
        if (rows.isEmpty()) {
            fragment.showErrorOnSearch();
            return;
        }
        fragment.mErrorLayout.setVisibility(View.GONE);
        searchAdapter.setData(rows, DeskCommonUtil.getColorMap());
        fragment.mDeskCategorySearchRecyclerView.setVisibility(View.VISIBLE);
    }
}
