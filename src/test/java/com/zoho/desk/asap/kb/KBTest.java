/*
 * Drives the knowledge-base activity under Robolectric against a portal server that each test
 * starts anew, through browsing, automatic navigation, permalinks, paging, search and saved
 * searches, search scope, language, network retry, article details, votes and feedback. The launch
 * and open helpers return only once the shown screen has settled, so assertions can read rows
 * straight away. tearDown stops the server and clears the KB language and the event listener.
 * Those two are set through a singleton and a static field, so they would otherwise carry into
 * later tests.
 */
package com.zoho.desk.asap.kb;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.ZDeskEvents;
import com.zoho.desk.asap.kb.activities.DeskKBActivity;
import com.zoho.desk.asap.kb.activities.KBArticleFeedbackActivity;
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase;
import com.zoho.desk.asap.kb.utils.KBSettings;
import com.zoho.desk.asap.kb.viewmodels.DeskKBListViewModel;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KBTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private KBScreens screens;
    /**
     * Replaced on every launch, including the relaunch after a language change, so helpers always
     * reach the current activity.
     */
    private DeskKBActivity activity;

    @Before
    public void setUp() throws Exception {
        // A new KBScreens also creates a new KBRoutes, whose votes and feedback the vote tests
        // read.
        screens = new KBScreens();
    }

    @After
    public void tearDown() {
        screens.server.stop();
        DeskCommonUtil.getInstance().setKbLanguage(null);
        ZDeskEvents.listener = null;
    }

    /**
     * Waits for settled as well as for a fragment, so the first rows or the error page are present
     * when this returns.
     */
    private void launch(String permalink) {
        Intent intent = new Intent(context, DeskKBActivity.class);
        if (permalink != null) intent.putExtra("kbPermaLink", permalink);
        activity = screens.launch(intent);
        KBScreens.waitFor(screens::settled);
    }

    /**
     * Looks inside the shown fragment's view, so an id resolves on the current screen rather than
     * on a screen further down the back stack.
     */
    private <T extends View> T view(int id) {
        return screens.shown().getView().findViewById(id);
    }

    private List<String> rows(int listId) {
        return KBScreens.rows(view(listId));
    }

    /**
     * Records the back-stack depth before the tap and waits for it to grow, so it is not satisfied
     * by the screen that was already settled. A list screen taps the category list and an article
     * taps its related list; the index counts heading rows.
     */
    private void open(int row) {
        int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
        KBScreens.tap(view(screens.shown() instanceof com.zoho.desk.asap.kb.fragments.DeskKBListFragment ? R.id.deskcategorylist : R.id.deskrelatedArticlelist), row);
        KBScreens.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() > depth && screens.settled());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * With submit false the query is only typed, which is how the tests get saved-search
     * suggestions; with true it runs the search.
     */
    private SearchView search(String query, boolean submit) {
        shadowOf(activity).getOptionsMenu().findItem(R.id.action_help_center_search).expandActionView();
        SearchView searchView = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_help_center_search).getActionView();
        searchView.setQuery(query, submit);
        return searchView;
    }

    @Test
    public void browsesRootCategorySectionAndOpensArticle() {
        launch(null);
        assertEquals(asList("+ Getting started", "+ Orders", "+ Partner help"), rows(R.id.deskcategorylist));
        // Row 0 opens Getting started, whose list is its heading and two sections; row 2 there is
        // Billing, and row 1 under Billing is its first article.
        open(0);
        assertEquals(asList("# Getting started", "+ Account", "+ Billing"), rows(R.id.deskcategorylist));
        open(2);
        assertEquals(asList("# Billing", "- Pay by card", "- Get a refund"), rows(R.id.deskcategorylist));
        open(1);
        assertEquals("Pay by card", text(R.id.solutionTitle));
    }

    /**
     * With department 2 the portal has one root category, which the list opens in place. It leaves
     * no back-stack entry and fires exactly one AUTO_NAVIGATE event; department 1 has two roots
     * and leaves the count at one.
     */
    @Test
    public void singleRootCategoryOpensDirectly() {
        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().putString("departmentId", "2").commit();
        List<ZDeskEvents.Event> events = new java.util.ArrayList<>();
        ZDeskEvents.listener = (screen, event, source, action, id, name) -> events.add(event);
        launch(null);
        // Launch settles as soon as any rows show, so this waits for the category's article before
        // comparing the list.
        KBScreens.waitFor(() -> rows(R.id.deskcategorylist).contains("- Partner payouts"));
        assertEquals(asList("# Partner help", "- Partner payouts"), rows(R.id.deskcategorylist));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, java.util.Collections.frequency(events, ZDeskEvents.Event.AUTO_NAVIGATE));

        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().putString("departmentId", "1").commit();
        launch(null);
        assertEquals(asList("+ Getting started", "+ Orders"), rows(R.id.deskcategorylist));
        assertEquals(1, java.util.Collections.frequency(events, ZDeskEvents.Event.AUTO_NAVIGATE));
    }

    @Test
    public void opensCategoryByPermalinkAndLoadsMore() {
        // An unknown permalink ends on the error page rather than on the root list.
        launch("nowhere");
        assertEquals("No articles found", text(com.zoho.desk.common.asap.base.R.id.desk_error_msg));
        launch("account");
        List<String> rows = rows(R.id.deskcategorylist);
        // The account category shows its heading and ten articles; after the tap on row 0 the list
        // grows to 13 rows.
        assertEquals(11, rows.size());
        assertEquals(asList("# Account", "- Reset your password"), rows.subList(0, 2));
        KBScreens.tap(view(R.id.deskcategorylist), 0);
        KBScreens.waitFor(() -> rows(R.id.deskcategorylist).size() == 13);
        assertEquals("- Change the app language", rows(R.id.deskcategorylist).get(12));
    }

    @Test
    public void searchesAndOffersSavedSearches() {
        launch(null);
        // A submitted search lists a heading and the matching articles; typing a prefix afterwards
        // offers the saved "? password" first, among four rows.
        search("password", true);
        KBScreens.waitFor(() -> rows(R.id.deskcategorySearchlist).size() == 3);
        assertEquals(asList("# Articles", "- Reset your password", "- Recover a locked account"), rows(R.id.deskcategorySearchlist));
        assertEquals(View.VISIBLE, view(R.id.deskcategorySearchlist).getVisibility());
        search("pass", false);
        KBScreens.waitFor(() -> rows(R.id.deskcategorySearchlist).contains("? password") && rows(R.id.deskcategorySearchlist).size() == 4);
        assertEquals("? password", rows(R.id.deskcategorySearchlist).get(0));
    }

    /**
     * While the lock on the routes is held, the first "pass" query gets no answer. The later
     * searches run with no network, so only the saved search is offered. When the lock is released
     * the late answer replaces the LiveData value, which is compared by reference, yet the list
     * still shows just "? password".
     */
    @Test
    public void aLateAnswerToAnEarlierSearchIsNotShown() {
        launch(null);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        androidx.lifecycle.LiveData<java.util.HashMap> first;
        java.util.HashMap firstRows;
        synchronized (screens.kb) { // the portal holds its answer to the first "pass" until the block ends
            search("pass", false);
            first = new androidx.lifecycle.ViewModelProvider(screens.shown()).get(DeskKBListViewModel.class).searchLiveData;
            firstRows = first.getValue();
            shadowOf(manager).setActiveNetworkInfo(null); // the later searches answer from the device only
            search("password", true);
            // Waits until the submitted search is stored, so the next typed prefix has a saved
            // search to suggest.
            KBScreens.waitFor(() -> DatabaseUtils.queryNumEntries(DeskKBDatabase.getInstance(context).getReadableDatabase(), "search_history") == 1);
            search("pass", false);
            assertEquals(asList("? password"), rows(R.id.deskcategorySearchlist));
        }
        KBScreens.waitFor(() -> first.getValue() != firstRows);
        assertEquals(asList("? password"), rows(R.id.deskcategorySearchlist));
    }

    @Test
    public void searchScopeLimitsToTheOpenSection() {
        // With SECTION scope under Account, "card" matches nothing, because its articles sit in
        // Billing, so the error page shows and the result list is hidden. "ing" finds an Account
        // article without listing the Billing section.
        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().putString("kbSearchScope", "SECTION").commit();
        launch("account");
        search("card", true);
        KBScreens.waitFor(() -> view(R.id.desk_error_layout).getVisibility() == View.VISIBLE);
        assertEquals("No articles found", text(com.zoho.desk.common.asap.base.R.id.desk_error_msg));
        assertEquals(View.GONE, view(R.id.deskcategorySearchlist).getVisibility());
        search("ing", true);
        KBScreens.waitFor(() -> rows(R.id.deskcategorySearchlist).contains("- Change the app language"));
        assertFalse(rows(R.id.deskcategorySearchlist).contains("+ Billing"));

        // Switching to ALL scope mid-test takes effect on the next search; "Card" in upper case
        // still finds both Billing articles.
        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().putString("kbSearchScope", "ALL").commit();
        search("Card", true);
        KBScreens.waitFor(() -> rows(R.id.deskcategorySearchlist).size() == 3);
        assertEquals(asList("# Articles", "- Pay by card", "- Get a refund"), rows(R.id.deskcategorySearchlist));
    }

    @Test
    public void changesLanguageForListsAndArticles() {
        launch(null);
        Spinner languages = view(R.id.lang_chooser);
        assertEquals(View.VISIBLE, view(R.id.lang_chooser_layout).getVisibility());
        assertEquals("English", ((TextView) languages.getSelectedView()).getText().toString());
        // Picking the second language finishes the activity and starts a new one, which
        // launchIntent brings up with French content.
        languages.setSelection(1);
        KBScreens.waitFor(activity::isFinishing);
        launchIntent(shadowOf(activity).getNextStartedActivity());
        KBScreens.waitFor(() -> rows(R.id.deskcategorylist).size() == 3);
        assertEquals(asList("# Premiers pas", "+ Compte", "+ Facturation"), rows(R.id.deskcategorylist));
        open(1);
        assertEquals(asList("# Compte", "- Réinitialiser votre mot de passe", "- Changer votre adresse e-mail"), rows(R.id.deskcategorylist));
        open(1);
        assertEquals("Réinitialiser votre mot de passe", text(R.id.solutionTitle));
    }

    private void launchIntent(Intent intent) {
        activity = screens.launch(intent);
        KBScreens.waitFor(screens::settled);
    }

    @Test
    public void languageFallsBackToAPortalLocale() {
        // The portal offers en-us and fr-fr. "fr-FR" matches regardless of case, "fr" matches by
        // language, and "de" has no match and falls back to en-us; the first element is the
        // failure message.
        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().putString("locales",
                "[{\"locale\":\"en-us\",\"name\":\"English\"},{\"locale\":\"fr-fr\",\"name\":\"Français\"}]").commit();
        String[][] cases = {{"fr-FR", "fr-fr"}, {"fr", "fr-fr"}, {"de", "en-us"}};
        for (String[] c : cases) {
            DeskCommonUtil.getInstance().setKbLanguage(c[0]);
            assertEquals(c[0], c[1], KBSettings.getInstance().getCurrentLocale(context));
        }
    }

    @Test
    public void retriesAfterNoNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored before retry.
        android.net.NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        launch(null);
        assertEquals(context.getString(com.zoho.desk.common.asap.base.R.string.DeskPortal_Errormsg_no_network),
                text(com.zoho.desk.common.asap.base.R.id.desk_error_msg));
        shadowOf(manager).setActiveNetworkInfo(network);
        // The retry button reloads the root list: three rows, and the error layout is gone.
        view(com.zoho.desk.common.asap.base.R.id.desk_community_retry).performClick();
        KBScreens.waitFor(() -> rows(R.id.deskcategorylist).size() == 3);
        assertEquals(View.GONE, view(R.id.desk_error_layout).getVisibility());
    }

    @Test
    public void showsArticleWithRelatedArticlesAndDownloadableAttachment() throws Exception {
        launch("account");
        open(1);
        assertEquals("Reset your password", text(R.id.solutionTitle));
        assertTrue(text(R.id.solutionSummary).contains("Reset password"));
        assertEquals("0 people like this", text(R.id.tvLikesCount));
        // Related articles and the attachment arrive after the article itself, so both are waited
        // for separately.
        KBScreens.waitFor(() -> rows(R.id.deskrelatedArticlelist).size() == 5);
        assertEquals("- Change your e-mail address", rows(R.id.deskrelatedArticlelist).get(0));
        LinearLayout attachments = view(R.id.attachments_container);
        KBScreens.waitFor(() -> attachments.getChildCount() == 1);
        attachments.getChildAt(0).performClick();
        // The attachment click starts an activity whose data is a URL served by the portal server;
        // reading it checks the downloaded content.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try (InputStream in = new URL(download.getDataString()).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("1. Settings"));
        }
        // Row 0 of the related list opens that article in turn.
        open(0);
        assertEquals("Change your e-mail address", text(R.id.solutionTitle));
    }

    @Test
    public void likesOnceAndDislikeAsksForFeedback() {
        launch("account");
        open(1);
        view(R.id.solutionLikeButton).performClick();
        KBScreens.waitFor(() -> text(R.id.tvLikesCount).equals("You like this"));
        // Votes are keyed by article id and a second part that is null here.
        assertEquals("like", screens.kb.votes.get("1001/null"));
        // A second like and a later dislike on the same article add no vote, so the map keeps one
        // entry.
        view(R.id.solutionLikeButton).performClick();
        view(R.id.solutionDisLikeButton).performClick();
        // Runs the main looper so work queued by the two clicks happens before the votes are
        // counted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, screens.kb.votes.size());

        activity.getSupportFragmentManager().popBackStackImmediate();
        KBScreens.waitFor(screens::settled);
        // Back on the Account list, row 2 is the second article, id 1002.
        open(2);
        // A dislike records the vote and starts the feedback form for that article's id.
        view(R.id.solutionDisLikeButton).performClick();
        KBScreens.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals("1002", feedback.getStringExtra("solutionId"));
        assertEquals("dislike", screens.kb.votes.get("1002/null"));

        KBArticleFeedbackActivity form = Robolectric.buildActivity(KBArticleFeedbackActivity.class, feedback).setup().get();
        EditText text = form.findViewById(R.id.kb_feedback_text);
        // Sending an empty form sets an error on the text field; after text is entered, sending
        // finishes the form and the portal records the feedback.
        form.findViewById(R.id.kb_feedback_send).performClick();
        assertEquals("Please write your feedback", text.getError().toString());
        text.setText("Say where the setting is");
        form.findViewById(R.id.kb_feedback_send).performClick();
        KBScreens.waitFor(form::isFinishing);
        assertEquals("Say where the setting is", screens.kb.feedback.get(0).getAsJsonObject().get("feedback").getAsString());
    }
}
