/*
 * Gives the ticket form tests, and the community tests through its static helpers, a running stub
 * portal server, an optional signed-in user and a launched AddEditTicketActivity. The constructor
 * must finish before launch is called. It starts the server with the routes and stores the preset
 * department in preferences. Given a token, it signs in and waits for the portal session to accept
 * the user. waitUntil is how every caller lets main-looper work and network replies catch up, and
 * dump turns a view tree into text.
 */
package com.zoho.desk.asap.asap_tickets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import com.zoho.accounts.clientframework.SignInClient;
import com.zoho.desk.asap.api.PortalFixture;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_tickets.activities.AddEditTicketActivity;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubs.portal.PortalStubServer;
import stubs.portal.TicketsRoutes;

/** Test helper: the portal stand-in with the ticket routes, the form's launch, and what the form shows. */
public final class TicketForm {
    /**
     * The routes object handed to the server; tests read what it received from it, such as tickets
     * and uploads.
     */
    public final TicketsRoutes routes = new TicketsRoutes();
    public final PortalStubServer server;
    public final Context context = RuntimeEnvironment.getApplication();

    /** department: preset department id or null; token: a sign-in token of portal.json, or null for a guest. */
    public TicketForm(String department, String token) throws Exception {
        server = PortalFixture.start(context, routes);
        // SharedPreferences treats a null value as removing the key, so a null department leaves
        // none preset.
        ZohoDeskPrefUtil.getInstance(context).getPrefInstance().edit().putString("departmentId", department).commit();
        if (token != null) {
            SignInClient.signIn(token);
            // A one-element array is used because the anonymous callback can only capture
            // effectively final locals, though it may set their elements.
            final boolean[] done = {false};
            PortalSession.getInstance(context).setUser(new ZDPortalCallback.SetUserCallback() {
                public void onUserSetSuccess() { done[0] = true; }
                // A failed sign-in raises AssertionError with the portal's message instead of
                // setting done.
                public void onException(ZDPortalException e) { throw new AssertionError(e.getErrorMsg()); }
            });
            waitUntil(() -> done[0]);
        }
    }

    public AddEditTicketActivity launch() {
        // setup takes the activity through create, start and resume, and makes it visible.
        ActivityController<AddEditTicketActivity> controller = Robolectric.buildActivity(AddEditTicketActivity.class).setup();
        // The form counts as loaded once the progress bar is gone and either the values layout
        // holds more than one child or the error view shows.
        waitUntil(() -> controller.get().findViewById(R.id.createTicketProgressBar).getVisibility() == View.GONE
                && (((ViewGroup) controller.get().findViewById(R.id.deskTicketValuesLayout)).getChildCount() > 1
                    || controller.get().findViewById(R.id.new_ticket_error).getVisibility() == View.VISIBLE));
        return controller.get();
    }

    /** Runs the main looper (and its frames) until the condition holds; OkHttp answers on its own threads. */
    public static void waitUntil(BooleanSupplier condition) {
        // The 10-second deadline is wall-clock time, while each pass advances the main looper 20
        // ms of Robolectric time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is tested only after an idle, so queued main-thread work runs at least
            // once even when it already holds.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Yielding gives the network threads a chance to deliver before the next pass.
            Thread.yield();
        }
    }

    /** The form's field view whose ticket_field_name tag is apiName. */
    public static View field(AddEditTicketActivity a, String apiName) {
        ViewGroup values = a.findViewById(R.id.deskTicketValuesLayout);
        for (int i = 0; i < values.getChildCount(); i++) {
            // Only direct children of the values layout are searched; the result is null when no
            // tag matches.
            if (apiName.equals(values.getChildAt(i).getTag(R.id.ticket_field_name))) return values.getChildAt(i);
        }
        return null;
    }

    /** One line per shown view: labels, texts, choices, errors. */
    public static String dump(View v) {
        StringBuilder b = new StringBuilder();
        dump(v, b);
        return b.toString();
    }

    private static void dump(View v, StringBuilder b) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof DeskLabelTextSpinner) {
            Spinner s = ((DeskLabelTextSpinner) v).getSpinner();
            // Prints label: [selected] of N choices, with the label taken from the first child; a
            // spinner with no adapter counts 0 choices.
            b.append(((TextView) ((ViewGroup) v).getChildAt(0)).getText()).append(": [").append(s.getSelectedItem()).append("] of ")
                    .append(s.getAdapter() == null ? 0 : s.getAdapter().getCount()).append(" choices\n");
            return;
        }
        if (v instanceof TextInputLayout) {
            TextInputLayout til = (TextInputLayout) v;
            b.append(til.getHint()).append(": ").append(til.getEditText().getText()).append('\n');
            if (til.getError() != null) b.append("  ! ").append(til.getError()).append('\n');
            // Returns without visiting children, so the inner EditText is not printed a second
            // time.
            return;
        }
        // CheckBox and EditText are both TextViews, so they are tested before the plain TextView
        // case. An empty TextView prints nothing.
        if (v instanceof CheckBox) {
            b.append(((CheckBox) v).isChecked() ? "[x] " : "[ ] ").append(((CheckBox) v).getText()).append('\n');
        } else if (v instanceof EditText) {
            b.append(((EditText) v).getHint()).append(": ").append(((EditText) v).getText()).append('\n');
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            // Recursion continues for every ViewGroup, including those that printed a line of
            // their own.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), b);
        }
    }
}
