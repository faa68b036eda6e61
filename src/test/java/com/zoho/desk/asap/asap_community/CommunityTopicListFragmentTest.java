/*
 * Drives the community topic list host and the topic details screen through Robolectric against
 * the stub portal server. The tests assert on rows, the add button, popup menus, dialogs and what
 * the server stored. Each test builds a Community helper into the shared field, opens activities
 * through it and edits its routes data to set up cases. They wait with TicketForm.waitUntil
 * because replies arrive on other threads. Details activities are built from the intent the list
 * recorded, since Robolectric only records started activities rather than launching them.
 */
package com.zoho.desk.asap.asap_community;

import static com.zoho.desk.asap.asap_tickets.TicketForm.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_community.activities.AddEditTopicActivity;
import com.zoho.desk.asap.asap_community.activities.CommunityTopicDetailsActivity;
import com.zoho.desk.asap.asap_community.activities.CommunityTopicsActivity;
import com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicCommentEntity;
import com.zoho.desk.asap.asap_community.fragments.CommunityTopicListFragment;
import com.zoho.desk.asap.asap_community.topicdetails.TopicDetailsAdapter;
import com.zoho.desk.asap.asap_community.utils.CommunityUtil;
import com.zoho.desk.asap.asap_community.utils.ZDPCommunityConfiguration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The topic list host and the topic details host (TopicDetailsAdapter) against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTopicListFragmentTest {
    /**
     * Every test assigns this first, and tearDown reads it to stop the server.
     */
    private Community community;

    @After
    public void tearDown() {
        community.server.stop();
        // The listing test installs a configuration that forbids new topics; clearing it keeps
        // that setting out of the other tests.
        CommunityUtil.getInstance().setConfiguration(null);
    }

    private static CommunityTopicListFragment fragment(Activity a) {
        // The argument is cast to CommunityTopicsActivity, so only list hosts may be passed; the
        // list fragment is looked up in desk_community_container.
        return (CommunityTopicListFragment) ((CommunityTopicsActivity) a).getSupportFragmentManager().findFragmentById(R.id.desk_community_container);
    }

    private static List<String> rows(Activity a, int listId) {
        List<String> subjects = new ArrayList<>();
        // Reads the adapter's topicsList rather than the attached child views, so off-screen
        // topics count too. Each entry is type then subject, e.g. IDEA Menu card redesign.
        for (CommunityTopic t : ((CommunityTopicsAdapter) ((RecyclerView) a.findViewById(listId)).getAdapter()).topicsList) subjects.add(t.getType() + " " + t.getSubject());
        return subjects;
    }

    private static boolean fabShown(Activity a) {
        return a.findViewById(R.id.desk_community_add_topic).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsPagesSwitchesFiltersAndSearches() throws Exception {
        community = new Community("tok-ann");
        CommunityTopicsActivity a = community.topics("100").get();
        RecyclerView list = a.findViewById(R.id.desk_community_topic_recyleview);
        // The first page holds 20 topics. Scrolling to index 19, the last loaded row, fetches the
        // next page, and 20 plus 4 gives the 24 waited for.
        assertEquals(20, rows(a, R.id.desk_community_topic_recyleview).size());
        list.scrollToPosition(19);
        waitUntil(() -> rows(a, R.id.desk_community_topic_recyleview).size() == 24);
        assertTrue("all allows posting through Help", fabShown(a));

        Spinner forums = a.findViewById(R.id.desk_list_navigation);
        // Positions of the navigation spinner pick forums; position 3 lists a single IDEA topic.
        forums.setSelection(3);
        waitUntil(() -> rows(a, R.id.desk_community_topic_recyleview).toString().equals("[IDEA Menu card redesign]"));
        assertFalse("Showcase: respond only", fabShown(a));
        forums.setSelection(1);
        waitUntil(() -> rows(a, R.id.desk_community_topic_recyleview).toString().startsWith("[ANNOUNCEMENT"));
        assertFalse("News is locked", fabShown(a));
        Community.holder(list, 0).performClick();
        // The first row's click records an activity start for result. getBooleanExtra defaults to
        // false, so a missing isLocked extra also fails.
        assertTrue("its topic opens read-only", shadowOf(a).getNextStartedActivityForResult().intent.getBooleanExtra("isLocked", false));
        forums.setSelection(2);
        // The row count is checked together with Community.listSettled before the add button is
        // read.
        waitUntil(() -> Community.listSettled(a) && rows(a, R.id.desk_community_topic_recyleview).size() == 20);
        assertTrue(fabShown(a));

        a.findViewById(R.id.desk_community_topics_filter).performClick();
        // The filter opens as a PopupWindow, and Robolectric's application shadow hands back the
        // latest one shown.
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        filter.getContentView().findViewById(R.id.desk_community_topics_idea).performClick();
        waitUntil(() -> Community.listSettled(a) && rows(a, R.id.desk_community_topic_recyleview).size() == 5);
        // The row text is the assertion message, so a failure names the offending topic.
        for (String row : rows(a, R.id.desk_community_topic_recyleview)) assertTrue(row, row.startsWith("IDEA "));

        // searchTopics is called on the fragment directly. Hits go to a separate search
        // RecyclerView, and only topic 12 matches here.
        fragment(a).searchTopics("topic 12");
        waitUntil(() -> a.findViewById(R.id.deskCommunity_search_recycleView).getVisibility() == View.VISIBLE);
        assertEquals("[PROBLEM Help topic 12: problem]", rows(a, R.id.deskCommunity_search_recycleView).toString());
        // A query with no hits makes the error layout visible with the empty message instead of
        // rows.
        fragment(a).searchTopics("nothing like this");
        waitUntil(() -> a.findViewById(R.id.desk_error_layout).getVisibility() == View.VISIBLE);
        assertEquals("No topics yet", ((TextView) a.findViewById(R.id.desk_error_msg)).getText().toString());
        // A fresh host for category 400 is opened and checked as soon as get returns.
        assertFalse("its only sub-forum is respond-only", fabShown(community.topics("400").get()));

        ZDPCommunityConfiguration noAdding = new ZDPCommunityConfiguration();
        noAdding.setTopicAddAllowed(false);
        // This is set before host b is built, so it applies from b's first load.
        CommunityUtil.getInstance().setConfiguration(noAdding);
        CommunityTopicsActivity b = community.topics("100").get();
        ((Spinner) b.findViewById(R.id.desk_list_navigation)).setSelection(2);
        waitUntil(() -> Community.listSettled(b) && rows(b, R.id.desk_community_topic_recyleview).size() == 20);
        assertFalse("the app allows no new topics", fabShown(b));
        RecyclerView help = community.topics("102").get().findViewById(R.id.desk_community_topic_recyleview);
        // Scrolls 300 pixels down, then 100 back up, so the button is also checked after an upward
        // scroll.
        help.scrollBy(0, 300);
        help.scrollBy(0, -100);
        // The list's context is the activity hosting it, which fabShown needs.
        assertFalse("nor on scrolling back up", fabShown((Activity) help.getContext()));
    }

    @Test
    public void guestSeesNoAddButtonAndRetriesAfterError() throws Exception {
        community = new Community(null);
        // The first opening is finished straight away; the deskKey read after it is what gets put
        // back before the retry.
        community.topics("300").get().finish();
        SharedPreferences prefs = ZohoDeskPrefUtil.getInstance(community.context).getPrefInstance();
        String deskKey = prefs.getString("deskKey", null);
        // commit writes synchronously, so the host built next reads the replaced key, and the test
        // expects that host's error page.
        prefs.edit().putString("deskKey", "dk-revoked").commit();
        CommunityTopicsActivity a = community.topics("300").get();
        assertFalse(fabShown(a));
        assertEquals("Something went wrong", ((TextView) a.findViewById(R.id.desk_error_msg)).getText().toString());
        // Restoring the key and moving topic 5101 into category 300 makes the retry return exactly
        // one row.
        prefs.edit().putString("deskKey", deskKey).commit();
        community.routes.topics.get("5101").addProperty("categoryId", "300");
        a.findViewById(R.id.desk_community_retry).performClick();
        waitUntil(() -> Community.listSettled(a) && rows(a, R.id.desk_community_topic_recyleview).size() == 1);
        // After the successful retry the error layout is GONE, not merely INVISIBLE.
        assertEquals(View.GONE, a.findViewById(R.id.desk_error_layout).getVisibility());
    }

    @Test
    public void addButtonStartsEditorAndListRefreshesOnResult() throws Exception {
        community = new Community("tok-ann");
        CommunityTopicsActivity a = community.topics("300").get();
        a.findViewById(R.id.desk_community_add_topic).performClick();
        // The add button starts AddEditTopicActivity for result and passes the list's category as
        // communityCategoryId.
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AddEditTopicActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("300", started.getStringExtra("communityCategoryId"));
        // Moving topic 5102 into category 300 lets the reload after the result show one row.
        community.routes.topics.get("5102").addProperty("categoryId", "300");
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent());
        waitUntil(() -> Community.listSettled(a) && rows(a, R.id.desk_community_topic_recyleview).size() == 1);
        // The host itself ends with RESULT_OK as its own result code.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    /** Clicks the popup menu item titled title of the anchor's menu; returns all titles. */
    private static List<String> menu(View anchor, String title) {
        // Clicking the anchor opens a popup whose first ListView holds the menu; each adapter item
        // is a MenuItem.
        anchor.performClick();
        ListView items = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) items.getAdapter().getItem(i)).getTitle()));
            // The match is clicked by position with a null view. Titles are still collected after
            // it, and a title not in the menu clicks nothing.
            if (titles.get(i).equals(title)) items.performItemClick(null, i, 0);
        }
        return titles;
    }

    /** The first view of type in v's tree. */
    private static <T> T find(View v, Class<T> type) {
        // Searches depth-first in pre-order: v itself is checked before its children, and null
        // comes back when nothing in the tree matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Presses the positive button of the most recent dialog, which must be an androidx
     * AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The contents of the details list's comment rows (between the comments header and the footer). */
    private static List<String> comments(RecyclerView details) {
        List<String> shown = new ArrayList<>();
        // Positions 0 and 1 and the last one are skipped. With 6 items this reads positions 2 to
        // 4, which are three comment rows.
        for (int i = 2; i < details.getAdapter().getItemCount() - 1; i++) {
            shown.add(((TextView) Community.holder(details, i).findViewById(R.id.desk_community_topics_comments)).getText().toString());
        }
        return shown;
    }

    @Test
    public void opensTopicWithCommentsAndTheirMenus() throws Exception {
        community = new Community("tok-ann");
        // The second stored comment of topic 5100 gets commentId 0, so the last delete below
        // exercises that case.
        community.routes.comments.get("5100").get(1).getAsJsonObject().addProperty("commentId", "0");
        CommunityTopicsActivity host = community.topics("102").get();
        RecyclerView list = host.findViewById(R.id.desk_community_topic_recyleview);
        // The first row of category 102 opens topic 5100, whose comments the routes hold.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(host).getNextStartedActivityForResult().intent;
        CommunityTopicDetailsActivity a = Robolectric.buildActivity(CommunityTopicDetailsActivity.class, open).setup().get();
        RecyclerView details = a.findViewById(R.id.desk_community_topic_recyleview);
        // The 6 items are the topic row, the comments header, three comment rows and the footer.
        waitUntil(() -> details.getAdapter().getItemCount() == 6);
        assertEquals("Answered", ((TextView) Community.holder(details, 0).findViewById(R.id.desk_community_tpoics_view_page_status)).getText().toString());
        assertEquals("Help topic 1: question", ((TextView) Community.holder(details, 0).findViewById(R.id.desk_community_topics)).getText().toString());

        // Comment rows show the HTML content exactly as the server stored it.
        assertEquals("[<p>Try restarting the app.</p>, <p>That worked, thanks.</p>, <p>Same here.</p>]", comments(details).toString());
        View others = Community.holder(details, 2);
        assertEquals("Bo Chen", ((TextView) others.findViewById(R.id.desk_community_topics_comments_riser_name)).getText().toString());
        assertEquals("[Reply]", menu(others.findViewById(R.id.desk_sdk_more_action), "Reply").toString());
        // waitUntil with a constant true idles the main looper once, so the reply dialog exists
        // before it is looked up.
        waitUntil(() -> true);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("Thanks Bo");
        confirm();
        waitUntil(() -> details.getAdapter().getItemCount() == 7);
        // The new reply shows right after the existing reply to the first comment. It is also
        // stored as replies[1] of that comment.
        assertEquals("[<p>Try restarting the app.</p>, <p>That worked, thanks.</p>, Thanks Bo, <p>Same here.</p>]", comments(details).toString());
        JsonObject reply = community.routes.comments.get("5100").get(0).getAsJsonObject().getAsJsonArray("replies").get(1).getAsJsonObject();
        assertEquals("Thanks Bo", reply.get("content").getAsString());

        // Position 3 holds the comment whose menu offers Edit and Delete; deleting it takes the
        // list from 7 back to 6 items.
        View mine = Community.holder(details, 3);
        assertEquals("[Edit, Delete]", menu(mine.findViewById(R.id.desk_sdk_more_action), "Delete").toString());
        waitUntil(() -> true);
        confirm();
        waitUntil(() -> details.getAdapter().getItemCount() == 6);

        // The topic row uses a different anchor id, more_action. Its Edit starts the editor with
        // eventType 1 and the topic's JSON, id 5100, under forumData.
        assertEquals("[Edit, Delete]", menu(Community.holder(details, 0).findViewById(R.id.more_action), "Edit").toString());
        Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(1, edit.getIntExtra("eventType", 0));
        assertTrue(edit.getStringExtra("forumData").contains("\"id\":\"5100\""));

        // a top-level comment whose parent id is 0 is deleted as a comment, not as a reply to comment 0
        assertEquals("[Reply, Edit, Delete]", menu(Community.holder(details, 4).findViewById(R.id.desk_sdk_more_action), "Delete").toString());
        waitUntil(() -> true);
        // Clearing toasts ensures that any toast seen next comes from this delete.
        ShadowToast.reset();
        confirm();
        // Waits for either outcome: a failure toast, or topic 5100's stored comment list shrinking
        // to one.
        waitUntil(() -> ShadowToast.getLatestToast() != null || community.routes.comments.get("5100").size() == 1);
        assertNull("no failure", ShadowToast.getTextOfLatestToast());
        assertEquals(1, community.routes.comments.get("5100").size());
    }

    @Test
    public void pagesCommentsWhenTheFooterShows() throws Exception {
        // A guest opens the second row of category 102, whose topic has 25 comments, more than one
        // page.
        community = new Community(null);
        CommunityTopicsActivity host = community.topics("102").get();
        Community.holder((RecyclerView) host.findViewById(R.id.desk_community_topic_recyleview), 1).performClick();
        CommunityTopicDetailsActivity a = Robolectric.buildActivity(CommunityTopicDetailsActivity.class, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView details = a.findViewById(R.id.desk_community_topic_recyleview);
        TopicDetailsAdapter adapter = (TopicDetailsAdapter) details.getAdapter();
        List<String> inserted = new ArrayList<>();
        // Records every insert range as start+count, to check how the adapter announces new rows.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        waitUntil(() -> adapter.comments.size() > 0);
        assertEquals("first page", 20, adapter.comments.size());
        details.scrollToPosition(adapter.getItemCount() - 1); // the footer asks for the next page
        // 20 plus the next page of 5 gives 25, and isLoading must also be false before the rows
        // are read.
        waitUntil(() -> adapter.comments.size() == 25 && !adapter.isLoading());
        List<String> expected = new ArrayList<>();
        for (int i = 1; i <= 25; i++) expected.add("<p>Comment " + i + "</p>");
        assertEquals(expected, comments(details));
        List<CommunityTopicCommentEntity> all = adapter.comments;
        adapter.updateComments(new ArrayList<>(), -1);
        adapter.updateComments(all, -1); // a first batch into an empty list
        // Worked through: 20 comments sit at positions 2 to 21 with the footer at 22, so the next
        // 5 insert at 22. Refilling 25 into an empty list inserts the header plus 25 comment rows
        // at 1, which makes 26.
        assertEquals("the next page's rows, then the comments header with a first batch", "[22+5, 1+26]", inserted.toString());

        // without its topic the header row stays, unbound: every comment keeps its row
        adapter.topic = null;
        // Rebinding every row with no topic must not shift the comments, so positions 2 onward
        // still read the same 25.
        adapter.notifyDataSetChanged();
        assertEquals(expected, comments(details));
    }
}
