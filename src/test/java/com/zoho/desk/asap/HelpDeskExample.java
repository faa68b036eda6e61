/*
 * Launches the ticket form through TicketForm using the department and token system properties,
 * prints its view tree, and optionally types values into fields and presses Send. The activity,
 * the server and the route data all come from the one TicketForm instance. Output is printed
 * rather than asserted. The finally block stops the server however the run ends.
 */
package com.zoho.desk.asap;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.TicketForm;
import com.zoho.desk.asap.asap_tickets.activities.AddEditTicketActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * Start of the help-desk screens: the ticket form (AddEditTicketActivity) against the portal stand-in.
 * mvn -B -ntp test -Dtest=HelpDeskExample [-Ddepartment=d1] [-Dtoken=tok-ann] [-Dfill="subject=Printer jam;email=a@b.co"] [-Dsend=true]
 * -Ddepartment presets the department (else the picker shows), -Dtoken signs in first (else a guest),
 * -Dfill types into text fields by api name, -Dsend=true presses Send.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskExample {

    @Test
    public void run() throws Exception {
        // Either argument is null when its property is absent: a null department leaves the picker
        // on screen, and a null token opens the form as a guest.
        TicketForm form = new TicketForm(System.getProperty("department"), System.getProperty("token"));
        try {
            AddEditTicketActivity activity = form.launch();
            System.out.println("== " + (System.getProperty("token") == null ? "guest" : "signed in") + ", portal " + form.server.domain());
            System.out.print(TicketForm.dump(activity.findViewById(R.id.ticket_form_root)));
            String fill = System.getProperty("fill", "");
            // An empty or absent fill gives no pairs; otherwise each ";"-separated piece is one
            // "apiName=value".
            for (String pair : fill.isEmpty() ? new String[0] : fill.split(";")) {
                // The limit of 2 keeps later "=" signs in the value: "subject=a=b" gives name
                // "subject" and value "a=b". A piece with no "=" leaves kv with one entry, so
                // kv[1] throws.
                String[] kv = pair.split("=", 2);
                View field = TicketForm.field(activity, kv[0]);
                // A text field wrapped in a TextInputLayout is typed into through its EditText.
                // Any other field is cast on the assumption that it holds a description_area
                // EditText.
                EditText edit = field instanceof TextInputLayout ? ((TextInputLayout) field).getEditText() : (EditText) field.findViewById(R.id.description_area);
                edit.setText(kv[1]);
            }
            // Boolean.getBoolean is true only when the property "send" equals "true", ignoring
            // case.
            if (Boolean.getBoolean("send")) {
                Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
                MenuItem send = menu.findItem(R.id.desk_ticket_send);
                // Send goes through the menu item the activity itself inflated, so the same
                // handler as a tap runs.
                activity.onOptionsItemSelected(send);
                // Sending ends in one of two ways: the screen finishes on success, or a toast
                // appears. The wait covers both.
                TicketForm.waitUntil(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
                System.out.println("== after Send" + (activity.isFinishing() ? " (screen closed)" : "") + ", toast: " + ShadowToast.getTextOfLatestToast());
                // The form is dumped again only when it stayed open, so field errors left by
                // validation show up.
                if (!activity.isFinishing()) System.out.print(TicketForm.dump(activity.findViewById(R.id.ticket_form_root)));
                System.out.println("== tickets on the server: " + form.routes.tickets);
            }
        } finally {
            // Runs even when launch or Send throws, so the server's port is released.
            form.server.stop();
        }
    }
}
