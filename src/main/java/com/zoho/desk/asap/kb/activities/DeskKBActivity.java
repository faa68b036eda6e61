/*
 * Holds every knowledge-base screen in one container and swaps the screens in and out as
 * fragments. A fresh start first asks the portal for its locales, and the list is shown from both
 * the success and the failure callback, so a failed fetch still shows the list. The root list
 * replaces the container without a back-stack entry, while opened categories and articles are
 * added to the back stack, so Back returns to the previous list. The list adapter reaches
 * openCategory and openArticle through the list contract, and fragments toggle a
 * background-refresh indicator through onBGRefresh.
 */
package com.zoho.desk.asap.kb.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zoho.desk.asap.api.ZDPortalAPI;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZDPortalKBAPI;
import com.zoho.desk.asap.api.response.ASAPLocale;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.fragments.DeskBaseFragment;
import com.zoho.desk.asap.kb.R;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.fragments.DeskKBArticleDetailsFragment;
import com.zoho.desk.asap.kb.fragments.DeskKBListFragment;
import com.zoho.desk.asap.kb.utils.KBFragmentContract;

import java.util.List;

/**
 * Hosts the knowledge base: the root list (or, with the extra "kbPermaLink", that category), then
 * the categories and articles opened from it, each on the back stack. The portal's locales are
 * fetched first, so the list can offer them.
 */
public class DeskKBActivity extends AppCompatActivity implements KBFragmentContract.ListFragmentActivityContract,
        DeskBaseFragment.BGRefreshContract {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desk_kb);
        setTitle(R.string.DeskPortal_Helpcenter_title);
        // Initialised before the locales request below is made.
        ZDPortalAPI.init(this);
        // When Back pops the stack so that a list is showing again, that list is asked to re-check
        // its search view.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment shown = getSupportFragmentManager().findFragmentById(R.id.kb_container);
                if (shown instanceof DeskKBListFragment)
                    ((DeskKBListFragment) shown).checkAndShowSearch();
            }
        });
        // On recreation the fragment manager restores the fragment already in the container, so
        // fetching and showing the list again would replace the restored screen.
        if (savedInstanceState == null) {
            ZDPortalKBAPI.getLocales(new ZDPortalCallback.KBLocalesCallback() {
                @Override
                public void onLocalesDownloaded(List<ASAPLocale> locales) {
                    // Saved for the list to offer. On failure the stored locales are left as they
                    // were.
                    ZohoDeskPrefUtil.getInstance(getApplicationContext()).setLocales(locales);
                    showList();
                }

                @Override
                public void onException(ZDPortalException exception) {
                    showList();
                }
            });
        }
    }

    private void showList() {
        // The callback's thread is not assumed, and fragment transactions must run on the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The fetch can finish after the user has left, and this stops a transaction being
                // committed to an activity that is going away.
                if (isFinishing() || isDestroyed())
                    return;
                String permaLink = getIntent().getStringExtra("kbPermaLink");
                // A missing or empty permalink opens the root list; otherwise the list opens at
                // the category with that permalink.
                show(TextUtils.isEmpty(permaLink) ? DeskKBListFragment.newInstance(true) : DeskKBListFragment.newInstance(permaLink, true), false);
            }
        });
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        // Replace removes whatever fragment the container currently holds.
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.kb_container, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void kbSingleCategoryCase(String categoryTitle, String categoryId, String articlesCount, String sectionsCount) {
        // Swaps the current list for the single category's list without a back-stack entry. The
        // category id is passed both as the id and as the root id, and the parent is null.
        show(DeskKBListFragment.newInstance(categoryTitle, categoryId, null, categoryId, articlesCount, sectionsCount, true), false);
    }

    @Override
    public void openCategory(KBCategoryEntitiy category) {
        show(DeskKBListFragment.newInstance(category.getName(), category.getId(), category.getParentCategoryId(), category.getRootCategoryId(),
                category.getArticlesCount(), category.getSectionsCount(), false), true);
    }

    @Override
    public void openArticle(KBArticleEntity article) {
        show(DeskKBArticleDetailsFragment.newInstance(article.getId(), article.getTitle(), null), true);
    }

    @Override
    public void onBGRefresh(boolean isRunning) {
        findViewById(R.id.kb_bg_refresh).setVisibility(isRunning ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isFragmentInVisible(Fragment fragment) {
        // True only for the fragment currently in the container. A fragment covered by a newer
        // back-stack entry gets false.
        return getSupportFragmentManager().findFragmentById(R.id.kb_container) == fragment;
    }
}
