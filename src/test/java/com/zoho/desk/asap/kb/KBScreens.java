package com.zoho.desk.asap.kb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.api.PortalFixture;
import com.zoho.desk.asap.common.entities.DeskSearchHistoryEntity;
import com.zoho.desk.asap.kb.activities.DeskKBActivity;
import com.zoho.desk.asap.kb.adapters.KBArticleListAdapter;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.fragments.DeskKBArticleDetailsFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.portal.KBRoutes;
import stubs.portal.PortalStubServer;

/**
 * Tests and the example: the portal stand-in with the KB routes, the KB host started as Android
 * starts it, waiting for the portal's answers, and the rows a list shows.
 */
public final class KBScreens {
    public final KBRoutes kb = new KBRoutes();
    public final PortalStubServer server;
    public ActivityController<DeskKBActivity> controller;

    public KBScreens() throws Exception {
        server = PortalFixture.start(RuntimeEnvironment.getApplication(), kb);
    }

    public DeskKBActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, as Android would.
        controller = Robolectric.buildActivity(DeskKBActivity.class, intent).setup();
        // The first screen is added to kb_container later, so this waits until it is there.
        waitFor(() -> shown() != null);
        return controller.get();
    }

    public Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.kb_container);
    }

    /** The shown screen has its answer: list rows, the article's like count or its error page. */
    public boolean settled() {
        android.view.View root = shown().getView();
        // With no view yet the screen is not settled; a visible error page counts as settled.
        if (root == null || root.findViewById(R.id.desk_error_layout).getVisibility() == android.view.View.VISIBLE) return root != null;
        if (shown() instanceof DeskKBArticleDetailsFragment)
            return root.findViewById(R.id.deskSolutionFeedback).getVisibility() == android.view.View.VISIBLE;
        // A list settles once the refresh indicator is hidden and it has at least one row. An
        // empty list without an error never settles, and waitFor fails after its timeout.
        return controller.get().findViewById(R.id.kb_bg_refresh).getVisibility() != android.view.View.VISIBLE
                && !rows(root.findViewById(R.id.deskcategorylist)).isEmpty();
    }

    /** Runs the main looper (its clock too) until the condition holds; the portal answers on OkHttp's threads. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails the test after 10 seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling for 50 ms also runs delayed posts due in that time, not only what is already
            // queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Parks 5 ms between rounds so OkHttp's threads can deliver answers.
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** Rows as text: "# heading", "? saved search", "+ category", "- article". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        KBArticleListAdapter adapter = (KBArticleListAdapter) list.getAdapter();
        // Null items give no rows.
        if (adapter.items != null) for (Object item : adapter.items) {
            // Any item that is not a category, article or saved search prints through its toString
            // with "# ".
            rows.add(item instanceof KBCategoryEntitiy ? "+ " + ((KBCategoryEntitiy) item).getName()
                    : item instanceof KBArticleEntity ? "- " + ((KBArticleEntity) item).getTitle()
                    : item instanceof DeskSearchHistoryEntity ? "? " + ((DeskSearchHistoryEntity) item).getSearchString() : "# " + item);
        }
        return rows;
    }

    /** Binds the list's rows and taps row i. */
    public static void tap(RecyclerView list, int i) {
        // Under Robolectric the list is not laid out, so it is measured and laid out at 1080 by
        // 10000 to bind row holders.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        list.scrollToPosition(i);
        // Laid out again after the scroll so row i has a holder; otherwise
        // findViewHolderForAdapterPosition returns null and the click fails.
        list.layout(0, 0, 1080, 10000);
        list.findViewHolderForAdapterPosition(i).itemView.performClick();
    }
}
