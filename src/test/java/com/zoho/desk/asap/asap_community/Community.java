package com.zoho.desk.asap.asap_community;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import androidx.recyclerview.widget.RecyclerView;
import com.zoho.accounts.clientframework.SignInClient;
import com.zoho.desk.asap.api.PortalFixture;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.asap_community.activities.AddEditTopicActivity;
import com.zoho.desk.asap.asap_community.activities.CommunityTopicsActivity;
import com.zoho.desk.asap.asap_tickets.TicketForm;
import com.zoho.desk.asap.common.fragments.DeskBaseFragment;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import stubs.portal.CommunityRoutes;
import stubs.portal.PortalStubServer;

/** Test helper: the portal stand-in with the community routes, a signed-in user, and the community screens' launch. */
public final class Community {
    /**
     * Built before the server so the routes can be passed to PortalFixture.start.
     */
    public final CommunityRoutes routes = new CommunityRoutes();
    public final PortalStubServer server;
    public final Context context = RuntimeEnvironment.getApplication();

    /** token: a sign-in token of portal.json, or null for a guest. */
    public Community(String token) throws Exception {
        server = PortalFixture.start(context, routes);
        // singletons of the previous test's application (the view-model factory keeps the first one)
        for (Class<?> single : new Class<?>[]{com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase.class,
                com.zoho.desk.asap.asap_community.repositories.CommunityRepository.class, androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.class}) {
            // AndroidViewModelFactory keeps its singleton in sInstance; the other two keep theirs
            // in instance.
            java.lang.reflect.Field instance = single.getDeclaredField(single.getSimpleName().equals("AndroidViewModelFactory") ? "sInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A null token leaves the user a guest, because the fixture has already signed out.
        if (token != null) {
            SignInClient.signIn(token);
            final boolean[] done = {false};
            // Blocks until setUser succeeds, so each test starts with the portal user stored.
            PortalSession.getInstance(context).setUser(new ZDPortalCallback.SetUserCallback() {
                public void onUserSetSuccess() { done[0] = true; }
                public void onException(ZDPortalException e) { throw new AssertionError(e.getErrorMsg()); }
            });
            TicketForm.waitUntil(() -> done[0]);
        }
    }

    /** The topic list of forum (null: the first one), once its first answer is shown. */
    public ActivityController<CommunityTopicsActivity> topics(String forum) {
        ActivityController<CommunityTopicsActivity> c = Robolectric.buildActivity(CommunityTopicsActivity.class,
                new Intent(context, CommunityTopicsActivity.class).putExtra("communityCategoryId", forum)).setup();
        // The progress bar lookup guards listSettled until the fragment's view exists.
        TicketForm.waitUntil(() -> c.get().findViewById(R.id.desk_community_topic_progressBar) != null && listSettled(c.get()));
        return c;
    }

    /** The fragment's list shows rows, or its error page shows. */
    public static boolean listSettled(android.app.Activity a) {
        DeskBaseFragment f = (DeskBaseFragment) ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.desk_community_container);
        if (f == null || f.getView() == null) return false;
        RecyclerView list = f.getView().findViewById(R.id.desk_community_topic_recyleview);
        // Settled means the progress bar is hidden and either rows or the error page are shown. An
        // empty list with no error keeps waiting.
        return f.getView().findViewById(R.id.desk_community_topic_progressBar).getVisibility() != android.view.View.VISIBLE
                && (((com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter) list.getAdapter()).topicsList.size() > 0 || f.mErrorLayout.getVisibility() == android.view.View.VISIBLE);
    }

    /** The topic editor with the given extras, once its forums are shown. */
    public ActivityController<AddEditTopicActivity> editor(Intent extras) {
        ActivityController<AddEditTopicActivity> c = Robolectric.buildActivity(AddEditTopicActivity.class,
                new Intent(context, AddEditTopicActivity.class).putExtras(extras)).setup();
        // The wait also ends if the activity finishes, so an editor that closes at once does not
        // block.
        TicketForm.waitUntil(() -> ((com.zoho.desk.asap.common.utils.DeskLabelTextSpinner) c.get().findViewById(R.id.desk_community_topic_department_spinner))
                .getSpinner().getAdapter() != null || c.get().isFinishing());
        return c;
    }

    /** Selects the options item id of the activity's menu. */
    public static boolean select(android.app.Activity a, int id) {
        Menu menu = Shadows.shadowOf(a).getOptionsMenu();
        MenuItem item = menu.findItem(id);
        // Calls the handler directly, so hidden items can be selected too. An id not in the menu
        // passes null.
        return a.onOptionsItemSelected(item);
    }

    /** The row view at position, scrolled into view. */
    public static android.view.View holder(RecyclerView list, int position) {
        // Scrolls first because RecyclerView only binds holders for rows that are laid out.
        list.scrollToPosition(position);
        TicketForm.waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
