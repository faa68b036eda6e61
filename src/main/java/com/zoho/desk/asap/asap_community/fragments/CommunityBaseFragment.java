/*
 * Base of the community list fragments: it finds the host activity's topic list contract and adds
 * a search item to the options menu. Submitting a query calls searchTopics, which puts a fresh
 * adapter on searchRecyclerView and asks the portal API for matches in this fragment's forum. On
 * the main thread it then shows either the results or the empty-search page. Collapsing the search
 * hides both again, and searchRecyclerView and the error helpers come from DeskBaseFragment.
 */
package com.zoho.desk.asap.asap_community.fragments;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalCommunityAPI;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.DeskTopicsList;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.common.fragments.DeskBaseFragment;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;

/**
 * Base of the community lists: the host's contract, and the topic search of the options menu whose
 * results replace the list in searchRecyclerView.
 */
public abstract class CommunityBaseFragment extends DeskBaseFragment {

    public CommunityFragmentContract.TopicListFragmentActivityContract getTopicListFragmentActivityContract() {
        // Null when the host does not implement the contract, so callers must check.
        return getActivity() instanceof CommunityFragmentContract.TopicListFragmentActivityContract
                ? (CommunityFragmentContract.TopicListFragmentActivityContract) getActivity() : null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(Menu.NONE, R.id.desk_community_search, 0, R.string.DeskPortal_Options_search);
        SearchView searchView = new SearchView(getContext());
        item.setActionView(searchView);
        // Always in the toolbar, collapsed to an icon until it is tapped.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchTopics(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing does nothing; only a submit starts a search.
                return false;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the item expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing returns to the normal list: the results are hidden and the empty page
                // is cleared.
                searchRecyclerView.setVisibility(View.GONE);
                onSearchErrorHidden();
                return true;
            }
        });
    }

    /** Shows the topics of this forum matching query (the first 50), or the empty page. */
    public void searchTopics(String query) {
        // A fresh adapter per search drops earlier results, and no load-more listener is passed.
        final CommunityTopicsAdapter adapter = new CommunityTopicsAdapter(searchRecyclerView, null, getActivity(), DeskCommonUtil.getColorMap());
        // Row clicks reach the fragment only if it implements the adapter contract; otherwise
        // topicListContract stays null.
        if (this instanceof CommunityFragmentContract.TopicListFragmentAdapterContract) {
            adapter.topicListContract = (CommunityFragmentContract.TopicListFragmentAdapterContract) this;
        }
        searchRecyclerView.setAdapter(adapter);
        // Scoped to the forum id in the fragment's arguments, starting at 1 with a limit of 50.
        ZDPortalCommunityAPI.searchTopics(getContext(), new ZDPortalCallback.CommunityCallback<DeskTopicsList>() {
            @Override
            public void onCommunityResponse(final DeskTopicsList results) {
                // Posting runs the UI work on the main thread, and the isAdded check skips it once
                // the fragment has been removed.
                searchRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        if (results.getData().isEmpty()) {
                            onSearchErrorShown();
                        } else {
                            onSearchErrorHidden();
                            searchRecyclerView.setVisibility(View.VISIBLE);
                            // true replaces any rows already held.
                            adapter.setData(results.getData(), true);
                        }
                    }
                });
            }

            @Override
            public void onException(final ZDPortalException exception) {
                searchRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            handleError(exception, false);
                        }
                    }
                });
            }
        }, getArguments().getString("communityCategoryId"), query, 1, 50);
    }
}
