/*
 * Exercises the ticket creation form end to end with Robolectric: which fields a department's
 * layout builds, and how prefills, templates, layout rules and dependent picklists change them. It
 * also covers inline and rule validation, dates, attachments, the submitted JSON, the keyboard and
 * push notifications. Each test opens the form through TicketForm, drives its views or calls into
 * the activity directly, and reads what the stub server stored from form.routes. Host-side
 * settings live on the RuleEvaluator instance, so tests put them there before opening the form.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import static com.zoho.desk.asap.asap_tickets.TicketForm.field;
import static com.zoho.desk.asap.asap_tickets.TicketForm.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.TicketForm;
import com.zoho.desk.asap.asap_tickets.utils.PreFillTicketField;
import com.zoho.desk.asap.asap_tickets.utils.RuleEvaluator;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddEditTicketActivityTest {
    /**
     * Stays null in the push notification test, which opens no form; tearDown checks for that.
     */
    private TicketForm form;

    private AddEditTicketActivity open(String department, String token) throws Exception {
        form = new TicketForm(department, token);
        return form.launch();
    }

    @After
    public void tearDown() {
        // These RuleEvaluator settings outlive a test, so leaving them in place would prefill,
        // limit fields or report tickets in the next one.
        RuleEvaluator.getInstance().preFillFieldsByDepartment.clear();
        RuleEvaluator.getInstance().visibleFieldsByDepartment.clear();
        RuleEvaluator.getInstance().ticketCreatedCallback = null;
        if (form != null) form.server.stop();
    }

    private static void type(AddEditTicketActivity a, String apiName, String text) {
        // A TextInputLayout field takes text through its EditText; any other field must contain a
        // description_area view.
        View v = field(a, apiName);
        ((EditText) (v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : v.findViewById(R.id.description_area))).setText(text);
    }

    private static DeskLabelTextSpinner picklist(AddEditTicketActivity a, String apiName) {
        return field(a, apiName).findViewById(R.id.picklist_spinner);
    }

    private static void choose(AddEditTicketActivity a, DeskLabelTextSpinner spinner, String value) {
        // Every position whose item equals value is selected, so with duplicates the last one
        // wins. A value that is not offered makes the wait time out.
        for (int i = 0; i < spinner.getSpinner().getCount(); i++) {
            if (spinner.getSpinner().getItemAtPosition(i).equals(value)) spinner.setSelection(i);
        }
        waitUntil(() -> value.equals(spinner.getSpinner().getSelectedItem()));
    }

    private static String error(View field) {
        // A field that is not itself a TextInputLayout must have one as its first child.
        TextInputLayout til = field instanceof TextInputLayout ? (TextInputLayout) field : (TextInputLayout) ((android.view.ViewGroup) field).getChildAt(0);
        return til.getError() == null ? null : til.getError().toString();
    }

    private void send(AddEditTicketActivity a) {
        // Calls the options handler with the send item directly rather than clicking the toolbar.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.desk_ticket_send));
    }

    private void guestBasics(AddEditTicketActivity a) {
        type(a, "contactId", "Bob");
        type(a, "email", "bob@example.com");
        type(a, "subject", "Printer jam");
    }

    @Test
    public void presetDepartmentBuildsTheWholeFormWithoutReadOnlyFields() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        // With d1 preset, the department picker is hidden, and the template spinner offers 2
        // entries.
        assertEquals(View.GONE, a.departmentSpinner.getVisibility());
        assertEquals(2, a.templateSpinner.getSpinner().getCount());
        for (String api : new String[]{"contactId", "email", "subject", "description", "productId", "priority", "cf_order_id",
                "cf_due_date", "cf_callback_at", "cf_urgent", "cf_channels"}) {
            assertEquals(api, View.VISIBLE, field(a, api).getVisibility());
        }
        // cf_internal_code gets no view at all, whereas cf_escalation_note and cf_manager below
        // have views that start GONE.
        assertNull(field(a, "cf_internal_code"));
        assertEquals(3, picklist(a, "productId").getSpinner().getCount());
        assertEquals("Medium", picklist(a, "priority").getSpinner().getSelectedItem());
        assertEquals(View.GONE, field(a, "cf_escalation_note").getVisibility());
        assertEquals(View.GONE, field(a, "cf_manager").getVisibility());
    }

    @Test
    public void signedInUsersGetNoContactOrEmailFields() throws Exception {
        AddEditTicketActivity a = open("d1", "tok-ann");
        assertNull(field(a, "contactId"));
        assertNull(field(a, "email"));
        // The signed-in user's email is still held in fieldStates, though no view shows it.
        assertEquals("ann@example.com", a.fieldStates.get("email").value);
    }

    @Test
    public void departmentPickerLoadsTheChosenDepartmentsForm() throws Exception {
        AddEditTicketActivity a = open(null, null);
        assertEquals(Arrays.asList("Support", "Sales"), Arrays.asList(a.departmentSpinner.getSpinner().getItemAtPosition(0),
                a.departmentSpinner.getSpinner().getItemAtPosition(1)));
        // Before any choice, the form already has cf_order_id. Choosing Sales reloads it for
        // department d2, which has neither that field nor templates.
        assertNotNull(field(a, "cf_order_id"));
        choose(a, a.departmentSpinner, "Sales");
        // Both isInitialized and a new subject field have to appear before the reloaded form is
        // read.
        waitUntil(() -> a.isInitialized && field(a, "subject") != null);
        assertEquals("d2", a.departmentId);
        assertNull(field(a, "cf_order_id"));
        assertEquals(View.GONE, a.templateSpinner.getVisibility());
    }

    @Test
    public void hostPreFillsFillLockOrHideFieldsAndHiddenOnesAreSent() throws Exception {
        // Prefills for d1 are registered before the form opens. The subject then shows locked with
        // its value, while phone gets no view yet its value is still submitted.
        RuleEvaluator.getInstance().preFillFieldsByDepartment.put("d1", new ArrayList<>(Arrays.asList(
                new PreFillTicketField("subject", "Locked subject", false),
                new PreFillTicketField("phone", "12345", true),
                new PreFillTicketField("email", "not an email", true))));
        List<String> visible = new ArrayList<>(Arrays.asList("contactName", "email", "subject", "description"));
        // Only these fields are to be shown for d1, so cf_order_id and phone get no view.
        RuleEvaluator.getInstance().visibleFieldsByDepartment.put("d1", visible);
        AddEditTicketActivity a = open("d1", null);
        TextInputLayout subject = (TextInputLayout) field(a, "subject");
        assertEquals("Locked subject", subject.getEditText().getText().toString());
        assertFalse(subject.isEnabled());
        assertNull(field(a, "phone"));
        assertNull(field(a, "cf_order_id"));
        type(a, "contactId", "Bob");
        type(a, "email", "bob@example.com");
        send(a);
        // Only the guest's name and email are typed, and the prefilled subject lets the submit go
        // through.
        waitUntil(() -> form.routes.tickets.size() == 1);
        assertEquals("12345", form.routes.tickets.get(0).get("phone").getAsString());
    }

    @Test
    public void choosingATemplateFillsTheFormAndRulesFollow() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        a.templateSpinner.setSelection(1);
        // Index 1 is template 501, and the progress bar must also be gone before any field is
        // read.
        waitUntil(() -> "501".equals(a.selectedTemplateId) && a.progressBar.getVisibility() == View.GONE);
        assertEquals("Printer is not printing", ((TextInputLayout) field(a, "subject")).getEditText().getText().toString());
        assertEquals("High", picklist(a, "priority").getSpinner().getSelectedItem());
        // The template also ticks cf_urgent, and both rule-controlled fields end up visible.
        assertTrue(((CheckBox) field(a, "cf_urgent").findViewById(R.id.cbox)).isChecked());
        assertEquals(View.VISIBLE, field(a, "cf_escalation_note").getVisibility());
        assertEquals(View.VISIBLE, field(a, "cf_manager").getVisibility());
    }

    @Test
    public void layoutRulesShowFieldsAndSectionsAndMakeThemMandatory() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        ((CheckBox) field(a, "cf_urgent").findViewById(R.id.cbox)).setChecked(true);
        // Ticking cf_urgent shows cf_escalation_note and makes it mandatory at once, with no wait
        // needed.
        assertEquals(View.VISIBLE, field(a, "cf_escalation_note").getVisibility());
        assertTrue(a.fieldsByName.get("cf_escalation_note").isMandatory());
        // 1500 shows cf_manager and 15 hides it again, so the rule's cut-off lies between the two.
        type(a, "cf_amount", "1500");
        assertEquals(View.VISIBLE, field(a, "cf_manager").getVisibility());
        type(a, "cf_amount", "15");
        assertEquals(View.GONE, field(a, "cf_manager").getVisibility());
        ((CheckBox) field(a, "cf_urgent").findViewById(R.id.cbox)).setChecked(false);
        assertEquals(View.GONE, field(a, "cf_escalation_note").getVisibility());
        // Unticking reverses both the visibility and the mandatory flag.
        assertFalse(a.fieldsByName.get("cf_escalation_note").isMandatory());
    }

    @Test
    public void dependentPicklistsNarrowAndReset() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        choose(a, picklist(a, "category"), "Hardware");
        // Hardware narrows subCategory to 3 entries with Laptop at index 1, and -None- brings back
        // all 5.
        assertEquals(3, picklist(a, "subCategory").getSpinner().getCount());
        assertEquals("Laptop", picklist(a, "subCategory").getSpinner().getItemAtPosition(1));
        choose(a, picklist(a, "category"), "-None-");
        assertEquals(5, picklist(a, "subCategory").getSpinner().getCount());
    }

    @Test
    public void datesComeFromQuickPicksAndPickers() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        View dueDate = field(a, "cf_due_date");
        ((RadioGroup) dueDate.findViewById(R.id.radioGroup1)).check(R.id.dateTwo);
        // The dateTwo quick pick has already stored tomorrow's date in fieldStates as yyyy-MM-dd.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime()), a.fieldStates.get("cf_due_date").value);
        EditText callBack = ((TextInputLayout) field(a, "cf_callback_at")).getEditText();
        // Clicking the field opens a DatePickerDialog, and confirming it opens a TimePickerDialog.
        // The looper is idled after each confirm so the next step has run.
        callBack.performClick();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Months are 0-based, so this sets 15 January 2030.
        date.updateDate(2030, 0, 15);
        date.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The field shows day-month-year, 15-01-2030 followed by the time, while the stored value
        // starts with 2030-01-15T.
        assertTrue(callBack.getText().toString().startsWith("15-01-2030 "));
        assertTrue(a.fieldStates.get("cf_callback_at").value.startsWith("2030-01-15T"));
    }

    @Test
    public void inlineValidationShowsErrorsAndStopsTheSubmit() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        // Each input breaks one field's check; 12.5% for cf_discount is the only one expected to
        // have no inline error.
        type(a, "email", "bob@");
        type(a, "cf_order_id", "-3");
        type(a, "cf_amount", "1.234");
        type(a, "cf_discount", "12.5%");
        type(a, "cf_website", "not a url");
        type(a, "phone", "call me");
        // 5001 characters is one over the description's 5000 limit.
        type(a, "description", "x".repeat(5001));
        send(a);
        assertEquals("Subject can't be empty", error(field(a, "subject")));
        assertEquals("Enter a valid email address", error(field(a, "email")));
        assertEquals("Enter a valid Order ID", error(field(a, "cf_order_id")));
        assertEquals("Enter a valid Amount", error(field(a, "cf_amount")));
        assertNull(error(field(a, "cf_discount")));
        assertEquals("Enter a valid Website", error(field(a, "cf_website")));
        assertEquals("Enter a valid Phone", error(field(a, "phone")));
        assertEquals("Enter a valid Description", ((TextView) a.findViewById(R.id.desc_error)).getText().toString());
        // A failing validation keeps the screen open and sends nothing.
        assertFalse(a.isFinishing());
        assertTrue(form.routes.tickets.isEmpty());
        EditText subject = ((TextInputLayout) field(a, "subject")).getEditText();
        // Typing a value clears the error. Emptying the field again shows the error once focus
        // leaves, which is triggered here by calling the listener.
        type(a, "subject", "x");
        assertNull(error(field(a, "subject")));
        type(a, "subject", "");
        subject.getOnFocusChangeListener().onFocusChange(subject, false);
        assertEquals("Subject can't be empty", error(field(a, "subject")));
    }

    @Test
    public void validationRulesBlockTheSubmitWithTheirAlert() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        guestBasics(a);
        // A discount of 60 gets no inline error but trips a validation rule whose alert lands on
        // cf_discount.
        type(a, "cf_discount", "60");
        send(a);
        assertEquals("A discount over 50% needs an urgent ticket", error(field(a, "cf_discount")));
        assertTrue(form.routes.tickets.isEmpty());
        ((CheckBox) field(a, "cf_urgent").findViewById(R.id.cbox)).setChecked(true);
        // Ticking cf_urgent made cf_escalation_note mandatory, so it is filled before the submit.
        type(a, "cf_escalation_note", "Boss asked");
        // a description exactly at the field's maxLength (5000) is allowed
        type(a, "description", "x".repeat(5000));
        send(a);
        waitUntil(a::isFinishing);
        // Custom fields travel inside the cf object of the sent ticket.
        assertEquals("60", form.routes.tickets.get(0).getAsJsonObject("cf").get("cf_discount").getAsString());
        assertEquals(5000, form.routes.tickets.get(0).get("description").getAsString().length());
    }

    @Test
    public void guestSubmitSendsTheFormAndTellsTheHost() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        Ticket[] created = new Ticket[1];
        // The host's callback receives the created ticket, whose id is compared below with the
        // stored ticket's.
        RuleEvaluator.getInstance().ticketCreatedCallback = new ZDPortalCallback.CreateTicketCallback() {
            public void onTicketCreated(Ticket ticket) { created[0] = ticket; }
            public void onException(ZDPortalException e) { }
        };
        guestBasics(a);
        type(a, "description", "Paper stuck");
        // a description field whose maxLength is 0 has no limit
        a.fieldsByName.put("description", new com.google.gson.Gson().fromJson(
                "{\"id\":\"f5\",\"apiName\":\"description\",\"type\":\"Textarea\",\"displayLabel\":\"Description\",\"maxLength\":0}", com.zoho.desk.asap.api.response.TicketField.class));
        // Picking Router sends productId p2.
        choose(a, picklist(a, "productId"), "Router");
        type(a, "cf_order_id", "42");
        send(a);
        waitUntil(a::isFinishing);
        JsonObject sent = form.routes.tickets.get(0);
        // The value typed into contactId is sent as contactName.
        assertEquals("Bob", sent.get("contactName").getAsString());
        assertEquals("Paper stuck", sent.get("description").getAsString());
        assertEquals("p2", sent.get("productId").getAsString());
        assertEquals("d1", sent.get("departmentId").getAsString());
        assertEquals("42", sent.getAsJsonObject("cf").get("cf_order_id").getAsString());
        assertEquals(sent.get("id").getAsString(), created[0].getId());
        assertEquals("Ticket submitted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInSubmitGoesUnderTheUserAndErrorsAreShown() throws Exception {
        AddEditTicketActivity a = open("d1", "tok-ann");
        type(a, "subject", "From Ann");
        send(a);
        waitUntil(a::isFinishing);
        // The signed-in user's email is sent even though the form has no email field.
        assertEquals("ann@example.com", form.routes.tickets.get(0).get("email").getAsString());

        // A second form on the same server and session.
        AddEditTicketActivity b = form.launch();
        type(b, "subject", "Refused");
        // Dropping tok-ann from the server's tokens makes this submit fail. The form still closes,
        // shows the failure toast and stores no second ticket.
        form.server.data.getAsJsonObject("tokens").remove("tok-ann");
        send(b);
        waitUntil(b::isFinishing);
        assertEquals("The ticket could not be submitted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, form.routes.tickets.size());
    }

    @Test
    public void attachmentsUploadAndGoWithTheTicketAFailedOneIsRemoved() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        File file = new File(a.getFilesDir(), "picked.txt");
        // 5 bytes, which is the size the server later reports for the upload.
        Files.write(file.toPath(), "hello".getBytes());
        // The attach item starts an ACTION_GET_CONTENT pick, and the test feeds results back
        // through receiveResult.
        a.onOptionsItemSelected(shadowOf(a).getOptionsMenu().findItem(R.id.desk_ticket_attach_newfiles));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // a second pick fails (no such file) while the first is still uploading
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a.getFilesDir(), "gone.txt"))));
        android.view.ViewGroup rows = a.findViewById(R.id.deskTicketAttachmentLayout);
        // Only the file that exists gets an attachment row.
        assertEquals(1, rows.getChildCount());
        View progress = rows.getChildAt(0).findViewById(R.id.desk_sdk_upload_progress);
        // The upload counts as done once that row's progress view is GONE.
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals("5", form.routes.uploads.values().iterator().next().get("size").getAsString());
        guestBasics(a);
        send(a);
        waitUntil(a::isFinishing);
        // The ticket's uploads array carries the key under which the server stored the upload.
        assertEquals(form.routes.uploads.keySet().iterator().next(), form.routes.tickets.get(0).getAsJsonArray("uploads").get(0).getAsString());
    }

    @Test
    public void touchOutsideTheFocusedFieldHidesTheKeyboard() throws Exception {
        AddEditTicketActivity a = open("d1", null);
        EditText subject = ((TextInputLayout) field(a, "subject")).getEditText();
        subject.requestFocus();
        shadowOf(a).setCurrentFocus(subject);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(subject, 0);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at 5000,5000 falls outside the focused subject field.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5000, 5000, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void helpCenterPushesBecomeNotificationsOthersAreDropped() throws Exception {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<String, String> push = new HashMap<>();
        // addInfo is JSON whose NotificationCenter value decides the handling. The helpcenter
        // value posts a notification whose text is the message entry.
        push.put("addInfo", "{\"NotificationCenter\":\"helpcenter notification\"}");
        push.put("message", "Your ticket got a reply");
        RuleEvaluator.getInstance().getPushNotificationHandler().handleNotification(context, push, android.R.drawable.ic_dialog_info);
        assertEquals(1, shadowOf(nm).size());
        // android.text is the extras key behind Notification.EXTRA_TEXT.
        assertEquals("Your ticket got a reply", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
        push.put("addInfo", "{\"NotificationCenter\":\"Chat\"}");
        RuleEvaluator.getInstance().getPushNotificationHandler().handleNotification(context, push, android.R.drawable.ic_dialog_info);
        push.put("addInfo", "not json");
        RuleEvaluator.getInstance().getPushNotificationHandler().handleNotification(context, push, android.R.drawable.ic_dialog_info);
        // Neither a Chat value nor unparsable addInfo posts anything, so the count stays 1.
        assertEquals(1, shadowOf(nm).size());
    }
}
