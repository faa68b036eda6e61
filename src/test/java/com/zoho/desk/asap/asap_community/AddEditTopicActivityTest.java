/*
 * Exercises the topic editor through the Community helper. Each test starts a fresh server with
 * community routes and signs in as tok-ann, and tearDown stops that server. Screens are driven
 * through their options menus, dialogs and activity results. Outcomes are read from
 * community.routes, the toasts and the activity's result. Together the tests cover creating a
 * topic with type, tags and attachments, paging, deleting, resuming and moving drafts, edit mode,
 * allowed types and validation, rotation, discard, and the camera permission request.
 */
package com.zoho.desk.asap.asap_community;

import static com.zoho.desk.asap.asap_tickets.TicketForm.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.android.material.textfield.TextInputLayout;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_community.activities.AddEditTopicActivity;
import com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The topic editor (AddEditTopicActivity) against the portal stand-in, signed in as Ann. */
@RunWith(RobolectricTestRunner.class)
public class AddEditTopicActivityTest {
    /**
     * The Send item's id comes from the shared base module's R, not from the community R.
     */
    private static final int SEND = com.zoho.desk.common.asap.base.R.id.desk_ticket_send;
    private Community community;

    @Before
    public void setUp() throws Exception {
        // The Community constructor returns only after setUser has succeeded, so every test starts
        // signed in.
        community = new Community("tok-ann");
    }

    @After
    public void tearDown() {
        community.server.stop();
    }

    private AddEditTopicActivity open(String forum) {
        // Community.editor returns once the forum spinner has an adapter, or the activity is
        // already finishing.
        return community.editor(new Intent().putExtra("communityCategoryId", forum)).get();
    }

    private static void type(Activity a, String title, String content) {
        ((EditText) a.findViewById(R.id.desk_sdk_community_topic_title)).setText(title);
        ((EditText) a.findViewById(R.id.desk_sdk_community_topic_content)).setText(content);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
    }

    private JsonObject lastTopic() {
        // Returns whatever value the topics map yields last; the tests use it as the topic the
        // screen just saved.
        JsonObject last = null;
        for (JsonObject t : community.routes.topics.values()) last = t;
        return last;
    }

