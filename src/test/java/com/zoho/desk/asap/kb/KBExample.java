/*
 * Starts the knowledge-base activity under Robolectric against the portal server that KBScreens
 * starts, then prints the action-bar title, the shown fragment's class and the screen's content.
 * The system property kb.permalink, when set, goes in as the kbPermaLink extra. The property
 * kb.open, when set, taps that row index and prints the screen it leads to once the back stack has
 * grown.
 */
package com.zoho.desk.asap.kb;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.kb.activities.DeskKBActivity;
import com.zoho.desk.asap.kb.fragments.DeskKBListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start: the knowledge-base host against the portal stand-in, printing what its list shows.
 * -Dkb.permalink=account opens that category; -Dkb.open=N then taps row N (a category or an article).
 */
@RunWith(RobolectricTestRunner.class)
public class KBExample {

    @Test
    public void showKnowledgeBase() throws Exception {
        KBScreens screens = new KBScreens();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeskKBActivity.class);
        if (System.getProperty("kb.permalink") != null)
            intent.putExtra("kbPermaLink", System.getProperty("kb.permalink"));
        DeskKBActivity activity = screens.launch(intent);
        print(screens, activity);
        if (System.getProperty("kb.open") != null) {
            RecyclerView list = activity.findViewById(R.id.deskcategorylist);
            // The index counts heading rows too: on a list showing "# Billing", "- Pay by card",
            // "- Get a refund", the value 1 opens Pay by card. A non-integer value throws
            // NumberFormatException.
            KBScreens.tap(list, Integer.parseInt(System.getProperty("kb.open")));
            KBScreens.waitFor(() -> activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
            print(screens, activity);
        }
        screens.server.stop();
    }

    private static void print(KBScreens screens, DeskKBActivity activity) {
        // Waits until the screen shows rows, an article's feedback section or an error page, so
        // nothing is printed from a half-loaded screen.
        KBScreens.waitFor(() -> screens.settled());
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " (" + screens.shown().getClass().getSimpleName() + ")");
        // A list screen prints its language choice, when that spinner is shown, and then its rows.
        // Any other screen is read as an article, with its related articles prefixed "related".
        if (screens.shown() instanceof DeskKBListFragment) {
            Spinner languages = activity.findViewById(R.id.lang_chooser);
            if (languages.isShown())
                System.out.println("language: " + ((TextView) languages.getSelectedView()).getText());
            for (String row : KBScreens.rows(activity.findViewById(R.id.deskcategorylist)))
                System.out.println(row);
        } else {
            System.out.println(((TextView) activity.findViewById(R.id.solutionTitle)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.solutionTime)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.solutionSummary)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.tvLikesCount)).getText());
            for (String row : KBScreens.rows(activity.findViewById(R.id.deskrelatedArticlelist)))
                System.out.println("related " + row);
        }
    }
}
