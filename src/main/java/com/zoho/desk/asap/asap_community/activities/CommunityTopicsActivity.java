/*
 * Hosts the topic list fragment of one forum. onCreate fetches the forums, and when they arrive
 * the forum is chosen, its name becomes the title and, on a fresh start only, showList adds the
 * list fragment with post and respond rights taken from the forum's permissions. A topic click
 * opens CommunityTopicDetailsActivity; a RESULT_OK from it sets this screen's result and rebuilds
 * the list. A background refresh shows the progress bar and fetches the forums again without
 * replacing the fragment.
 */
package com.zoho.desk.asap.asap_community.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;
import com.zoho.desk.asap.asap_community.fragments.CommunityTopicListFragment;
import com.zoho.desk.asap.asap_community.repositories.CommunityRepository;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.asap_community.viewmodels.TopicDetailsViewModel;
import com.zoho.desk.asap.common.fragments.DeskBaseFragment;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.common.utils.ZDeskEvents;

import java.util.ArrayList;

/**
 * Hosts the topic list of a forum or sub-forum (extra "communityCategoryId", else the first forum): fetches and
 * stores the forums first, opens a topic in CommunityTopicDetailsActivity, and shows a progress bar
 * while the list refreshes in the background.
 */
public class CommunityTopicsActivity extends AppCompatActivity implements CommunityFragmentContract.TopicListFragmentActivityContract,
        DeskBaseFragment.BGRefreshContract {
    /**
     * Request code of the topic details screen, checked in onActivityResult.
     */
    static final int OPEN_TOPIC = 2;
    /**
     * Null until the first forums answer; showList reads it, so it needs this set.
     */
    private CommunityCategoryEntity forum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_topics);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the list fragment, so only a fresh start
        // adds one.
        loadForums(savedInstanceState == null);
    }

    /** Fetches and stores the forums (their counts and flags); the first time, opens the forum's list. */
    private void loadForums(final boolean openList) {
        final String forumId = getIntent().getStringExtra("communityCategoryId");
        ViewModelProviders.of(this).get(TopicDetailsViewModel.class).getCategories().observe(this, new Observer<DeskModelWrapper<ArrayList<CommunityCategoryEntity>>>() {
            @Override
            public void onChanged(DeskModelWrapper<ArrayList<CommunityCategoryEntity>> forums) {
                // Hides the bar that onBGRefresh shows, on any answer.
                findViewById(R.id.desk_community_topic_progressBar).setVisibility(View.GONE);
                // With an id, the forum is read from the stored forums and the fetched list is not
                // used. Without one, it is the first fetched forum, or null when that list is
                // empty.
                CommunityCategoryEntity found = forumId != null ? CommunityRepository.getInstance(CommunityTopicsActivity.this).categoryDao.getCategory(forumId)
                        : forums.getData().isEmpty() ? null : forums.getData().get(0);
                if (found == null) {
                    Toast.makeText(CommunityTopicsActivity.this, R.string.DeskPortal_Nodatamsg_communities, Toast.LENGTH_SHORT).show();
                    return;
                }
                forum = found;
                getSupportActionBar().setTitle(forum.getName());
                if (openList) {
                    showList();
                }
            }
        });
    }

    private void showList() {
        // A null permissions list grants both rights; otherwise each right needs its entry, so
        // ["POST"] allows posting but not responding.
        boolean post = forum.getPermissions() == null || forum.getPermissions().contains("POST");
        boolean respond = forum.getPermissions() == null || forum.getPermissions().contains("RESPOND");
        // replace swaps out any list already there, and commitNow applies it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.desk_community_container,
                CommunityTopicListFragment.newInstance(forum.getId(), forum.getName(), forum.getPostCount(), forum.isLocked(), post, respond)).commitNow();
    }

    @Override
    public void onTopicsListChanged() {
        setResult(RESULT_OK);
    }

    @Override
    public void onTopicItemClicked(String subCategId, boolean isLocked, boolean hasPermToRespond, String categoryId, String subCategoryId,
                                   String forumName, String topicJson, ZDeskEvents.SourceOfTheEvent source) {
        // Of the arguments, only the lock, the respond right, the forum name and the topic JSON
        // are passed on.
        Intent intent = new Intent(this, CommunityTopicDetailsActivity.class);
        intent.putExtra("topic", topicJson);
        intent.putExtra("isLocked", isLocked);
        intent.putExtra("hasPermToRespond", hasPermToRespond);
        intent.putExtra("forumName", forumName);
        startActivityForResult(intent, OPEN_TOPIC);
    }

    /** A topic edited or deleted there: the list is loaded again. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_TOPIC && resultCode == RESULT_OK) {
            onTopicsListChanged();
            // Rebuilds the fragment so the topics are fetched again.
            showList();
        }
    }

    @Override
    public void onBGRefresh(boolean isRunning) {
        // Only the start of a refresh acts; the bar is hidden when the forums answer, not when
        // isRunning turns false.
        if (isRunning) {
            findViewById(R.id.desk_community_topic_progressBar).setVisibility(View.VISIBLE);
            // false keeps the current fragment, so only the forum and the title are refreshed.
            loadForums(false);
        }
    }

    @Override
    public boolean isFragmentInVisible(Fragment fragment) {
        return fragment.isVisible();
    }
}