    @Test
    public void createsTopicWithTypeTagsAndAttachment() throws Exception {
        AddEditTopicActivity a = open("100");
        DeskLabelTextSpinner forums = a.findViewById(R.id.desk_community_topic_department_spinner);
        DeskLabelTextSpinner subForums = a.findViewById(R.id.desk_community_topic_sub_forum_spinner);
        // Only three forums are offered, because the locked forum is filtered out.
        assertEquals("locked forum left out", 3, forums.getSpinner().getAdapter().getCount());
        // Opening forum 100 preselects its sub-forum "Help".
        assertEquals("Help", subForums.getSpinner().getSelectedItem());
        Community.select(a, R.id.add_topic_type_idea);
        // The menu item with id 5 is followed by reading the latest dialog, which is used as the
        // tag dialog.
        Community.select(a, 5);
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        waitUntil(() -> true);
        ((EditText) tags.findViewById(R.id.editTextDialogUserInput)).setText("oven,Oven,timer");
        // "oven,Oven,timer" is saved as oven and timer only, since the case-only duplicate is
        // dropped (see the tags assert below).
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Community.select(a, com.zoho.desk.common.asap.base.R.id.desk_ticket_attach_newfiles);
        File file = new File(a.getCacheDir(), "photo.txt");
        Files.write(file.toPath(), "12345".getBytes());
        // Answers the file-picker request with a file URI, just as a chooser would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Community.select(a, com.zoho.desk.common.asap.base.R.id.open_camera);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // The camera is simulated by writing bytes to the EXTRA_OUTPUT URI the activity handed
        // out, then returning RESULT_OK with no data.
        try (java.io.OutputStream photo = a.getContentResolver().openOutputStream(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            photo.write(new byte[]{1, 2, 3});
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        android.view.ViewGroup rows = a.findViewById(R.id.deskTicketAttachmentLayout);
        // Waits until both rows exist and their upload spinners are GONE, meaning both uploads
        // finished.
        waitUntil(() -> rows.getChildCount() == 2 && rows.getChildAt(0).findViewById(R.id.desk_sdk_upload_progress).getVisibility() == View.GONE
                && rows.getChildAt(1).findViewById(R.id.desk_sdk_upload_progress).getVisibility() == View.GONE);
        // an unreadable file fails: its row and pending entry go, the two good rows stay shown
        ShadowToast.reset();
        Community.select(a, com.zoho.desk.common.asap.base.R.id.desk_ticket_attach_newfiles);
        // gone.txt was never written, so reading it fails and a toast appears.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a.getCacheDir(), "gone.txt"))));
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(2, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getVisibility());
        // The bar counts only the two rows that uploaded.
        assertEquals("Attachments (2)", ((TextView) a.findViewById(R.id.desk_sdk_attachment_bar)).getText().toString());
        type(a, "Oven timer", "How do I set it?");
        Community.select(a, SEND);
        waitUntil(a::isFinishing);

        JsonObject saved = lastTopic();
        // The topic is saved under 102, not under the opened forum 100, so it goes to the
        // sub-forum the spinner selected.
        assertEquals("102", saved.get("categoryId").getAsString());
        assertEquals("IDEA", saved.get("type").getAsString());
        assertEquals("[{\"name\":\"oven\"},{\"name\":\"timer\"}]", saved.get("tags").toString());
        assertEquals("photo.txt", saved.getAsJsonArray("attachments").get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(saved.getAsJsonArray("attachments").get(1).getAsJsonObject().get("name").getAsString().endsWith(".jpg"));
        // No status field means the topic was published and not kept as a draft.
        assertFalse(saved.has("status"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The activity returns the saved topic as JSON in the "topic" extra, carrying the server's
        // id.
        JsonObject result = new Gson().fromJson(shadowOf(a).getResultIntent().getStringExtra("topic"), JsonObject.class);
        assertEquals(saved.get("id"), result.get("id"));
    }

    /** Opens the editor's drafts list from its badge. */
    private static RecyclerView openDrafts(AddEditTopicActivity a) {
        // The badge item only becomes visible once drafts are known to exist.
        waitUntil(() -> shadowOf(a).getOptionsMenu().findItem(R.id.desk_ticket_notification).isVisible());
        shadowOf(a).getOptionsMenu().findItem(R.id.desk_ticket_notification).getActionView().performClick();
        RecyclerView drafts = a.findViewById(R.id.desk_sdk_community_topic_drafts);
        waitUntil(() -> drafts.getChildCount() > 0);
        return drafts;
    }

    /** Resumes the draft in row 4 (forum Help), moves it to Feedback and sends it. */
    private static void resumeIntoFeedbackAndSend(AddEditTopicActivity editor, RecyclerView drafts) {
        // The resume is confirmed in a dialog, and then the draft's title and sub-forum are loaded
        // into the editor.
        Community.holder(drafts, 4).performClick();
        confirm();
        waitUntil(() -> "My draft about delivery".equals(((EditText) editor.findViewById(R.id.desk_sdk_community_topic_title)).getText().toString()));
        waitUntil(() -> "Help".equals(((DeskLabelTextSpinner) editor.findViewById(R.id.desk_community_topic_sub_forum_spinner)).getSpinner().getSelectedItem()));
        // the user picks Feedback (300) once the resumed draft's forums are shown; it has no sub-forums, so the
        // picker hides and the topic moves to the forum itself
        // (the resumed draft's forum answers may still arrive: the pick has to hold for a second)
        DeskLabelTextSpinner forums = editor.findViewById(R.id.desk_community_topic_department_spinner);
        // A one-element array lets the lambda keep its timer between polls.
        long[] heldSince = {0};
        waitUntil(() -> {
            boolean picked = forums.getSpinner().getSelectedItemPosition() == 1
                    && editor.findViewById(R.id.desk_community_topic_sub_forum_spinner).getVisibility() == View.INVISIBLE;
            if (!picked) {
                // If a late forum answer reset the spinner, the pick is made again and the hold
                // timer restarts.
                if (forums.getSpinner().getSelectedItemPosition() != 1) forums.setSelection(1);
                heldSince[0] = 0;
                return false;
            }
            if (heldSince[0] == 0) heldSince[0] = System.currentTimeMillis();
            // Becomes true only after the pick has held for more than 1000 ms.
            return System.currentTimeMillis() - heldSince[0] > 1000;
        });
        Community.select(editor, SEND);
        waitUntil(editor::isFinishing);
    }

    @Test
    public void draftsArePagedResumedMovedAndDeleted() throws Exception {
        // Item 4 in forum 300 saves the typed topic as a DRAFT and closes the editor.
        AddEditTopicActivity a = open("300");
        type(a, "Half done", "<p>later</p>");
        Community.select(a, 4);
        waitUntil(a::isFinishing);
        assertEquals("DRAFT", lastTopic().get("status").getAsString());
        // Four copies with ids 880 to 883 are added, so the drafts list needs more than one page
        // to show everything.
        for (int i = 0; i < 4; i++) {
            JsonObject d = lastTopic().deepCopy();
            d.addProperty("id", "88" + i);
            community.routes.topics.put("88" + i, d);
        }

        a = open("100");
        RecyclerView drafts = openDrafts(a);
        AddEditTopicActivity editor = a;
        drafts.scrollToPosition(4);
        // Scrolling to row 4 loads the next page; the wait ends when all six drafts are in the
        // adapter.
        waitUntil(() -> ((com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter) drafts.getAdapter()).items.size() == 6);

        ShadowToast.reset();
        // Row 0 holds draft 883, as the asserts below show. Its more-action asks for confirmation
        // before deleting.
        Community.holder(drafts, 0).findViewById(R.id.desk_sdk_more_action).performClick();
        confirm();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Topic deleted", ShadowToast.getTextOfLatestToast());
        assertNull(community.routes.topics.get("883"));
        waitUntil(() -> true);
        CommunityTopicsAdapter rowsLeft = (CommunityTopicsAdapter) drafts.getAdapter();
        assertEquals(5, rowsLeft.items.size());
        for (CommunityTopic d : rowsLeft.items) assertNotEquals("883", d.getId());
        // The badge count drops to the five drafts that remain.
        assertEquals("5", ((TextView) shadowOf(editor).getOptionsMenu().findItem(R.id.desk_ticket_notification).getActionView()
                .findViewById(R.id.view_alert_count_textview)).getText().toString());

        // Feedback refuses the move at first: the failure shows and the draft stays as it was
        JsonObject feedback = community.routes.forums.get(5).getAsJsonObject();
        // An empty permissions array on Feedback makes the server refuse the move.
        feedback.add("permissions", new com.google.gson.JsonArray());
        resumeIntoFeedbackAndSend(editor, drafts);
        assertEquals("The topic could not be updated", ShadowToast.getTextOfLatestToast());
        // After the refusal, draft 5201 keeps its DRAFT status.
        assertEquals("DRAFT", community.routes.topics.get("5201").get("status").getAsString());
        // A JsonNull permissions value lets the move through on the second try.
        feedback.add("permissions", com.google.gson.JsonNull.INSTANCE);
        // A new editor is opened, because the first one finished after the failed send.
        AddEditTopicActivity again = open("100");
        resumeIntoFeedbackAndSend(again, openDrafts(again));
        JsonObject moved = community.routes.topics.get("5201");
        // The draft moved to Feedback (300) and was published, since its status is gone.
        assertEquals("300", moved.get("categoryId").getAsString());
        assertFalse("published", moved.has("status"));
    }

    @Test
    public void editsTopicInEditMode() {
        // The Gson round trip gives a separate copy, so adding a creator leaves the stored topic
        // unchanged.
        String json = new Gson().toJson(community.routes.topics.get("5100"));
        JsonObject topic = new Gson().fromJson(json, JsonObject.class);
        // Creator id 9001 is Ann's user id, so the topic being edited is the signed-in user's own.
        topic.add("creator", new Gson().fromJson("{\"id\":\"9001\",\"name\":\"Ann Lee\"}", JsonObject.class));
        // eventType 1 together with forumData opens the editor in edit mode.
        AddEditTopicActivity a = community.editor(new Intent().putExtra("eventType", 1).putExtra("forumData", topic.toString())).get();
        assertEquals("Edit topic", ((android.widget.TextView) a.findViewById(R.id.desk_title)).getText().toString());
        // In edit mode the forum cannot be changed, and the draft item (id 4) is hidden.
        assertFalse(((DeskLabelTextSpinner) a.findViewById(R.id.desk_community_topic_department_spinner)).getSpinner().isEnabled());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(4).isVisible());
        type(a, "Help topic 1, edited", "<p>new text</p>");
        Community.select(a, SEND);
        waitUntil(a::isFinishing);
        assertEquals("Help topic 1, edited", community.routes.topics.get("5100").get("subject").getAsString());
        assertEquals("Topic updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksFormAllowedTypesDiscardAndRotation() {
        // The communityTypes preference limits the offered types to QUESTION and IDEA, so the
        // discussion item is hidden.
        ZohoDeskPrefUtil.getInstance(community.context).getPrefInstance().edit().putString("communityTypes", "[\"QUESTION\",\"IDEA\"]").commit();
        ActivityController<AddEditTopicActivity> c = community.editor(new Intent().putExtra("communityCategoryId", "100"));
        Menu menu = shadowOf(c.get()).getOptionsMenu();
        assertFalse(menu.findItem(R.id.add_topic_type_discussion).isVisible());
        assertTrue(menu.findItem(R.id.add_topic_type_idea).isVisible());
        // An empty title blocks Send and shows an error on the title layout instead.
        type(c.get(), "", "body");
        Community.select(c.get(), SEND);
        waitUntil(() -> ((TextInputLayout) c.get().findViewById(R.id.desk_sdk_community_topic_title_layout)).getError() != null);
        assertEquals("Please enter a title", ((TextInputLayout) c.get().findViewById(R.id.desk_sdk_community_topic_title_layout)).getError().toString());

        Community.select(c.get(), R.id.add_topic_type_idea);
        type(c.get(), "Kept", "body");
        // After recreate, the typed title and the chosen IDEA type are still there; the wait
        // covers the spinner being rebuilt.
        c.recreate();
        waitUntil(() -> ((DeskLabelTextSpinner) c.get().findViewById(R.id.desk_community_topic_department_spinner)).getSpinner().getAdapter() != null);
        assertEquals("Kept", ((EditText) c.get().findViewById(R.id.desk_sdk_community_topic_title)).getText().toString());
        Community.select(c.get(), SEND);
        waitUntil(c.get()::isFinishing);
        assertEquals("IDEA", lastTopic().get("type").getAsString());

        AddEditTopicActivity b = open("100");
        type(b, "Dropped", "");
        // With text typed, back asks for confirmation, and the screen finishes only after the
        // positive button.
        b.onBackPressed();
        assertFalse(b.isFinishing());
        confirm();
        assertTrue(b.isFinishing());
    }

    /** The camera permission is granted (the last test takes it back); FileProvider forgets an earlier test's folders. */
    @Before
    public void grantCamera() throws Exception {
        // JUnit gives no fixed order for the two @Before methods; neither opens a screen, so
        // either order works.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The static sCache map is cleared by reflection so FileProvider resolves its roots
        // against this test's application.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void cameraItemAsksForThePermissionBeforeStartingTheCamera() {
        // With the permission denied, the camera item requests CAMERA instead of starting the
        // camera.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CAMERA);
        AddEditTopicActivity a = open("100");
        Community.select(a, com.zoho.desk.common.asap.base.R.id.open_camera);
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{android.Manifest.permission.CAMERA}, asked.requestedPermissions);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Delivering a granted result makes the activity go on and start ACTION_IMAGE_CAPTURE.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }
}
