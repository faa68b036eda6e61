/*
 * Runs either the community topic list or the topic editor against the stub portal server from one
 * JUnit method, chosen by system properties, and prints what the screen shows instead of asserting
 * anything. The Community helper supplies the server, its routes data and the launched activity.
 * TicketForm.dump renders view trees as text, and TicketForm.waitUntil pumps the main looper until
 * a condition holds.
 */
package com.zoho.desk.asap.asap_community;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import com.zoho.desk.asap.asap_community.activities.AddEditTopicActivity;
import com.zoho.desk.asap.asap_community.activities.CommunityTopicsActivity;
import com.zoho.desk.asap.asap_tickets.TicketForm;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Start of the community screens against the portal stand-in.
 * Topic list host: mvn -B -ntp test -Dtest=CommunityExample -Dscreen=list [-Dforum=100] [-Dtoken=tok-ann]
 * Topic editor:    mvn -B -ntp test -Dtest=CommunityExample -Dscreen=editor -Dtoken=tok-ann [-Dforum=100]
 *                  [-Dtitle=... -Dcontent=... [-Ddraft=true]] (then saves: publishes, or saves as draft)
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityExample {

    @Test
    public void run() throws Exception {
        // A missing -Dtoken gives null, the same value the guest tests pass to Community.
        Community community = new Community(System.getProperty("token"));
        try {
            // Without -Dforum, category 100 is used for both screens.
            String forum = System.getProperty("forum", "100");
            // Any screen value other than editor, including none at all, opens the topic list.
            if ("editor".equals(System.getProperty("screen"))) {
                AddEditTopicActivity a = community.editor(new Intent().putExtra("communityCategoryId", forum)).get();
                System.out.println("== topic editor, portal " + community.server.domain());
                System.out.print(TicketForm.dump(a.findViewById(R.id.desk_sdk_reply_layout)));
                Menu menu = Shadows.shadowOf(a).getOptionsMenu();
                for (int i = 0; i < menu.size(); i++) {
                    // Only visible items are printed. The notification item also prints the count
                    // text from its action view's alert TextView.
                    if (menu.getItem(i).isVisible()) System.out.println("menu: " + menu.getItem(i).getTitle()
                            + (menu.getItem(i).getItemId() == R.id.desk_ticket_notification
                            ? " (" + ((android.widget.TextView) menu.getItem(i).getActionView().findViewById(R.id.view_alert_count_textview)).getText() + ")" : ""));
                }
                if (System.getProperty("title") != null) {
                    ((EditText) a.findViewById(R.id.desk_sdk_community_topic_title)).setText(System.getProperty("title"));
                    ((EditText) a.findViewById(R.id.desk_sdk_community_topic_content)).setText(System.getProperty("content", ""));
                    // Boolean.getBoolean is true only when the draft property equals true,
                    // ignoring case. The chosen menu item id is handed to Community.select.
                    Community.select(a, Boolean.getBoolean("draft") ? 4 : com.zoho.desk.common.asap.base.R.id.desk_ticket_send);
                    // Either end counts: the screen finishing or any toast appearing. If neither
                    // happens within about ten seconds, waitUntil throws AssertionError.
                    TicketForm.waitUntil(() -> a.isFinishing() || ShadowToast.getLatestToast() != null);
                    System.out.println("== saved" + (a.isFinishing() ? " (screen closed)" : "") + ", toast: " + ShadowToast.getTextOfLatestToast());
                    System.out.println("== topics on the server: " + community.routes.topics.size());
                }
            } else {
                CommunityTopicsActivity a = community.topics(forum).get();
                System.out.println("== topic list: " + a.getSupportActionBar().getTitle() + ", portal " + community.server.domain());
                System.out.print(TicketForm.dump(a.findViewById(R.id.desk_community_topics_count_layout)));
                RecyclerView list = a.findViewById(R.id.desk_community_topic_recyleview);
                // getChildCount counts only the rows the RecyclerView has laid out, not every
                // loaded topic, so a long list prints just its attached part.
                for (int i = 0; i < list.getChildCount(); i++) {
                    // dump gives one line per view, so newlines become spaces and each row prints
                    // as one indented line.
                    System.out.print("  " + TicketForm.dump(list.getChildAt(i)).replace('\n', ' ').trim() + "\n");
                }
                View error = a.findViewById(R.id.desk_error_layout);
                if (error.getVisibility() == View.VISIBLE) System.out.print("error page: " + TicketForm.dump(error));
                System.out.println("add topic button: " + (a.findViewById(R.id.desk_community_add_topic).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
            }
        } finally {
            // Stopping in finally frees the server even when a lookup, cast or wait above throws.
            community.server.stop();
        }
    }
}
