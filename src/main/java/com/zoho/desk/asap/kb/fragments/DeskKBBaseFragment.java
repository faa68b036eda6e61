/*
 * Base class for the knowledge-base fragments. It links the error layout's retry control to
 * retry() and turns a menu item's SearchView into calls to search, addSearchSuggestion and
 * clearSearchAndHideList, which do nothing here and are overridden by subclasses.
 * configureSearchMenu must be called with the search item before any search callback can fire. The
 * listeners share three flags. isSearchExpanded gates text changes. isSearchSubmitted records
 * whether the current text came from a submit. isSearchHistoryClicked stops a picked history entry
 * from being saved again.
 */
package com.zoho.desk.asap.kb.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.common.fragments.DeskBaseFragment;
import com.zoho.desk.asap.kb.R;
import com.zoho.desk.asap.kb.utils.KBFragmentContract;

/**
 * What the knowledge-base screens share: the host's navigation, retry from the error page, and
 * the search box in the menu (typing searches, a submit searches and is saved as a
 * suggestion, closing it clears the results).
 */
public abstract class DeskKBBaseFragment extends DeskBaseFragment {

    protected SearchView searchView;
    protected MenuItem searchMenu;
    /**
     * Set only while the search action view is expanded; text changes reported while it is
     * collapsed are not treated as searches.
     */
    protected boolean isSearchExpanded;
    protected boolean isSearchSubmitted;
    /**
     * A subclass sets this before submitting a query picked from history; the next submit skips
     * saving a suggestion and resets the flag to false.
     */
    protected boolean isSearchHistoryClicked;

    /**
     * Returns null when the host activity does not implement the list contract, and also when
     * getActivity() is null, because instanceof on null is false; callers must null-check.
     */
    protected KBFragmentContract.ListFragmentActivityContract getListFragmentActivityContract() {
        return getActivity() instanceof KBFragmentContract.ListFragmentActivityContract ? (KBFragmentContract.ListFragmentActivityContract) getActivity() : null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no error layout, no retry listener is attached and the view is set up as usual.
        View retryView = mErrorLayout == null ? null : mErrorLayout.findViewById(com.zoho.desk.common.asap.base.R.id.desk_community_retry);
        if (retryView != null) {
            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retry();
                }
            });
        }
    }

    protected String getLocalisedString(int resId, Object... args) {
        return getString(resId, args);
    }

    /**
     * The item's action view must be a SearchView, or the cast below throws ClassCastException.
     */
    protected void configureSearchMenu(MenuItem item) {
        searchMenu = item;
        searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getString(R.string.DeskPortal_Helpcenter_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                isSearchSubmitted = true;
                if (!isSearchHistoryClicked)
                    addSearchSuggestion(query);
                // Reset on every submit, so the history flag covers only the one submit that
                // follows a pick.
                isSearchHistoryClicked = false;
                search(query, true);
                // Clearing focus takes the cursor out of the field once the submitted search has
                // started.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves the event unhandled, so no search runs while the view is
                // collapsed.
                if (!isSearchExpanded)
                    return false;
                isSearchSubmitted = false;
                // An empty box clears the results instead of searching for an empty string.
                if (TextUtils.isEmpty(newText))
                    clearSearchAndHideList();
                else
                    search(newText, true);
                return true;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                isSearchExpanded = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Both flags are reset before clearing, so a later expand starts from the
                // unsubmitted state.
                isSearchExpanded = false;
                isSearchSubmitted = false;
                clearSearchAndHideList();
                return true;
            }
        });
    }

    /**
     * Both listener paths call this with isSearchSection true.
     */
    public void search(String queryText, boolean isSearchSection) {
    }

    protected void addSearchSuggestion(String suggestion) {
    }

    protected void clearSearchAndHideList() {
    }
}
