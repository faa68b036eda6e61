/*
 * Builds a ticket-creation form from the fields, sections and rules of a chosen department, and
 * submits it as a signed-in or guest ticket. onCreate either uses a preset department or observes
 * the department list. loadDepartmentData then fetches templates, products with layout rules, and
 * validation rules, and buildForm adds one tagged view per field to valuesLayout. Each view
 * carries tags (field name, section name, mandatory, hidden) that later passes read, while
 * fieldStates mirrors current values and fieldsByName holds field metadata. Value changes re-run
 * applyLayoutRules, which shows, hides or marks fields mandatory. sendAction walks the visible
 * views, validates them, adds hidden pre-filled values, runs validation rules and only then sends
 * the request.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.ZDPortalAPI;
import com.zoho.desk.asap.api.ZDPortalTicketsAPI;
import com.zoho.desk.asap.api.ZohoDeskPortalSDK;
import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.api.response.LayoutRule;
import com.zoho.desk.asap.api.response.LayoutRuleAction;
import com.zoho.desk.asap.api.response.LayoutRuleCondition;
import com.zoho.desk.asap.api.response.LayoutRuleFieldCondition;
import com.zoho.desk.asap.api.response.Product;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.api.response.TicketSection;
import com.zoho.desk.asap.api.response.TicketTemplate;
import com.zoho.desk.asap.api.response.ValidationRule;
import com.zoho.desk.asap.api.response.ValidationRuleAction;
import com.zoho.desk.asap.api.response.ValidationRuleCondition;
import com.zoho.desk.asap.api.response.ValidationRuleFieldCondition;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.repository.DepartmentsCallback;
import com.zoho.desk.asap.asap_tickets.repository.GuestTicketCreatedCallback;
import com.zoho.desk.asap.asap_tickets.repository.TemplateDetailsCallback;
import com.zoho.desk.asap.asap_tickets.repository.TicketCreatedCallback;
import com.zoho.desk.asap.asap_tickets.repository.TicketRepository;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;
import com.zoho.desk.asap.asap_tickets.utils.FieldViewFactory;
import com.zoho.desk.asap.asap_tickets.utils.ItemSelectionDialog;
import com.zoho.desk.asap.asap_tickets.utils.PreFillTicketField;
import com.zoho.desk.asap.asap_tickets.utils.RuleEvaluator;
import com.zoho.desk.asap.asap_tickets.viewmodels.AddEditTicketViewModel;
import com.zoho.desk.asap.common.activities.DeskAddEditBaseActivity;
import com.zoho.desk.asap.common.utils.DeskAttachmentModelWrapper;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.common.ZohoDeskCommonUtil;
import com.zoho.desk.richtexteditorjava.ZDRichTextEditor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddEditTicketActivity extends DeskAddEditBaseActivity {
    /**
     * Shared RuleEvaluator singleton. Its preFillFieldsByDepartment and visibleFieldsByDepartment
     * maps decide which fields are hidden and what they are filled with, and its static helpers do
     * the text, number and date comparisons for rules.
     */
    RuleEvaluator ruleEvaluator;
    /**
     * Pixel sizes read from dimension resources in onCreate.
     */
    private int fieldMargin, descriptionHeight;
    /**
     * System field API names that buildForm renders for guests. Custom fields are rendered
     * whatever this list holds.
     */
    ArrayList<String> guestFieldNames;
    /**
     * The signed-in list has no contactName or email, because for a signed-in user those values
     * come from the stored profile and are put into fieldStates without a view.
     */
    ArrayList<String> signedInFieldNames;
    /**
     * Process-wide factory, created lazily in onCreate, so every instance of this activity uses
     * the same object.
     */
    FieldViewFactory fieldViewFactory;
    private View rootView;
    ScrollView scrollView;
    /**
     * Container whose direct children are the section headers and field views in form order.
     * sendAction, applyShowHideRule, getVisibleFieldValues and updateSectionVisibility all walk
     * these children in order and assume each header comes before its own fields.
     */
    LinearLayout valuesLayout;
    /**
     * Spinner that stands in for the departmentId field. loadDepartmentData removes it and
     * buildForm adds it back at the position the department's layout gives to departmentId.
     */
    DeskLabelTextSpinner departmentSpinner;
    DeskLabelTextSpinner templateSpinner;
    View progressBar;
    /**
     * Colour and text style for labels of mandatory fields. onCreate switches both to dark
     * variants under a dark theme.
     */
    int mandatoryColor;
    private int labelColor;
    int mandatoryTextStyle;
    AddEditTicketViewModel viewModel;
    ZohoDeskPrefUtil prefUtil;
    /**
     * departmentId keys the validationRules, layoutRules and pre-fill maps. A template whose id
     * equals selectedTemplateId is not fetched again by templateChosenListener.
     */
    String departmentId, selectedTemplateId;
    /**
     * Fields that buildForm keeps off the form because pre-fill data supplies their value.
     * sendAction sends their values straight from that data.
     */
    List<TicketField> preFilledFields;
    /**
     * Character-to-entity table used by escapeHtml. Its keys are exactly the characters
     * htmlEscapePattern matches.
     */
    private Map<String, String> htmlEscapes = new HashMap<>();
    private Pattern htmlEscapePattern = null;
    ArrayList<Department> departments = new ArrayList<>();
    /**
     * Index 0 is always a placeholder item, and templateNames holds the same items' names at the
     * same positions, so a spinner position indexes both lists.
     */
    ArrayList<TicketTemplate> templates = new ArrayList<>();
    ArrayList<String> templateNames = new ArrayList<>();
    ArrayList<Product> products = new ArrayList<>();
    /**
     * Validation rules per department id, filled when loadDepartmentData's observer fires. A
     * department with no entry yet gets no rule checks in evaluateValidationRules.
     */
    private HashMap<String, ArrayList<ValidationRule>> validationRules = new HashMap<>();
    /**
     * Layout rules per department id. applyLayoutRules does nothing for a department with no
     * entry.
     */
    HashMap<String, ArrayList<LayoutRule>> layoutRules = new HashMap<>();
    ArrayList<PreFillTicketField> preFillValues = new ArrayList<>();
    /**
     * Field API name to FieldState (type, view, value). Layout rule conditions are tested against
     * this map, so listeners and watchers update it before calling applyLayoutRules. buildForm
     * clears and refills it.
     */
    HashMap<String, FieldState> fieldStates = new HashMap<>();
    /**
     * API name to field metadata. applyShowHideRule changes the mandatory flag on these objects,
     * so sendAction and the picklist listener see mandatory states set by rules.
     */
    HashMap<String, TicketField> fieldsByName = new HashMap<>();
    boolean isInitialized = false;
    /**
     * Latest description content. sendAction and applyPreFillToField read this field rather than
     * the editor view.
     */
    String descriptionText = "";
    /**
     * Names of the fields that were visible when the current applyLayoutRules run began. It is
     * used to detect fields hidden by that run and to skip re-filling fields that were already
     * shown.
     */
    private HashMap<String, Object> visibleFieldValues = new HashMap<>();

    /**
     * Reads resources, builds the escape pattern, finds views and picks theme colours. It then
     * either jumps to a preset department or starts loading the department list, whose observer
     * continues the setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_ticket);

        fieldMargin = (int) getResources().getDimension(R.dimen.desk_ticket_field_margin);
        descriptionHeight = (int) getResources().getDimension(R.dimen.desk_ticket_field_desc_height);

        // Order does not matter, because buildForm only asks whether an API name is contained in
        // the list.
        guestFieldNames = new ArrayList<String>(Arrays.asList("subject", "departmentId", "uploads", "contactName", "phone", "email", "description", "productId",
                "classification", "priority", "customFields", "category", "subCategory"));
        signedInFieldNames = new ArrayList<String>(Arrays.asList("subject", "departmentId", "uploads", "phone", "description", "productId",
                "classification", "priority", "customFields", "customFields", "category", "subCategory"));

        // Each key is a single character, so the group captured by htmlEscapePattern is always a
        // valid key here.
        htmlEscapes.put("\"", "&quot;");//" - double quote
        htmlEscapes.put("\'", "&#39;");//' - single quote
        htmlEscapes.put("<", "&lt;");
        htmlEscapes.put(">", "&gt;");

        // Builds the alternation one character per branch, then swaps the trailing '|' for ')'.
        // The buffer goes from (" |'|<|>| to a closed group whose four branches match one of the
        // four characters.
        StringBuffer buf = new StringBuffer("(");
        buf.append("\"|");
        buf.append("\'|");
        buf.append("<|");
        buf.append(">|");
        buf.setCharAt(buf.length() - 1, ')');

        // Group 1 is the matched character, which escapeHtml uses as the key into htmlEscapes.
        htmlEscapePattern = Pattern.compile(buf.toString());

        ruleEvaluator = RuleEvaluator.getInstance();

        prefUtil = ZohoDeskPrefUtil.getInstance(getApplicationContext());

        if (FieldViewFactory.instance == null) {
            FieldViewFactory.instance = new FieldViewFactory();
        }
        fieldViewFactory = FieldViewFactory.instance;

        rootView = findViewById(R.id.ticket_form_root);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        configureToolbar(toolbar);
        mDeskTitle = (TextView) findViewById(R.id.desk_title);

        mErrorLayout = rootView.findViewById(R.id.new_ticket_error);
        scrollView = rootView.findViewById(R.id.createTicketScrollView);
        // The form stays hidden until selectDepartment makes it visible.
        scrollView.setVisibility(View.GONE);
        valuesLayout = rootView.findViewById(R.id.deskTicketValuesLayout);
        attachmentsLinearLayout = rootView.findViewById(R.id.deskTicketAttachmentLayout);

        departmentSpinner = rootView.findViewById(R.id.departments_spinner);
        departmentSpinner.setLabelText("Department");

        templateSpinner = rootView.findViewById(R.id.templates_spinner);
        templateSpinner.setLabelText(getLocalisedString(R.string.DeskPortal_Label_ticket_template));

        progressBar = rootView.findViewById(R.id.createTicketProgressBar);

        // Secondary text colour of the theme, with a resource fallback. Labels go back to it when
        // a layout rule lifts a mandatory flag.
        labelColor =  DeskCommonUtil.getThemeColor(this, android.R.attr.textColorSecondary, R.color.desk_light_theme_textColorSecondary);

        mandatoryColor = getResources().getColor(R.color.desk_mandatory_field_color_light);
        mandatoryTextStyle = R.style.desk_mandatory_text_style_light;

        if (DeskCommonUtil.isDarkTheme(this)) {
            mandatoryColor = getResources().getColor(R.color.desk_mandatory_field_color_dark);
            mandatoryTextStyle = R.style.desk_mandatory_text_style_dark;
        }

        // The ViewModel outlives configuration changes, so its LiveData fields may already be set
        // when onCreate runs again.
        viewModel = ViewModelProviders.of(this).get(AddEditTicketViewModel.class);
        viewModel.init(getApplicationContext());


        // A stored department id skips the department list entirely. The return stops the
        // department observer below from being attached.
        if (!TextUtils.isEmpty(prefUtil.getDepartmentId())) {
            selectDepartment(prefUtil.getDepartmentId());
            return;
        }

        // Marks the screen as loading and asks for the options menu to be rebuilt, so the menu can
        // reflect that state.
        isdataloading = true;
        supportInvalidateOptionsMenu();
        AddEditTicketViewModel model = viewModel;
        // The ViewModel's departments LiveData is created only once. A later onCreate with the
        // same ViewModel only re-attaches the observer.
        if (model.departmentsLiveData == null) {
            TicketRepository repository = model.repository;
            // request the departments only when none are cached yet
            if (repository.departmentsLiveData == null || repository.departmentsLiveData.getValue() == null
                    || repository.departmentsLiveData.getValue().getData() == null) {
                DeskModelWrapper wrapper = new DeskModelWrapper<>();
                // DepartmentsCallback writes the result into the repository's departments
                // LiveData, which the observer below receives.
                ZDPortalAPI.getDepartments(new DepartmentsCallback(repository, wrapper), null);
            }
            model.departmentsLiveData = repository.departmentsLiveData;
        }
        // DepartmentsObserver is tied to this activity's lifecycle, so it stops receiving results
        // once the activity is destroyed.
        model.departmentsLiveData.observe(this, new DepartmentsObserver(this));
    }

    /**
     * Fixes the department for this form: stores its id, shows the form, starts loading its data
     * and hides the department picker.
     */
    final void selectDepartment(String departmentId) {
        this.departmentId = departmentId;
        scrollView.setVisibility(View.VISIBLE);
        loadDepartmentData(this.departmentId);
        departmentSpinner.setVisibility(View.GONE);
    }

    /**
     * Starts three independent loads for one department: templates, products with layout rules,
     * and validation rules. Their observers can fire in any order. The department spinner is
     * detached first so that buildForm can place it where the field layout puts departmentId.
     */
    final void loadDepartmentData(String deptId) {
        valuesLayout.removeView(departmentSpinner);
        templateSpinner.setVisibility(View.GONE);
        viewModel.loadTemplates(deptId).observe(this, new Observer() {
            @Override
            public void onChanged(Object result) {
                // The template picker is rebuilt only when the department has at least one
                // template. Otherwise it stays hidden, as set above.
                DeskModelWrapper templatesWrapper = (DeskModelWrapper) result;
                if (templatesWrapper != null && templatesWrapper.getData() != null && ((ArrayList) templatesWrapper.getData()).size() > 0) {
                    ArrayList<TicketTemplate> data = (ArrayList<TicketTemplate>) templatesWrapper.getData();
                    // Clearing the selected id lets a template picked before the reload be chosen
                    // again.
                    selectedTemplateId = null;
                    templates.clear();
                    templateNames.clear();
                    // Placeholder item with id "-1" at position 0. It keeps spinner positions
                    // equal to list indexes, and templateChosenListener ignores it.
                    TicketTemplate chooseTemplateItem = new TicketTemplate();
                    chooseTemplateItem.setTicketTemplateName(getLocalisedString(R.string.DeskPortal_Label_choose_ticket_template));
                    chooseTemplateItem.setId("-1");
                    templates.add(chooseTemplateItem);
                    templates.addAll(data);
                    for (int i = 0; i < templates.size(); i++) {
                        String item = templates.get(i).getTicketTemplateName();
                        templateNames.add(item);
                    }
                    templateSpinner.setItemsArray(templateNames, false);
                    templateSpinner.setOnItemChosenListener(templateChosenListener);
                    templateSpinner.setVisibility(View.VISIBLE);
                }
            }
        });
        // The department id is passed to the observer so that products and layout rules are stored
        // under the department they were loaded for.
        viewModel.loadProductsAndRules(deptId).observe(this, new ProductsAndRulesObserver(this, deptId));

        viewModel.loadValidationRules(deptId).observe(this, new Observer() {
            @Override
            public void onChanged(Object result) {
                DeskModelWrapper validationRuleWrapper = (DeskModelWrapper) result;
                if (validationRuleWrapper != null && validationRuleWrapper.getData() != null) {
                    // Uses the deptId captured by this call, so a late result is still filed under
                    // its own department.
                    validationRules.put(deptId, (ArrayList<ValidationRule>) validationRuleWrapper.getData());
                }
            }
        });
    }

    /**
     * Removes the last child only if it is a section header. This way a section with no rendered
     * fields leaves no bare header: buildForm calls it before adding each new header and once
     * after the last section.
     */
    final void removeTrailingSectionHeader() {
        View lastChild = valuesLayout.getChildAt((valuesLayout.getChildCount() - 1));
        if (lastChild != null && lastChild.getTag(R.id.ticket_field_is_section_view) != null && (boolean) lastChild.getTag(R.id.ticket_field_is_section_view)) {
            valuesLayout.removeView(valuesLayout.getChildAt((valuesLayout.getChildCount() - 1)));
        }
    }

    /**
     * Fetches and applies a template when the user picks one. It skips the placeholder, items with
     * an empty id, and the template already applied.
     */
    DeskLabelTextSpinner.OnItemChosenListener templateChosenListener = new DeskLabelTextSpinner.OnItemChosenListener() {
        @Override
        public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
            if (Long.valueOf(templates.get(position).getId()) != -1L
                    && !TextUtils.isEmpty(templates.get(position).getId())
                    && !templates.get(position).getId().equals(selectedTemplateId)) {
                // Marks loading and shows the progress bar until TemplateDetailsObserver handles
                // the result.
                isdataloading = true;
                progressBar.setVisibility(View.VISIBLE);
                supportInvalidateOptionsMenu();
                String selectedTmpltid = templates.get(position).getId();
                TicketRepository repository = viewModel.repository;
                MutableLiveData data = new MutableLiveData<>();
                DeskModelWrapper wrapper = new DeskModelWrapper<>();
                // TemplateDetailsCallback posts into the local LiveData, and the observer gets the
                // spinner position and template id to apply the template's values.
                ZDPortalTicketsAPI.getTemplateDetails(new TemplateDetailsCallback(repository, wrapper, data), selectedTmpltid, null);
                data.observe(AddEditTicketActivity.this, new TemplateDetailsObserver(AddEditTicketActivity.this, position, selectedTmpltid));
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

        }
    };

    /**
     * Before normal dispatch, closes the soft keyboard when a lift or move happens outside the
     * focused text field or rich editor.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View view = getCurrentFocus();
        // hide the keyboard when touching outside the focused text input
        if (view != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && (view instanceof EditText || view instanceof ZDRichTextEditor)) {
            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the focused view's parent coordinates. With a
            // view at screen x 100 and left 20, a touch at raw x 50 gives x = 50 + 20 − 100 = −30,
            // which is left of 20 and counts as outside.
            float x = event.getRawX() + view.getLeft() - scrcoords[0];
            float y = event.getRawY() + view.getTop() - scrcoords[1];

            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        // The event is always passed on, so hiding the keyboard never swallows a touch.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Null gives false. Otherwise the whole text must match Android's EMAIL_ADDRESS pattern; a
     * partial match is not enough.
     */
    static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Turns the day-month-year display form DD-MM-YYYY into YYYY-MM-DD. Text that does not parse,
     * including an empty string, is returned unchanged, so callers get back what they passed.
     */
    private static String toIsoDate(String date){
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date dt = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            return dateFormat.format(dt);
        } catch (ParseException pe) {
            return date;
        }
    }

    /**
     * Reverse of toIsoDate: YYYY-MM-DD becomes DD-MM-YYYY. Text that does not parse is returned
     * unchanged.
     */
    private static String toDisplayDate(String date){
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dt = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            return dateFormat.format(dt);
        } catch (ParseException pe) {
            return date;
        }
    }

    /**
     * Parses the display text with the device's 12- or 24-hour pattern in the default time zone,
     * then writes it as UTC with milliseconds and a literal Z. Text that does not parse, such as
     * an empty field, is returned unchanged.
     */
    private String toIsoDateTime(String date){
        try {
            SimpleDateFormat dateFormat12 = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
            SimpleDateFormat dateFormat = DateFormat.is24HourFormat(getApplicationContext()) ? new SimpleDateFormat("dd-MM-yyyy HH:mm") : dateFormat12;
            Date dt = dateFormat.parse(date);
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return dateFormat.format(dt);
        } catch (ParseException pe) {
            return date;
        }
    }

    /**
     * Reverse of toIsoDateTime: reads the UTC form and writes local time in the device's 12- or
     * 24-hour display pattern. Text that does not parse is returned unchanged.
     */
    private String toDisplayDateTime(String date){
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date dt = dateFormat.parse(date);
            SimpleDateFormat dateFormat12 = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
            dateFormat = DateFormat.is24HourFormat(getApplicationContext()) ? new SimpleDateFormat("dd-MM-yyyy HH:mm") : dateFormat12;
            return dateFormat.format(dt);
        } catch (ParseException pe) {
            return date;
        }
    }

    /**
     * Falls back to the current time when the text does not parse, so the picker opens on today
     * rather than failing.
     */
    private static Date parseDate(String date) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            Date dt = dateFormat.parse(date);
            return dt;
        } catch (ParseException pe) {
            return new Date();
        }
    }

    /**
     * "aa" formats the same am/pm marker as "a". On a parse failure the current time is returned,
     * as in parseDate.
     */
    private Date parseDateTime(String date) {
        try {
            SimpleDateFormat dateFormat12 = new SimpleDateFormat("dd-MM-yyyy hh:mm aa");
            SimpleDateFormat dateFormat = DateFormat.is24HourFormat(getApplicationContext()) ? new SimpleDateFormat("dd-MM-yyyy HH:mm") : dateFormat12;
            Date dt = dateFormat.parse(date);
            return dt;
        } catch (ParseException pe) {
            return new Date();
        }
    }

    /**
     * Replaces each quote, apostrophe and angle bracket with its entity: a<b becomes a&lt;b. The
     * entity strings contain no '$' or backslash, so appendReplacement inserts them literally.
     * Null or empty input is returned as is.
     */
    private String escapeHtml(String strToEscape) {
        if(TextUtils.isEmpty(strToEscape)) {
            return strToEscape;
        } else {
            Matcher match = htmlEscapePattern.matcher(strToEscape);
            StringBuffer buf = new StringBuffer();
            while(match.find()) {
                match.appendReplacement(buf, htmlEscapes.get(match.group(1)));
            }
            match.appendTail(buf);
            return buf.toString();
        }
    }

    /**
     * Maps a department's customer-portal name, as shown in the spinner, back to its id. The first
     * match wins, and null is returned when no department has that name.
     */
    private String findDepartmentId(String dept) {
        for (int i = 0; i < departments.size(); i++) {
            Department deptItem = departments.get(i);
            if (deptItem.getNameInCustomerPortal().equals(dept)) {
                return deptItem.getId();
            }
        }
        return null;
    }

    /**
     * Maps a displayed product name back to its id. The first match wins, and null is returned
     * when none matches, including the blank first option of the product picker.
     */
    private String findProductId(String product) {
        for (int i = 0; i < products.size(); i++) {
            Product productItem = products.get(i);
            if (productItem.getProductName().equals(product)) {
                return productItem.getId();
            }
        }
        return null;
    }

    /**
     * Clears the loading flag. The return value is always false.
     */
    static boolean finishFormLoading(AddEditTicketActivity activity) {
        activity.isdataloading = false;
        return false;
    }

    /**
     * Clears the loading flag once template handling ends. The return value is always false.
     */
    static boolean finishTemplateLoading(AddEditTicketActivity activity) {
        activity.isdataloading = false;
        return false;
    }

    /**
     * Collects, checks and submits the form. data gathers a FieldState per field for validation
     * rules, and ticketDetails is the request body. Field errors found along the way stop
     * submission. Validation rules run only when no field error was found.
     */
    @Override
    public void sendAction() {
        HashMap<String, FieldState> data = new HashMap<>();
        HashMap<String, Object> ticketDetails = new HashMap<>();
        // The department is always sent and offered to rules, even when its spinner is not part of
        // the visible form.
        ticketDetails.put("departmentId", String.valueOf(departmentId));
        data.put("departmentId", new FieldState("departmentId", null, String.valueOf(departmentId)));
        JsonObject customFieldsVal = new JsonObject();
        boolean formFillError = false;
        // Only children tagged with a field name that has metadata and is VISIBLE are read.
        // Headers and fields hidden by layout rules are neither checked nor sent.
        for(int i = 0; i < valuesLayout.getChildCount(); i++) {
            View child = valuesLayout.getChildAt(i);
            String fieldName = (String) child.getTag(R.id.ticket_field_name);
            if (null == fieldName) continue;
            TicketField fieldData = fieldsByName.get(fieldName);
            if (fieldData == null || child.getVisibility() != View.VISIBLE) continue;

            boolean isCustomField = fieldData.isCustomField();
            boolean isMandatory = fieldData.isMandatory();
            boolean isReadOnly = fieldData.isReadOnly();
            String fieldType = fieldData.getType();
            String name = fieldData.getDisplayLabel();
            String sub;
            FieldState state = new FieldState(fieldType, child, null);

            // Email is always treated as required, whatever its metadata says.
            if("Email".equalsIgnoreCase(fieldName)) {
                isMandatory = true;
            }

            // The "-None-" placeholder counts as no value. The mandatory error is raised only when
            // the spinner has a selected item at all.
            if("Picklist".equalsIgnoreCase(fieldType)) {
                sub = "";
                DeskLabelTextSpinner spinner = child.findViewById(R.id.picklist_spinner);
                if (spinner.getSpinner().getSelectedItem() != null) {
                    sub = spinner.getSpinner().getSelectedItem().toString();
                    if("-None-".equals(sub)) sub = "";

                    if (isMandatory && TextUtils.isEmpty(sub)) {
                        child.findViewById(R.id.picklist_error).setVisibility(View.VISIBLE);
                        spinner.setErrorEnabled(true);
                        formFillError = true;
                    }
                }
                state.value = sub;
            } else if (child instanceof DeskLabelTextSpinner) {
                sub = "";
                DeskLabelTextSpinner spinner = (DeskLabelTextSpinner) child;
                if (spinner.getSpinner().getSelectedItem() != null) {
                    sub = spinner.getSpinner().getSelectedItem().toString();
                }
                state.value = sub;
            } else if("Boolean".equalsIgnoreCase(fieldType)) {
                CheckBox checkBox = child.findViewById(R.id.cbox);
                sub = checkBox.isChecked() + "";
                if(!checkBox.isChecked() && isMandatory) {
                    child.findViewById(R.id.cbox_error).setVisibility(View.VISIBLE);
                    formFillError = true;
                }
                state.value = sub;
            } else if (child instanceof TextInputLayout) {
                sub = "";
                TextInputLayout textInputLayout = (TextInputLayout) child;
                state.value = textInputLayout.getEditText().getText().toString();
                // DateTime text goes to the rules and the request in UTC ISO form. Every other
                // type keeps its raw text in state.value.
                if (fieldType.equals("DateTime")) {
                    sub = toIsoDateTime(textInputLayout.getEditText().getText().toString());
                    state.value = sub;
                } else {
                    sub = textInputLayout.getEditText().getText().toString();
                }
                // Only the description is HTML-escaped, and this happens before the emptiness
                // check, so an escaped value is what gets sent.
                if("description".equals(fieldName)) {
                    sub = escapeHtml(sub);
                }
                if(isMandatory && TextUtils.isEmpty(sub.trim())) {
                    String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_custom_filed_empty, textInputLayout.getHint());
                    textInputLayout.setError(errorVal);
                    formFillError = true;
                } else if (!TextUtils.isEmpty(sub) && "email".equalsIgnoreCase(fieldType)) {
                    if(!isValidEmail(sub)) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_invalid_email);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else if ("datetime".equalsIgnoreCase(fieldType) && !TextUtils.isEmpty(sub)) {
                    if (!RuleEvaluator.isValidDateTime(sub, true)) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else if (("currency".equalsIgnoreCase(fieldType) || "decimal".equalsIgnoreCase(fieldType)) && !TextUtils.isEmpty(sub)) {
                    // The allowed number of decimal places comes from the field metadata.
                    int scale = fieldData.getDecimalPlaces();
                    if (!RuleEvaluator.isValidDecimal(sub, scale)) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else if ("phone".equalsIgnoreCase(fieldType) && !TextUtils.isEmpty(sub)) {
                    if (!android.util.Patterns.PHONE.matcher(sub).matches()) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else if ("percent".equalsIgnoreCase(fieldType) && !TextUtils.isEmpty(sub)) {
                    // One or more digits, an optional fraction and an optional trailing percent
                    // sign: "12.5%" passes, while "12.%" and "-3" fail.
                    if (!sub.matches("^\\d+(\\.\\d+)?(%)?$")) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else if ("url".equalsIgnoreCase(fieldType) && !TextUtils.isEmpty(sub)) {
                    if (!android.util.Patterns.WEB_URL.matcher(sub).matches()) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else if ("number".equalsIgnoreCase(fieldType) && !TextUtils.isEmpty(sub)) {
                    // Only digits are allowed, so "-5" and "1,000" are both rejected.
                    if (!TextUtils.isDigitsOnly(sub)) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                } else {
                    // Text that no check rejects has its error cleared, and state.value takes the
                    // value as sent, escaped if it is the description.
                    state.value = sub;
                    textInputLayout.setErrorEnabled(false);
                }
            } else if (child instanceof LinearLayout) {
                LinearLayout vertLinearLayout = (LinearLayout) child;
                sub = "";
                // A date field is a LinearLayout whose child 0 is the TextInputLayout, as
                // buildForm creates it. Its text is converted to ISO before the checks.
                if ("Date".equalsIgnoreCase(fieldType)) {
                    TextInputLayout textInputLayout = (TextInputLayout) vertLinearLayout.getChildAt(0);
                    sub = toIsoDate(textInputLayout.getEditText().getText().toString());
                    state.value = sub;
                    if (isMandatory && TextUtils.isEmpty(sub.trim())) {
                        String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_custom_filed_empty, textInputLayout.getHint());
                        textInputLayout.setError(errorVal);
                        formFillError = true;
                    }
                    boolean isValidDate = RuleEvaluator.isValidDate(sub);
                    if (!TextUtils.isEmpty(sub)) {
                        if (!isValidDate) {
                            String errorVal = getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, name);
                            textInputLayout.setError(errorVal);
                            formFillError = true;
                        }
                    }
                } else if (vertLinearLayout.findViewById(R.id.picklist_spinner) != null && vertLinearLayout.findViewById(R.id.picklist_spinner) instanceof DeskLabelTextSpinner) {
                    DeskLabelTextSpinner spinner = vertLinearLayout.findViewById(R.id.picklist_spinner);
                    if (spinner.getSpinner().getSelectedItem() != null) {
                        sub = spinner.getSpinner().getSelectedItem().toString();
                    }
                    state.value = sub;
                } else if (vertLinearLayout.findViewById(R.id.description_area) != null && vertLinearLayout.findViewById(R.id.description_area) instanceof ZDRichTextEditor) {
                    sub = descriptionText;
                    if (isMandatory && TextUtils.isEmpty(sub.trim())) {
                        TextView errorView = (TextView) vertLinearLayout.findViewById(R.id.desc_error);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getLocalisedString(R.string.DeskPortal_Errormsg_custom_filed_empty, fieldData.getDisplayLabel()));
                        formFillError = true;
                        state.value = sub;
                    } else if (fieldData.getMaxLength() != 0 && sub.length() > fieldData.getMaxLength()) {
                        TextView errorView = (TextView) vertLinearLayout.findViewById(R.id.desc_error);
                        errorView.setVisibility(View.VISIBLE);
                        errorView.setText(getLocalisedString(R.string.DeskPortal_Errormsg_field_invalid, fieldData.getDisplayLabel()));
                        formFillError = true;
                        state.value = sub;
                    } else {
                        state.value = sub;
                    }
                } else {
                    // Multiselect layout: child 1 holds the selection text and child 2 is a
                    // divider that turns the error colour when a mandatory field is left empty.
                    ItemSelectionDialog multiSelect = (ItemSelectionDialog) vertLinearLayout.getChildAt(1);
                    sub = multiSelect.getText().toString();
                    state.value = sub;
                    if (isMandatory && (TextUtils.isEmpty(sub) || "-None-".equals(sub))) {
                        View divider = vertLinearLayout.getChildAt(2);
                        int errorColor = DeskCommonUtil.getThemeColor(this, R.attr.colorError, R.color.desk_widget_labelled_spinner_error);
                        divider.setBackgroundColor(errorColor);
                        TextView errorMsg = (TextView) vertLinearLayout.findViewById(R.id.multiselect_error);
                        errorMsg.setVisibility(View.VISIBLE);
                        formFillError = true;
                    }
                }
            } else {
                sub = "";
            }
            // Empty values are left out of the request. Custom fields go into the cf JSON object,
            // and department and product names are turned back into ids.
            if (!TextUtils.isEmpty(sub)) {
                if (isCustomField) {
                    customFieldsVal.addProperty(fieldName, sub);
                } else {
                    if (fieldName.equals("departmentId")) {
                        String departmentId = findDepartmentId(sub);
                        ticketDetails.put(fieldName, departmentId);
                    } else if (fieldName.equals("productId")) {
                        String productId = findProductId(sub);
                        ticketDetails.put(fieldName, productId);
                    } else {
                        ticketDetails.put(fieldName, sub);
                    }
                }
            }
            // Every read field gets a state, even an empty one, so rules can test for empty
            // values.
            data.put(fieldName, state);
        }

        // Fields hidden because pre-fill supplies them are not in the layout. Their values come
        // from the department's pre-fill list, with dates turned into ISO form and lists joined,
        // and go both into the request and into data for the rules.
        List<TicketField> preFillFields = preFilledFields;
        if(null != preFillFields && !preFillFields.isEmpty()) {
            HashMap<String, List<PreFillTicketField>> preFillFieldsByDepartment = ruleEvaluator.preFillFieldsByDepartment;
            if(preFillFieldsByDepartment.containsKey(departmentId)) {
                List<PreFillTicketField> initializeValues = preFillFieldsByDepartment.get(departmentId);
                for (TicketField preFillFieldData: preFilledFields) {
                    int preFillValIndex = findPreFillIndex(departmentId, preFillFieldData.getApiName());
                    if(preFillValIndex != -1) {
                        PreFillTicketField preFillValue = initializeValues.get(preFillValIndex);
                        Object fieldValue = preFillValue.getFieldValue();
                        boolean isDateField = "DateTime".equalsIgnoreCase(preFillFieldData.getType());
                        boolean isDate = "Date".equalsIgnoreCase(preFillFieldData.getType());
                        String strValue = formatPreFillValue(fieldValue, isDateField, isDate);
                        if (preFillFieldData.isCustomField()) {
                            customFieldsVal.addProperty(preFillFieldData.getApiName(), strValue);
                        } else {
                            ticketDetails.put(preFillFieldData.getApiName(), strValue);
                        }
                        data.put(preFillFieldData.getApiName(), new FieldState(preFillFieldData.getType(), null, strValue));
                    }
                }
            }
        }
        // The cf object is sent only when at least one custom value was added.
        if(customFieldsVal.size() != 0) {
            ticketDetails.put("cf", customFieldsVal);
        }
        // Attachment ids are added only when there is at least one uploaded attachment.
        ArrayList<String> attachmentIdsListToSend = DeskCommonUtil.getInstance().getAttachmentIdsListToSend(attachmentList);
        if (attachmentIdsListToSend.size() > 0) {
            ticketDetails.put("uploads", attachmentIdsListToSend);
        }
        if(!formFillError) {
            // needToShowToast can only be true when some rule failed, and in that case
            // isValidationRuleApplied is also true. So the toast below appears only when
            // submission is blocked.
            HashMap<String, Boolean> result = evaluateValidationRules(data, departmentId);
            boolean isValidationRuleApplied = result.get("isValidationRuleApplied") != null ? result.get("isValidationRuleApplied") : false;
            boolean needToShowToast = result.get("needToShowValidationToast") != null ? result.get("needToShowValidationToast") : false;
            if (!isValidationRuleApplied) {
                isdataloading = true;
                supportInvalidateOptionsMenu();
                progressBar.setVisibility(View.VISIBLE);

                // The request carries the contact under contactName, so a contactId value is moved
                // to that key.
                if (null != ticketDetails.get("contactId")) {
                    ticketDetails.put("contactName", ticketDetails.get("contactId"));
                    ticketDetails.remove("contactId");
                }

                AddEditTicketViewModel model = viewModel;
                boolean userSignedIn = prefUtil.isUserSignedIn();
                TicketRepository repository = model.repository;
                DeskModelWrapper wrapper = new DeskModelWrapper<>();
                MutableLiveData ticketLiveData = new MutableLiveData<>();
                // Signed-in users use the ticket endpoint and guests use the guest endpoint. Both
                // callbacks post into the same LiveData.
                if (userSignedIn) {
                    ZDPortalTicketsAPI.createTicket(new TicketCreatedCallback(repository, wrapper, ticketLiveData), ticketDetails, null);
                } else {
                    ZDPortalTicketsAPI.createGuestTicket(new GuestTicketCreatedCallback(repository, wrapper, ticketLiveData), ticketDetails, null);
                }
                // An error is shown through handleError and a result through a toast.
                // RuleEvaluator is told either way, and the activity finishes each time a response
                // arrives.
                ticketLiveData.observe(AddEditTicketActivity.this, new Observer() {
                    @Override
                    public void onChanged(Object response) {
                        DeskModelWrapper ticketWrapper = (DeskModelWrapper) response;
                        serverErrorMsgRes = R.string.DeskPortal_Toastmsg_add_ticket_failure;
                        if (ticketWrapper.getException() != null) {
                            handleError(ticketWrapper.getException(), true);
                            ruleEvaluator.notifyTicketCreated(null, ticketWrapper.getException());
                        } else if(ticketWrapper.getData() != null){
                            Toast.makeText(AddEditTicketActivity.this, getLocalisedString(R.string.DeskPortal_Submitticket_success_msg), Toast.LENGTH_SHORT).show();
                            ruleEvaluator.notifyTicketCreated((Ticket) ticketWrapper.getData(), null);
                        }
                        finish();
                    }
                });
            }
            if (needToShowToast) {
                Toast.makeText(this, R.string.DeskPortal_Toastmsg_addTicket_validation_failure, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Flattens nested JSON objects into a single list of pre-fill fields: a nested object's fields
     * take the place of its key, and an array's entries become a list value. email and contactId
     * keys are never pre-filled.
     */
    private ArrayList<PreFillTicketField> collectPreFillFields(JsonObject landingPageData, ArrayList<PreFillTicketField> fields) {
        // Each key is first tried as an object. getAsJsonObject throws for anything else, so the
        // try works as a type test: objects are walked recursively and their own key is dropped.
        for (String objKey : landingPageData.keySet()) {
            Object data = null;
            JsonElement objData = landingPageData.get(objKey);
            try {
                data = objData.getAsJsonObject();
                collectPreFillFields((JsonObject) data, fields);
                continue;
            } catch (Exception e) {}
            try {
                // Arrays become a List through Gson and primitives a String. JsonNull's
                // getAsString throws, so null entries leave data null and are skipped.
                data = objData.isJsonArray() ? new Gson().fromJson(objData, List.class) : objData.getAsString();
            } catch (Exception e) {}
            if (null != data) {
                if (!"email".equalsIgnoreCase(objKey) && !"contactId".equalsIgnoreCase(objKey)) {
                    fields.add(new PreFillTicketField(objKey, data, true));
                }
            }
        }
        return fields;
    }

    /**
     * Static bridge that lets callers reach the private collectPreFillFields.
     */
    static ArrayList collectTemplatePreFillFields(AddEditTicketActivity activity, JsonObject landingPageData, ArrayList fields) {
        return activity.collectPreFillFields(landingPageData, fields);
    }

    /**
     * Returns the position of the field in the department's pre-fill list, or −1 when the
     * department has no list or the field is not in it.
     */
    private int findPreFillIndex(String departmentId, String fieldName) {
        HashMap<String, List<PreFillTicketField>> preFillFieldsByDepartment = ruleEvaluator.preFillFieldsByDepartment;
        if(preFillFieldsByDepartment.containsKey(departmentId)) {
            List<PreFillTicketField> preFillValues = preFillFieldsByDepartment.get(departmentId);
            return indexOfPreFillField(preFillValues, fieldName);
        }
        return -1;
    }

    /**
     * Returns the position of the first match, counting every entry, so the result can be passed
     * straight to get on the same list. Returns −1 when nothing matches, including for a null
     * field name.
     */
    private static int indexOfPreFillField(List<PreFillTicketField> preFillValues, String fieldName) {
        int index = 0;
        for (PreFillTicketField preFillValue : preFillValues) {
            // a contactId field is pre-filled through its contactName value
            if (preFillValue.getFieldApiName().equals(fieldName)
                    || "contactId".equalsIgnoreCase(fieldName) && "contactName".equals(preFillValue.getFieldApiName())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Lists are joined with no separator, so ["a", "b"] becomes "ab". Other values use toString. A
     * DateTime field is converted with toIsoDateTime, which expects the display form, and a Date
     * field with toIsoDate.
     */
    private String formatPreFillValue(Object value, boolean isDateTime, boolean isDate) {
        StringBuilder builder = new StringBuilder("");
        if (value instanceof List) {
            List values = (List) value;
            for (int i = 0; i < values.size(); i++) {
                builder.append(values.get(i));
            }
        } else {
            String text = value.toString();
            if (isDateTime) {
                text = toIsoDateTime(text);
            } else if (isDate) {
                text = toIsoDate(text);
            }
            builder.append(text);
        }
        return builder.toString();
    }

    /**
     * Returns as soon as a condition value yields 1. It returns 0 when the field has no state or
     * its view is not VISIBLE. States without a view, such as profile email or hidden pre-filled
     * fields, are always tested. Both sides are trimmed and lowercased before comparing.
     */
    private int validateFieldValue(ArrayList<String> values, String fieldName, String condition, HashMap<String, FieldState> fieldStates) {
        FieldState fieldState = fieldStates.get(fieldName);
        int result = 0;
        if (fieldState != null && (fieldState.view == null || ((View) fieldState.view).getVisibility() == View.VISIBLE)) {
            String fieldValue;
            if (fieldState.value != null) {
                fieldValue = fieldState.value.trim().toLowerCase();
            } else {
                fieldValue = "";
            }
            String dateFormat;
            String compareType;
            // The field type picks the comparison: Phone, Number, Decimal, Percent and Currency
            // compare as numbers; Date and DateTime compare as dates; everything else compares as
            // text.
            if (!"Phone".equalsIgnoreCase(fieldState.type) && !"Number".equalsIgnoreCase(fieldState.type) && !"Decimal".equalsIgnoreCase(fieldState.type)
                    && !"Percent".equalsIgnoreCase(fieldState.type) && !"Currency".equalsIgnoreCase(fieldState.type)) {
                if ("Date".equalsIgnoreCase(fieldState.type)) {
                    dateFormat = "yyyy-MM-dd";
                    compareType = "dateTime";
                } else if (!"DateTime".equalsIgnoreCase(fieldState.type)) {
                    // A Picklist still on "-None-" is compared as empty text.
                    fieldValue = "Picklist".equalsIgnoreCase(fieldState.type) && "-None-".equals(fieldState.value) ? "" : fieldValue;
                    dateFormat = "";
                    compareType = "";
                } else {
                    // The lowercase 't' and 'z' literals are needed because both values were
                    // lowercased, which turns the ISO 'T' and 'Z' into 't' and 'z'.
                    dateFormat = "yyyy-MM-dd't'HH:mm:ss.SSS'z'";
                    compareType = "dateTime";
                }
            } else {
                dateFormat = "";
                compareType = "number";
            }
            for (int i = 0; i < values.size(); i++) {
                String value = values.get(i);
                String expected;
                if (value != null) {
                    expected = value.trim().toLowerCase();
                } else {
                    expected = "";
                }
                if (!compareType.equals("number")) {
                    if (!compareType.equals("dateTime")) {
                        result = RuleEvaluator.compareText(condition, fieldValue, expected);
                    } else {
                        // The second configured value, or an empty string when there is only one,
                        // is passed to compareDate as the range end.
                        String rangeEnd = (values.size() > 1 ? values.get(1) : "").trim().toLowerCase();
                        result = ruleEvaluator.compareDate(condition, fieldValue, expected, rangeEnd, dateFormat);
                    }
                } else {
                    result = RuleEvaluator.compareNumber(condition, fieldValue, expected);
                }
                if (result == 1) {
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Runs the department's validation rules against the submitted states. It returns two flags:
     * whether any rule failed, and whether a toast is needed because a failure could not be shown
     * inline.
     */
    private HashMap<String, Boolean> evaluateValidationRules(HashMap<String, FieldState> data, String departmentId) {
        HashMap<String, Boolean> resultData = new HashMap<>();
        ArrayList<ValidationRule> validationRules = this.validationRules.get(departmentId);
        HashMap<String, FieldState> fieldData = new HashMap<>();
        fieldData.putAll(data);
        // For signed-in users, profile email and name are added as states so rules can refer to
        // them, even though no view exists for them.
        if(prefUtil.isUserSignedIn()) {
            fieldData.put("email", new FieldState("Email", null, prefUtil.getCurrentUserEmailID()));
            fieldData.put("contactId", new FieldState("LookUp", null, prefUtil.getCurrentUserName()));
        }
        // -1 until a rule fails, then 1 if that failure shows no field error; turns 0 for good once a failure does
        int toastState = -1;
        boolean isValidationRuleApplied = false;
        if (validationRules != null) {
            // Each field condition yields a list of per-condition results, which evaluateCondition
            // combines using the condition's pattern. The rule's own field is the one that
            // receives the error.
            for (ValidationRule validationRule : validationRules) {
                ArrayList<ValidationRuleFieldCondition> ruleFieldConditions = validationRule.getFieldConditions();
                if (ruleFieldConditions != null) {
                    for (ValidationRuleFieldCondition ruleFieldCondition : ruleFieldConditions) {
                        ArrayList<ValidationRuleCondition> ruleConditions = ruleFieldCondition.getConditions();
                        ArrayList<Integer> evaluationResult = new ArrayList<>();
                        if (ruleConditions != null) {
                            evaluationResult = evaluateValidationConditions(ruleConditions, fieldData);
                        }
                        if (fieldData.get(validationRule.getFieldName()) != null) {
                            FieldState fieldState = fieldData.get(validationRule.getFieldName());
                            String pattern = ruleFieldCondition.getPattern();
                            ValidationRuleAction actions = ruleFieldCondition.getActions();
                            HashMap<String, Boolean> conditionResult = new HashMap<>();
                            if (actions != null && fieldState != null) {
                                boolean ruleApplies = RuleEvaluator.evaluateCondition(pattern, evaluationResult);
                                // Any earlier error on the target field is cleared before
                                // checking, so a field the user has fixed loses its old message.
                                showFieldError(fieldState, false, "");
                                conditionResult.put("validationFailed", ruleApplies);
                                if(ruleApplies) conditionResult.put("errorEnabled" , showFieldError(fieldState, true, actions.getAlert()));
                            } else {
                                conditionResult.put("validationFailed", false);
                            }
                            boolean validationFailed = conditionResult.get("validationFailed") != null && conditionResult.get("validationFailed");
                            boolean errorEnabled = conditionResult.get("errorEnabled") != null && conditionResult.get("errorEnabled");
                            if(!isValidationRuleApplied) isValidationRuleApplied = validationFailed;
                            // Example: a first failure on a field with no view returns false from
                            // showFieldError and sets toastState to 1. A later failure shown
                            // inline sets it to 0, so no toast appears.
                            if(toastState != 0 && validationFailed) toastState = errorEnabled ? 0 : 1;
                            // After an inline error, the rule's remaining field conditions are
                            // skipped so they do not overwrite it. Later rules still run.
                            if(errorEnabled) break;
                        }
                    }
                }
            }
        }
        resultData.put("isValidationRuleApplied", isValidationRuleApplied);
        resultData.put("needToShowValidationToast", toastState == 1);
        return resultData;
    }

    /**
     * Shows or clears an inline error on the field's view. It returns true only when a matching
     * error slot was found. States without a view, the description and multiselect fields get
     * false, which makes evaluateValidationRules fall back to a toast.
     */
    private static boolean showFieldError(FieldState fieldState, boolean showError, String alertMessage) {
        View view = (View) fieldState.view;
        if (view == null) return false;
        if ("Picklist".equalsIgnoreCase(fieldState.type)) {
            DeskLabelTextSpinner spinner = ((DeskLabelTextSpinner) view.findViewById(R.id.picklist_spinner));
            view.findViewById(R.id.picklist_error).setVisibility(showError? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.picklist_error)).setText(alertMessage);
            spinner.setErrorEnabled(showError);
            return true;
        } else if (view.findViewById(R.id.picklist_spinner) != null && view.findViewById(R.id.picklist_spinner) instanceof DeskLabelTextSpinner) {
            DeskLabelTextSpinner spinner = ((DeskLabelTextSpinner) view.findViewById(R.id.picklist_spinner));
            view.findViewById(R.id.picklist_error).setVisibility(showError? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.picklist_error)).setText(alertMessage);
            spinner.setErrorEnabled(showError);
            return true;
        } else if("Boolean".equalsIgnoreCase(fieldState.type)) {
            view.findViewById(R.id.cbox_error).setVisibility(showError? View.VISIBLE : View.GONE);
            ((TextView) view.findViewById(R.id.cbox_error)).setText(alertMessage);
            return true;
        } else if ("Date".equalsIgnoreCase(fieldState.type) && view instanceof LinearLayout) {
            LinearLayout vertLinearLayout = (LinearLayout) view;
            View view1 = vertLinearLayout.getChildAt(0);
            if (view1 instanceof TextInputLayout) {
                TextInputLayout textInputLayout = (TextInputLayout) view1;
                textInputLayout.setErrorEnabled(showError);
                textInputLayout.setError(alertMessage);
                return true;
            }
        } else if (fieldState.view != null && fieldState.view instanceof TextInputLayout) {
            ((TextInputLayout) fieldState.view).setErrorEnabled(showError);
            ((TextInputLayout) fieldState.view).setError(alertMessage);
            return true;
        }
        return false;
    }

    /**
     * Returns one result per condition, in the same order as the conditions, as the pattern
     * evaluation expects.
     */
    private ArrayList<Integer> evaluateValidationConditions(ArrayList<ValidationRuleCondition> conditions, HashMap<String, FieldState> fieldData) {
        ArrayList<Integer> result = new ArrayList<>();
        for (ValidationRuleCondition condition : conditions) {
            int res = validateFieldValue(condition.getValue(), condition.getFieldName(), condition.getCondition(), fieldData);
            result.add(res);
        }
        return result;
    }

    /**
     * Re-applies the department's layout rules to the current form. All conditions are evaluated
     * first, before any visibility changes. Then rules whose condition is false undo their
     * effects, and after that rules whose condition is true apply theirs, so a true rule wins over
     * a false one on the same field.
     */
    final void applyLayoutRules() {
        ArrayList<LayoutRule> layoutRules = this.layoutRules.get(departmentId);
        if(layoutRules == null) return;
        // Snapshot of the fields visible before this run, used to spot fields this run hides and
        // to avoid re-filling fields already shown.
        visibleFieldValues.clear();
        // Focus is saved because hiding views can move it. It is given back at the end only if
        // that view is still visible.
        View currentView = getCurrentFocus();
        HashMap<String, Object> formData = getVisibleFieldValues();
        visibleFieldValues.putAll(formData);
        HashMap<Integer, ArrayList<Integer>> layoutData = new HashMap<>();
        // index runs flat across every field condition of every rule. The three loops walk the
        // rules in the same order, so the same index means the same condition in each pass.
        int index = 0;
        for (LayoutRule layoutRule : layoutRules) {
            ArrayList<LayoutRuleFieldCondition> ruleFieldConditions = layoutRule.getFieldConditions();
            if (ruleFieldConditions != null) {
                for (LayoutRuleFieldCondition ruleFieldCondition : ruleFieldConditions) {
                    ArrayList<LayoutRuleCondition> ruleConditions = ruleFieldCondition.getConditions();
                    ArrayList<Integer> result = new ArrayList<>();
                    if (ruleConditions != null) {
                        result = evaluateLayoutConditions(ruleConditions, fieldStates);
                    }
                    layoutData.put(index, result);
                    index++;
                }
            }
        }
        index = 0;
        for (LayoutRule layoutRule : layoutRules) {
            ArrayList<LayoutRuleFieldCondition> ruleFieldConditions = layoutRule.getFieldConditions();
            if (ruleFieldConditions != null) {
                for (LayoutRuleFieldCondition ruleFieldCondition : ruleFieldConditions) {
                    applyShowHideRule(ruleFieldCondition.getPattern(), layoutData.get(index), ruleFieldCondition.getActions(), true);
                    index++;
                }
            }
        }
        index = 0;
        for (LayoutRule layoutRule : layoutRules) {
            ArrayList<LayoutRuleFieldCondition> ruleFieldConditions = layoutRule.getFieldConditions();
            if (ruleFieldConditions != null) {
                for (LayoutRuleFieldCondition ruleFieldCondition : ruleFieldConditions) {
                    applyShowHideRule(ruleFieldCondition.getPattern(), layoutData.get(index), ruleFieldCondition.getActions(), false);
                    index++;
                }
            }
        }
        // A field visible before but not now no longer counts in conditions, because
        // validateFieldValue ignores hidden views. The whole pass is therefore repeated with the
        // new visibility.
        boolean valueUpdated = false;
        HashMap<String, Object> formData2 = getVisibleFieldValues();
        for (String key : visibleFieldValues.keySet()) {
            if (!formData2.containsKey(key)) {
                valueUpdated = true;
                break;
            }
        }
        if(valueUpdated) applyLayoutRules();
        updateSectionVisibility();
        if(null != currentView && currentView.getVisibility() == View.VISIBLE) currentView.requestFocus();
    }

    /**
     * Same as evaluateValidationConditions, but tested against the live fieldStates rather than a
     * submission snapshot.
     */
    private ArrayList<Integer> evaluateLayoutConditions(ArrayList<LayoutRuleCondition> conditions, HashMap<String, FieldState> fieldStates) {
        ArrayList<Integer> result = new ArrayList<>();
        for(LayoutRuleCondition condition : conditions) {
            int res = validateFieldValue(condition.getValue(), condition.getFieldName(), condition.getCondition(), fieldStates);
            result.add(res);
        }
        return result;
    }

    /**
     * Applies one field condition's actions. With flag true it acts only when the condition is
     * false, hiding listed fields and sections and lifting mandatory marks. With flag false it
     * acts only when the condition is true, showing them and marking fields mandatory. Missing
     * action lists are treated as empty, so indexOf returns −1 for every child.
     */
    private void applyShowHideRule(String pattern, ArrayList<Integer> evaluationResult, LayoutRuleAction action, boolean flag) {
        if(action == null) return;
        ArrayList<String> showFields = action.getShowFields();
        ArrayList<String> showSections = action.getShowSections();
        ArrayList<String> setMandatoryFields = action.getSetMandatoryFields();

        if(showFields == null) showFields = new ArrayList<>();
        if(showSections == null) showSections = new ArrayList<>();
        if(setMandatoryFields == null) setMandatoryFields = new ArrayList<>();

        boolean isConditionTrue = RuleEvaluator.evaluateCondition(pattern, evaluationResult);
        if(flag && isConditionTrue) return;
        if(!flag && !isConditionTrue) return;

        // Last header passed while walking the children. Because headers come before their fields,
        // this is the current field's section.
        View lastHeaderView = null;
        for(int i = 0; i < valuesLayout.getChildCount(); i++) {
            View child = valuesLayout.getChildAt(i);
            Object fieldNameTag = child.getTag(R.id.ticket_field_name);
            Object sectionNameTag = child.getTag(R.id.ticket_field_section_name);
            boolean isSection = child.getTag(R.id.ticket_field_is_section_view) != null && (boolean) child.getTag(R.id.ticket_field_is_section_view);
            TicketField fieldData = fieldsByName.get(fieldNameTag);
            int showFieldPos = showFields.indexOf(fieldNameTag);
            int sectionPos = showSections.indexOf(sectionNameTag);
            int mandatoryFieldPos = setMandatoryFields.indexOf(fieldNameTag);
            boolean isFieldHidden = child.getTag(R.id.ticket_field_is_field_hidden) != null && (boolean) child.getTag(R.id.ticket_field_is_field_hidden);
            // Stores the flag as a Boolean so later reads never see a missing tag.
            child.setTag(R.id.ticket_field_is_field_hidden, isFieldHidden);

            if(showFieldPos != -1) {
                child.setTag(R.id.ticket_field_is_field_hidden, !isConditionTrue);
            }
            if(sectionPos != -1) {
                child.setTag(R.id.ticket_field_is_section_hidden, !isConditionTrue);
            }
            // A field is shown only when the condition holds and its section is not hidden by a
            // rule. A field already hidden by a field rule is changed only when it is listed in
            // showFields, so a section rule alone does not bring it back.
            if(showFieldPos != -1 || sectionPos != -1) {
                if(isSection == false) {
                    if(isFieldHidden) {
                        if (showFieldPos != -1) {
                            boolean needToShowChild = isConditionTrue && (lastHeaderView == null ||  (lastHeaderView.getTag(R.id.ticket_field_is_section_hidden) == null || !((boolean) lastHeaderView.getTag(R.id.ticket_field_is_section_hidden))));
                            child.setVisibility(needToShowChild? View.VISIBLE : View.GONE);
                            // Fields that become visible in this run get their pre-fill or default
                            // value. Fields in the snapshot keep whatever the user entered.
                            if(isConditionTrue && (lastHeaderView == null || lastHeaderView.getVisibility() == View.VISIBLE) && !visibleFieldValues.containsKey(fieldNameTag)) {
                                applyPreFillToField(child, fieldData);
                            }
                        }
                    } else {
                        boolean needToShowChild = isConditionTrue && (lastHeaderView == null ||  (lastHeaderView.getTag(R.id.ticket_field_is_section_hidden) == null || !((boolean) lastHeaderView.getTag(R.id.ticket_field_is_section_hidden))));

                        child.setVisibility(needToShowChild? View.VISIBLE : View.GONE);
                        if(isConditionTrue && (lastHeaderView == null || lastHeaderView.getVisibility() == View.VISIBLE) && !visibleFieldValues.containsKey(fieldNameTag)) {
                            applyPreFillToField(child, fieldData);
                        }
                    }
                } else {
                    child.setVisibility(isConditionTrue? View.VISIBLE : View.GONE);
                }
            }
            // Views with no mandatory tag count as not mandatory by metadata. Fields that are
            // mandatory by metadata are never changed by rules.
            boolean isMandatoryField = child.getTag(R.id.ticket_field_is_mandatory) != null && (boolean) child.getTag(R.id.ticket_field_is_mandatory);
            if(mandatoryFieldPos != -1 && fieldData != null && !isMandatoryField) {
                if(child.findViewById(R.id.picklist_spinner) != null) {
                    DeskLabelTextSpinner des = child.findViewById(R.id.picklist_spinner);
                    des.setLabelColor(isConditionTrue ? mandatoryColor : labelColor);
                } else if (child instanceof LinearLayout) {
                    LinearLayout vertLinearLayout = (LinearLayout) child;
                    View view1 = vertLinearLayout.getChildAt(0);
                    View view2 = vertLinearLayout.getChildAt(1);
                    if(view1 instanceof TextInputLayout) {
                        setLabelHintColor((TextInputLayout) view1, isConditionTrue);
                    } else if( view2 instanceof ItemSelectionDialog) {
                        if(view1 instanceof TextView) {
                            ((TextView) view1).setTextColor(isConditionTrue ? mandatoryColor : labelColor);
                        }
                    } else if (view1 instanceof AppCompatCheckBox) {
                        ((AppCompatCheckBox) view1).setTextColor(isConditionTrue ? mandatoryColor : labelColor);
                    } else if(child instanceof TextInputLayout) {
                        setLabelHintColor((TextInputLayout) child, isConditionTrue);
                    }
                }
                // The rule result is written into the shared metadata, so a false condition also
                // removes a mandatory flag that a rule set earlier.
                fieldData.setMandatory(isConditionTrue);
                fieldsByName.put((String) fieldNameTag, fieldData);
            }
            if(isSection) {
                lastHeaderView = child;
            }
        }
    }

    /**
     * Gives a newly shown field its value: the department's pre-fill value if it has the right
     * type, otherwise the field default. It also enables the field unless it is read-only or its
     * pre-fill entry is not editable.
     */
    private void applyPreFillToField(View child, TicketField fieldData) {
        if (fieldData == null) return;
        // Resolve the pre-fill value of this field for the current department
        PreFillTicketField prefillValue = null;
        List<PreFillTicketField> prefillValues = ruleEvaluator.preFillFieldsByDepartment.get(departmentId);
        if (prefillValues != null && !prefillValues.isEmpty()) {
            int prefillIndex = indexOfPreFillField(prefillValues, fieldData.getApiName());
            if (prefillIndex != -1) prefillValue = prefillValues.get(prefillIndex);
        }

        if (child.findViewById(R.id.picklist_spinner) != null) {
            DeskLabelTextSpinner spinner = ((DeskLabelTextSpinner) child.findViewById(R.id.picklist_spinner));
            int currentSelection = spinner.getSelection();
            ArrayList<String> options = fieldData.getAllowedValues();
            // Determine which value to apply: prefer pre-fill value if present, otherwise default
            String valueToSelect;
            if (prefillValue != null && prefillValue.getFieldValue() instanceof String) {
                valueToSelect = (String) prefillValue.getFieldValue();
            } else {
                valueToSelect = fieldData.getDefaultValue();
            }
            // The position in getAllowedValues is used as the spinner position. A value not in the
            // list, or no value, selects position 0.
            int selected = 0;
            if (!TextUtils.isEmpty(valueToSelect) && options != null && options.indexOf(valueToSelect) != -1) {
                selected = options.indexOf(valueToSelect);
            }
            // Selection is changed only when it differs, so the spinner's listener, and the layout
            // rules it runs, are not set off for nothing.
            if(currentSelection != selected) {
                spinner.setSelection(selected);
            }
            // enable unless fieldData readonly or prefill marks non-editable
            boolean enabled = !fieldData.isReadOnly() && !(prefillValue != null && !prefillValue.isEditable());
            spinner.getSpinner().setEnabled(enabled);
        } else if (child instanceof LinearLayout) {
            LinearLayout vertLinearLayout = (LinearLayout) child;
            View view1 = vertLinearLayout.getChildAt(0);
            View view2 = vertLinearLayout.getChildAt(1);
            // If text field
            if (view1 instanceof TextInputLayout) {
                String toSet = "";
                if (prefillValue != null && prefillValue.getFieldValue() instanceof String) {
                    toSet = (String) prefillValue.getFieldValue();
                } else if (!TextUtils.isEmpty(fieldData.getDefaultValue())) {
                    toSet = fieldData.getDefaultValue();
                }
                TextInputLayout textInputLayout = (TextInputLayout) view1;
                if (!toSet.equals(textInputLayout.getEditText().getText().toString())) {
                    textInputLayout.getEditText().setText(toSet);
                }
                boolean enabled = !fieldData.isReadOnly() && !(prefillValue != null && !prefillValue.isEditable());
                view1.setEnabled(enabled);
                // handle date radio groups
                if (view2 != null && (view2.findViewById(R.id.radioGroup1) != null)) {
                    for (int i = 0; i < ((RadioGroup) view2.findViewById(R.id.radioGroup1)).getChildCount(); i++) {
                        ((RadioGroup) view2.findViewById(R.id.radioGroup1)).getChildAt(i).setEnabled(enabled);
                    }
                    for (int i = 0; i < ((RadioGroup) view2.findViewById(R.id.radioGroup2)).getChildCount(); i++) {
                        ((RadioGroup) view2.findViewById(R.id.radioGroup2)).getChildAt(i).setEnabled(enabled);
                    }
                }
            } else if (view2 instanceof ItemSelectionDialog) {
                List<Object> selectedValues = new ArrayList<>();
                if (prefillValue != null && prefillValue.getFieldValue() instanceof List) {
                    selectedValues.addAll((List) prefillValue.getFieldValue());
                } else if (!TextUtils.isEmpty(fieldData.getDefaultValue())) {
                    selectedValues.add(fieldData.getDefaultValue());
                }
                ArrayList<String> options = fieldData.getAllowedValues();
                // One flag per allowed value, true when the value appears in the pre-fill list or
                // equals the default.
                boolean[] selectedPositions = new boolean[options.size()];
                for (int i = 0; i < options.size(); i++) {
                    String option = options.get(i);
                    boolean flag = selectedValues.contains(option);
                    selectedPositions[i] = flag;
                }
                ItemSelectionDialog multiSelect = ((ItemSelectionDialog) view2);
                multiSelect.setSelected(selectedPositions);
                boolean enabled = !fieldData.isReadOnly() && !(prefillValue != null && !prefillValue.isEditable());
                multiSelect.setEnabled(enabled);
            } else if (view1 instanceof AppCompatCheckBox) {
                boolean checked;
                if (prefillValue != null && prefillValue.getFieldValue() instanceof Boolean) {
                    checked = (boolean) prefillValue.getFieldValue();
                } else {
                    // Without a Boolean pre-fill value, the checkbox is checked only when the
                    // default is "true", ignoring case.
                    checked = "true".equalsIgnoreCase(fieldData.getDefaultValue());
                }
                AppCompatCheckBox checkBox = ((AppCompatCheckBox) view1);
                if(checkBox.isChecked() != checked) {
                    checkBox.setChecked(checked);
                }
                boolean enabled = !fieldData.isReadOnly() && !(prefillValue != null && !prefillValue.isEditable());
                view1.setEnabled(enabled);
            } else if (view1 instanceof ZDRichTextEditor) {
                String toSet = "";
                if (prefillValue != null && prefillValue.getFieldValue() instanceof String) {
                    toSet = (String) prefillValue.getFieldValue();
                } else if (!TextUtils.isEmpty(fieldData.getDefaultValue())) {
                    toSet = fieldData.getDefaultValue();
                }
                // The editor content is reloaded only when it differs from descriptionText.
                if (!toSet.equals(descriptionText)) {
                    ((ZDRichTextEditor) view1).setThreadContent(toSet, true);
                }
                boolean enabled = !fieldData.isReadOnly() && !(prefillValue != null && !prefillValue.isEditable());
                ((ZDRichTextEditor) view1).setEditable(enabled);
            } else if (child instanceof TextInputLayout) {
                String toSet = "";
                if (prefillValue != null && prefillValue.getFieldValue() instanceof String) {
                    toSet = (String) prefillValue.getFieldValue();
                } else if (!TextUtils.isEmpty(fieldData.getDefaultValue())) {
                    toSet = fieldData.getDefaultValue();
                }
                TextInputLayout textInputLayout = (TextInputLayout) child;
                if (!toSet.equals(textInputLayout.getEditText().getText().toString())) {
                    textInputLayout.getEditText().setText(toSet);
                }
                boolean enabled = !fieldData.isReadOnly() && !(prefillValue != null && !prefillValue.isEditable());
                child.setEnabled(enabled);
            }
        }
    }

    /**
     * Writes a value, or the default when the value is null, into a field view, and sets whether
     * it can be edited. formatValue says that date text arrives in ISO form and must be turned
     * into display form first.
     */
    private void setFieldValue(View view, Object value, boolean editable, String fieldType, String defaultValue, View nextView, String fieldName, boolean formatValue) {
        String productName = "";
        if (view instanceof TextInputLayout) {
            TextInputLayout textInputLayout = (TextInputLayout) view;
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                editText.setText(value != null ? String.valueOf(value) : defaultValue != null ? defaultValue : "");
            }
            textInputLayout.setEnabled(editable);
            // Date-type text is set a second time, in display form when formatValue is true.
            if (("datetime".equalsIgnoreCase(fieldType) || "date".equalsIgnoreCase(fieldType)) && editText != null) {
                String dateText;
                if (value != null) {
                    dateText = String.valueOf(value);
                } else if (TextUtils.isEmpty(defaultValue)) {
                    dateText = "";
                } else {
                    dateText = defaultValue;
                }
                editText.setText(formatValue ? toDisplayDateTime(dateText) : dateText);
            }
            return;
        }
        if (view instanceof LinearLayout) {
            LinearLayout vertLinearLayout = (LinearLayout) view;
            View view1 = vertLinearLayout.getChildAt(0);
            View view2 = vertLinearLayout.getChildAt(1);
            if (view1 instanceof DeskLabelTextSpinner) {
                // A product is pre-filled by its id, but the spinner lists names. An all-digit id
                // with a matching product gives that product's name. Any other value leaves the
                // blank name, which selects the blank first option. For other spinners productName
                // is null, so the value itself, or the default, is looked up.
                if ("productId".equals(fieldName)) {
                    // a product is pre-filled by its id, but the spinner lists product names
                    if (value != null && TextUtils.isDigitsOnly(value.toString())) {
                        String productId = value.toString();
                        int productIndex = -1;
                        if (products != null) {
                            for (int i = 0; i < products.size(); i++) {
                                if (productId != null && productId.equals(products.get(i).getId())) {
                                    productIndex = i;
                                    break;
                                }
                            }
                        }
                        if (productIndex != -1) {
                            productName = products.get(productIndex).getProductName();
                        }
                    }
                } else {
                    productName = null;
                }
                DeskLabelTextSpinner spinner = (DeskLabelTextSpinner) view1;
                if (productName != null) {
                    value = productName;
                } else if (value == null) {
                    value = defaultValue;
                }
                if (spinner != null && spinner.getSpinner() != null && spinner.getSpinner().getAdapter() != null) {
                    SpinnerAdapter adapter = spinner.getSpinner().getAdapter();
                    int count = adapter.getCount();
                    // The first adapter item equal to the value is selected. When nothing matches,
                    // the current selection stays.
                    for (int i = 0; i < count; i++) {
                        if (adapter.getItem(i).equals(value)) {
                            spinner.setSelection(i);
                            break;
                        }
                    }
                }
                spinner.getSpinner().setEnabled(editable);
                return;
            }
            if (view1 instanceof AppCompatCheckBox) {
                AppCompatCheckBox checkBox = (AppCompatCheckBox) view1;
                if (value == null) {
                    // Boolean.valueOf treats a null or non-"true" default as false.
                    checkBox.setChecked(Boolean.valueOf(defaultValue));
                } else if (value instanceof Boolean) {
                    checkBox.setChecked((Boolean) value);
                } else if (value instanceof String) {
                    checkBox.setChecked("true".equalsIgnoreCase((String) value));
                }
                checkBox.setEnabled(editable);
                return;
            }
            if (view1 instanceof TextInputLayout) {
                if ("date".equalsIgnoreCase(fieldType)) {
                    TextInputLayout textInputLayout = (TextInputLayout) view1;
                    if (value != null || !TextUtils.isEmpty(defaultValue)) {
                        EditText editText = textInputLayout.getEditText();
                        String dateText = String.valueOf(value != null ? value : defaultValue);
                        editText.setText(formatValue ? toDisplayDate(dateText) : dateText);
                    } else {
                        textInputLayout.getEditText().setText("");
                    }
                    // For a read-only date, the eight shortcut buttons are disabled too, so no
                    // shortcut can change the date.
                    if (!editable) {
                        try {
                            if (view2 instanceof RelativeLayout) {
                                RelativeLayout nearestDates = (RelativeLayout) view2;
                                for (int i = 0; i < nearestDates.getChildCount(); i++) {
                                    if (nearestDates.getChildAt(i) instanceof RadioGroup) {
                                        RadioGroup radioGroup = (RadioGroup) nearestDates.getChildAt(i);
                                        for (int j = 0; j < radioGroup.getChildCount(); j++) {
                                            radioGroup.getChildAt(j).setEnabled(false);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {}
                        return;
                    }
                }
            } else {
                if (view1 instanceof ZDRichTextEditor) {
                    ZDRichTextEditor editor = (ZDRichTextEditor) view1;
                    editor.setEditable(editable);
                    editor.setThreadContent((String) (value != null ? value : defaultValue), true);
                    return;
                }
                // A null value selects the default on its own. A String is split on ';', so "a;b"
                // selects both "a" and "b".
                if (view2 instanceof ItemSelectionDialog) {
                    ItemSelectionDialog multiSelect = (ItemSelectionDialog) view2;
                    if (value == null) {
                        ArrayList<Object> defaults = new ArrayList<>();
                        defaults.add(defaultValue);
                        selectMultiValues(multiSelect, defaults);
                    }
                    if (value instanceof List) {
                        selectMultiValues(multiSelect, (List) value);
                    } else if (value instanceof String) {
                        List values = Arrays.asList(((String) value).split(";"));
                        selectMultiValues(multiSelect, values);
                    }
                    multiSelect.setEnabled(editable);
                }
            }
        }
    }

    /**
     * Fills visible fields from pre-fill entries. When called for a template, every visible field
     * is reset: it takes the template value, else the department value, else its default.
     * Otherwise only fields that have an entry in preFillFields change. A field stays editable
     * only if every entry involved is editable and the field is not read-only.
     */
    private void applyPreFillValues(List<PreFillTicketField> preFillFields, boolean fromTemplate) {
        HashMap<String, List<PreFillTicketField>> preFillFieldsByDepartment = ruleEvaluator.preFillFieldsByDepartment;
        List<PreFillTicketField> emptyValues = new ArrayList<>();
        List<PreFillTicketField> departmentValues = preFillFieldsByDepartment.containsKey(departmentId) ? preFillFieldsByDepartment.get(departmentId) : emptyValues;
        LinearLayout fieldsLayout = (LinearLayout) rootView.findViewById(R.id.deskTicketValuesLayout);
        for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
            View child = fieldsLayout.getChildAt(i);
            String fieldName = (String) child.getTag(R.id.ticket_field_name);
            TicketField fieldData = fieldsByName.get(fieldName);
            int valueIndex = indexOfPreFillField(preFillFields, fieldName);
            int departmentValueIndex;
            if (fromTemplate) {
                departmentValueIndex = indexOfPreFillField(departmentValues, fieldName);
            } else {
                departmentValueIndex = -1;
            }
            // Section headers have a null field name, which gets no metadata, so they are skipped.
            if ((fromTemplate || valueIndex != -1) && child.getVisibility() == View.VISIBLE && fieldData != null) {
                View nextChild = fieldsLayout.getChildAt(i + 1);
                PreFillTicketField preFillValue = null;
                Object fieldValue;
                boolean formatValue;
                if (valueIndex != -1) {
                    preFillValue = preFillFields.get(valueIndex);
                    fieldValue = preFillValue.getFieldValue();
                    // Template values and defaults arrive in ISO form and need converting for
                    // display. Department pre-fill values are used as they are.
                    formatValue = fromTemplate;
                } else if (departmentValueIndex != -1) {
                    preFillValue = departmentValues.get(departmentValueIndex);
                    fieldValue = preFillValue.getFieldValue();
                    formatValue = false;
                } else {
                    formatValue = true;
                    fieldValue = null;
                }
                setFieldValue(child, fieldValue,
                        (departmentValueIndex != -1 ? departmentValues.get(departmentValueIndex).isEditable() : true)
                        && (preFillValue == null || preFillValue.isEditable()) && !fieldData.isReadOnly(), fieldData.getType(),
                        fieldData.getDefaultValue(), nextChild, fieldName, formatValue);
            }
        }
    }

    /**
     * Static bridge that applies template values through the template branch of
     * applyPreFillValues.
     */
    static void applyTemplatePreFillValues(AddEditTicketActivity activity, List preFillFields) {
        activity.applyPreFillValues(preFillFields, true);
    }

    /**
     * Turns a text field into a date or date-time picker. Tapping opens a date dialog, and for
     * date-time a time dialog follows. Each text change stores the ISO value in fieldStates and
     * re-runs the layout rules. For date fields it also checks the shortcut button that matches
     * the chosen day.
     */
    final void setupDateTimePicker(EditText editText, Activity activity, String fieldName, String fieldType, View nearestDatesView, TextInputLayout textInputLayout) {
        // The field cannot be typed in or focused, so the keyboard never opens and text comes only
        // from the dialogs.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setFocusable(false);
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                AppCompatResources.getDrawable(activity,
                fieldType.equalsIgnoreCase("date") ? R.drawable.ic_ticket_field_date_type : R.drawable.ic_ticket_field_time_type),
                null);
        Calendar now = Calendar.getInstance();
        // Fixed US locale keeps the day-month-year digits in the form that toIsoDate and parseDate
        // read back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                SimpleDateFormat timeFormat12 = new SimpleDateFormat("hh:mm a");
                SimpleDateFormat timeFormat = DateFormat.is24HourFormat(getApplicationContext())
                        ? new SimpleDateFormat("HH:mm") : timeFormat12;
                // Only hour and minute are formatted, so the date part of this Date does not
                // matter.
                Date time = new Date();
                time.setHours(hourOfDay);
                time.setMinutes(minute);
                String date = editText.getText().toString();
                // Appends the time to the date text written by the date listener. This gives the
                // "date time" display form that toIsoDateTime parses.
                editText.setText(date + " " + timeFormat.format(time));
            }
        };
        TimePickerDialog defaultTimePicker = new TimePickerDialog(activity, timeSetListener, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);
        TimePickerDialog timePickerDialog = DeskCommonUtil.isDarkTheme(this)
                ? new TimePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, timeSetListener, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false) : defaultTimePicker;
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                Calendar selected = Calendar.getInstance();
                selected.set(year, month, dayOfMonth);
                // For date-time fields the date is written first and the time dialog then
                // completes the text. The shortcut buttons are left alone.
                if (fieldType.equalsIgnoreCase("datetime")) {
                    editText.setText(dateFormat.format(selected.getTime()));
                    timePickerDialog.show();
                    return;
                }
                // Shortcuts are cleared before the text is set, and the text watcher then checks
                // the one that matches, if any.
                if (nearestDatesView != null) {
                    RadioGroup radioGroup1 = (RadioGroup) nearestDatesView.findViewById(R.id.radioGroup1);
                    RadioGroup radioGroup2 = (RadioGroup) nearestDatesView.findViewById(R.id.radioGroup2);
                    radioGroup1.clearCheck();
                    radioGroup2.clearCheck();
                }
                editText.setText(dateFormat.format(selected.getTime()));
            }
        };
        DatePickerDialog defaultDatePicker = new DatePickerDialog(activity, dateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        DatePickerDialog datePickerDialog = DeskCommonUtil.isDarkTheme(this)
                ? new DatePickerDialog(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK, dateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)) : defaultDatePicker;
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Non-empty text seeds both dialogs with the current value. Empty text leaves them
                // on their previous date and time.
                if (!TextUtils.isEmpty(editText.getText())) {
                    Date date = fieldType.equalsIgnoreCase("date") ? parseDate(editText.getText().toString())
                            : parseDateTime(editText.getText().toString());
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(date);
                    datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                }
                datePickerDialog.show();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    textInputLayout.setErrorEnabled(false);
                }
                FieldState state = fieldStates.get(fieldName);
                if (state == null) {
                    state = new FieldState(fieldName, textInputLayout, null);
                }
                String value;
                if (fieldType.equalsIgnoreCase("date")) {
                    // Date fields always get a shortcut view from buildForm; date-time fields get
                    // null and never reach this branch.
                    RadioGroup radioGroup1 = (RadioGroup) nearestDatesView.findViewById(R.id.radioGroup1);
                    RadioGroup radioGroup2 = (RadioGroup) nearestDatesView.findViewById(R.id.radioGroup2);
                    if (!TextUtils.isEmpty(s.toString())) {
                        value = toIsoDate(s.toString());
                        Date date = parseDate(s.toString());
                        Date today = new Date();
                        today.setHours(0);
                        today.setMinutes(0);
                        today.setSeconds(0);
                        // check the matching shortcut when the date is within the next eight days
                        long days = Math.round((date.getTime() - today.getTime()) / 8.64E07);
                        if (days >= 0L && days < 4L) {
                            radioGroup1.check(((RadioButton) radioGroup1.getChildAt((int) days)).getId());
                        } else if (days >= 4L && days < 8L) {
                            radioGroup2.check(((RadioButton) radioGroup2.getChildAt((int) days - 4)).getId());
                        }
                    } else {
                        radioGroup1.clearCheck();
                        radioGroup2.clearCheck();
                        value = "";
                    }
                } else {
                    // Empty date-time text fails to parse and comes back as an empty string.
                    value = toIsoDateTime(s.toString());
                }
                state.value = value;
                fieldStates.put(fieldName, state);
                applyLayoutRules();
            }
        });
    }

    /**
     * Switches a text field's hint between the mandatory style and colour and the default ones.
     */
    private void setLabelHintColor(TextInputLayout layout, boolean set) {
        if (set) {
            layout.setHintTextAppearance(mandatoryTextStyle);
            layout.getEditText().setHintTextColor(mandatoryColor);
        } else {
            layout.setHintTextAppearance(R.style.DeskTextInputLayout_Hint);
            layout.getEditText().setHintTextColor(labelColor);
        }
    }

    /**
     * Replaces the multiselect's options with a new adapter built from values, and attaches
     * MultiSelectOptionsListener to it.
     */
    private void setMultiSelectOptions(Activity activity, ItemSelectionDialog multiSelect, List values) {
        ArrayAdapter arrayAdapter = new ArrayAdapter<>(activity, R.layout.layout_label_text_spinner_dropdown_item);
        arrayAdapter.addAll(values);
        multiSelect.setAdapter(arrayAdapter, new MultiSelectOptionsListener(this, multiSelect));
    }

    /**
     * Lays out the form for one department. For each section it adds a header, then one view per
     * field that may be shown, and records each field's metadata and FieldState. After that it
     * stores states for hidden pre-filled fields, applies layout rules, and fills visible fields
     * from pre-fill data.
     */
    static void buildForm(AddEditTicketActivity activity, Activity context, ArrayList sections, String deptId) {
        activity.preFilledFields = new ArrayList<>();
        activity.fieldStates.clear();
        ArrayList<String> allowedFieldNames = activity.guestFieldNames;
        // Signed-in users use the shorter field list, and their email and name are put into states
        // without a view.
        if (activity.prefUtil.isUserSignedIn()) {
            allowedFieldNames = activity.signedInFieldNames;
            FieldState emailState = new FieldState("Email", null, activity.prefUtil.getCurrentUserEmailID());
            activity.fieldStates.put("email", emailState);
            FieldState contactState = new FieldState("LookUp", null, activity.prefUtil.getCurrentUserName());
            activity.fieldStates.put("contactId", contactState);
        }
        List<String> systemFieldNames = Collections.unmodifiableList(allowedFieldNames);
        activity.valuesLayout.setVisibility(View.VISIBLE);
        activity.fieldStates.put("departmentId", new FieldState("departmentId", null, deptId));
        for (TicketSection section : (ArrayList<TicketSection>) sections) {
            if (!TextUtils.isEmpty(section.getSectionName())) {
                TextView sectionView = FieldViewFactory.createSectionView(context, section.getSectionName(), false, activity.mandatoryColor);
                sectionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.text_size_medium));
                sectionView.setTag(R.id.ticket_field_is_section_view, Boolean.TRUE);
                sectionView.setTag(R.id.ticket_field_section_name, section.getSectionName());
                // A previous section that rendered no fields loses its header before the next
                // header is added.
                activity.removeTrailingSectionHeader();
                activity.valuesLayout.addView(sectionView);
            }
            ArrayList<TicketField> fields = section.getFields();
            for (int i = 0; i < fields.size(); i++) {
                TicketField field = fields.get(i);
                activity.fieldsByName.put(field.getApiName(), field);
                String fieldId = field.getId();
                String apiName = field.getApiName();
                boolean isSupportedField = field.isCustomField() || systemFieldNames.contains(apiName);
                boolean readOnly = field.isReadOnly();
                boolean mandatory = field.isMandatory();
                String displayLabel = field.getDisplayLabel();
                String type = field.getType();
                FieldState state = new FieldState(type, null, null);
                // && binds tighter than ||. A guest always sees contactId. Otherwise a field needs
                // a non-empty API name, must be custom or in the allowed list, and must not be
                // departmentId, which uses the department spinner instead.
                boolean canShow = !activity.prefUtil.isUserSignedIn() && "contactId".equalsIgnoreCase(apiName)
                        || !TextUtils.isEmpty(apiName) && isSupportedField && !apiName.equals("departmentId");
                if ("departmentId".equalsIgnoreCase(apiName)) {
                    activity.departmentSpinner.setTag(R.id.ticket_field_section_name, section.getSectionName());
                    activity.valuesLayout.addView(activity.departmentSpinner);
                }
                boolean isHidden = false;
                if (canShow) {
                    String fieldName;
                    // contactId is looked up in the visibility and pre-fill lists under
                    // contactName.
                    if ("contactId".equalsIgnoreCase(apiName)) {
                        fieldName = "contactName";
                    } else {
                        fieldName = field.getApiName();
                    }
                    boolean isRequired = mandatory || "email".equalsIgnoreCase(field.getApiName());
                    String label = field.getDisplayLabel();
                    HashMap<String, List<String>> visibleFieldsByDepartment = activity.ruleEvaluator.visibleFieldsByDepartment;
                    // When the department limits its visible fields and this one is not listed, an
                    // optional field is hidden. A required field is hidden only when pre-fill
                    // provides its value, so it is never left required and empty out of sight.
                    if (visibleFieldsByDepartment.containsKey(deptId) && !visibleFieldsByDepartment.get(deptId).contains(fieldName)) {
                        if (!isRequired) {
                            isHidden = true;
                        } else if (activity.findPreFillIndex(deptId, fieldName) != -1) {
                            isHidden = true;
                        } else {
                            ZohoDeskPortalSDK.Logger.checkAndLogMessage("'" + label
                                    + "' Field will be shown. Because it is a mandatory field and the value is also not set.");
                            isHidden = false;
                        }
                    }
                }
                // Hidden fields are collected so their pre-filled values can still be sent and
                // tested by rules.
                if (canShow && isHidden) {
                    activity.preFilledFields.add(field);
                }
                // Read-only fields are not rendered at all.
                if (canShow && !isHidden && !readOnly) {
                    if (apiName.equals("productId")) {
                        ArrayList<String> productNames = new ArrayList<>();
                        // A blank first option lets the product stay unset. The picker is added
                        // only when at least one real product exists beyond that blank.
                        productNames.add("");
                        for (int j = 0; j < activity.products.size(); j++) {
                            productNames.add(activity.products.get(j).getProductName());
                        }
                        LinearLayout productLayout = FieldViewFactory.createPicklistView(activity, productNames, readOnly, mandatory, displayLabel, activity.mandatoryColor, true);
                        if (productNames.size() > 1) {
                            state.view = productLayout;
                            state.value = productNames.get(0);
                            productLayout.setVisibility(View.VISIBLE);
                            productLayout.setTag(fieldId);
                            productLayout.setTag(R.id.ticket_field_name, apiName);
                            productLayout.setTag(R.id.ticket_field_section_name, section.getSectionName());
                            activity.valuesLayout.addView(activity.bindPicklistView(field, productLayout));
                        }
                    } else if ("Picklist".equalsIgnoreCase(type)) {
                        View picklistView = activity.bindPicklistView(field,
                                FieldViewFactory.createPicklistView(activity, field.getAllowedValues(), readOnly, mandatory, displayLabel, activity.mandatoryColor,
                                false));
                        picklistView.setTag(R.id.ticket_field_section_name, section.getSectionName());
                        state.view = picklistView;
                        state.value = field.getDefaultValue();
                        activity.valuesLayout.addView(picklistView);
                    } else if ("Multiselect".equalsIgnoreCase(type)) {
                        LinearLayout multiSelectLayout = activity.fieldViewFactory.createMultiSelectView(context, field.getAllowedValues(),
                                field.getDefaultValue(), readOnly, mandatory, displayLabel, activity.mandatoryColor);
                        multiSelectLayout.setTag(fieldId);
                        multiSelectLayout.setTag(R.id.ticket_field_name, apiName);
                        multiSelectLayout.setTag(R.id.ticket_field_section_name, section.getSectionName());
                        ((ItemSelectionDialog) multiSelectLayout.getChildAt(1))
                                .addTextChangedListener(new MultiSelectWatcher(activity, multiSelectLayout));
                        state.view = multiSelectLayout;
                        state.value = field.getDefaultValue();
                        activity.valuesLayout.addView(multiSelectLayout);
                    } else if ("Boolean".equalsIgnoreCase(type)) {
                        boolean defaultChecked = Boolean.valueOf(field.getDefaultValue());
                        int color = activity.mandatoryColor;
                        int margin = (int) context.getResources().getDimension(R.dimen.desk_ticket_field_margin);
                        LinearLayout checkBoxLayout = (LinearLayout) context.getLayoutInflater()
                                .inflate(R.layout.layout_ticket_field_check_box, null);
                        AppCompatCheckBox checkBox = (AppCompatCheckBox) checkBoxLayout.findViewById(R.id.cbox);
                        if (mandatory) {
                            checkBox.setTextColor(color);
                        }
                        ((TextView) checkBoxLayout.findViewById(R.id.cbox_error))
                                .setText(DeskCommonUtil.getInstance()
                                .getLocalisedString(context, R.string.DeskPortal_Errormsg_custom_filed_empty,
                                displayLabel));
                        checkBox.setPadding(0, margin, 0, margin);
                        checkBox.setText(displayLabel);
                        if (defaultChecked) {
                            checkBox.setChecked(true);
                        }
                        if (readOnly) {
                            checkBox.setEnabled(false);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            checkBox.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                        }
                        checkBoxLayout.setTag(R.id.ticket_field_is_mandatory, Boolean.valueOf(mandatory));
                        checkBoxLayout.setTag(fieldId);
                        checkBoxLayout.setTag(R.id.ticket_field_name, apiName);
                        checkBoxLayout.setTag(R.id.ticket_field_section_name, section.getSectionName());
                        AppCompatCheckBox listenedCheckBox = (AppCompatCheckBox) checkBoxLayout.findViewById(R.id.cbox);
                        TextView errorView = (TextView) checkBoxLayout.findViewById(R.id.cbox_error);
                        // CheckBoxListener gets the error label and mandatory flag, so it can
                        // react to checks and unchecks.
                        listenedCheckBox.setOnCheckedChangeListener(new CheckBoxListener(activity, errorView, mandatory, field,
                                checkBoxLayout));
                        state.view = checkBoxLayout;
                        state.value = field.getDefaultValue();
                        activity.valuesLayout.addView(checkBoxLayout);
                    } else if ("description".equalsIgnoreCase(field.getApiName())) {
                        LinearLayout descriptionLayout = (LinearLayout) context.getLayoutInflater()
                                .inflate(R.layout.layout_add_edit_ticket_description, null);
                        descriptionLayout.setFocusable(true);
                        descriptionLayout.setFocusableInTouchMode(true);
                        if (readOnly) {
                            descriptionLayout.setEnabled(false);
                        }
                        descriptionLayout.setTag(R.id.ticket_field_is_mandatory, Boolean.valueOf(mandatory));
                        descriptionLayout.setTag(fieldId);
                        descriptionLayout.setTag(R.id.ticket_field_name, apiName);
                        descriptionLayout.setTag(R.id.ticket_field_section_name, section.getSectionName());
                        ZDRichTextEditor editor = (ZDRichTextEditor) descriptionLayout.findViewById(R.id.description_area);
                        editor.setEditable(!readOnly);
                        editor.setTextSizeSmall(true);
                        editor.setHint(field.getDisplayLabel());
                        editor.setClipboardDisabled(DeskCommonUtil.getInstance().isClipboardDisabled());
                        // Listeners for page load and edits are attached before the empty content
                        // is set.
                        editor.setOnPagefinishedListener(new DescriptionLoadedListener(activity));
                        DeskCommonUtil.getInstance().setWebViewProps(activity, editor);
                        editor.setOnEditListener(new DescriptionEditListener(activity));
                        editor.setThreadContent("", true);
                        state.view = descriptionLayout;
                        state.value = field.getDefaultValue();
                        activity.valuesLayout.addView(descriptionLayout);
                    } else {
                        // Other types become a plain TextInputLayout. Textarea uses the taller
                        // height and wraps its content. A max length of 0 adds no length filter.
                        int maxLength = field.getMaxLength();
                        int color = activity.mandatoryColor;
                        int textStyle = activity.mandatoryTextStyle;
                        boolean isTextArea = "Textarea".equalsIgnoreCase(field.getType());
                        int margin = (int) context.getResources().getDimension(R.dimen.desk_ticket_field_margin);
                        float dimension;
                        if (isTextArea) {
                            dimension = context.getResources().getDimension(R.dimen.desk_ticket_field_desc_height);
                        } else {
                            dimension = context.getResources().getDimension(R.dimen.desk_ticket_field_height);
                        }
                        int fieldHeight = (int) dimension;
                        TextInputLayout textInputLayout = new TextInputLayout(context);
                        int layoutHeight;
                        if (!isTextArea) {
                            layoutHeight = fieldHeight;
                        } else {
                            layoutHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                        }
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight);
                        params.setMargins(0, margin, 0, margin);
                        textInputLayout.setFocusable(true);
                        textInputLayout.setMinimumHeight(fieldHeight);
                        textInputLayout.setFocusableInTouchMode(true);
                        textInputLayout.setHintTextAppearance(R.style.DeskTextInputLayout_Hint);
                        textInputLayout.setErrorTextAppearance(textStyle);
                        AppCompatEditText input = new AppCompatEditText(context);
                        if (mandatory) {
                            textInputLayout.setHintTextAppearance(textStyle);
                            input.setHintTextColor(color);
                        }
                        input.setLayoutParams(params);
                        input.setGravity(Gravity.CENTER_VERTICAL);
                        input.setPadding(ZohoDeskCommonUtil.dpToPx(context, 5), margin, margin, margin);
                        input.setFocusableInTouchMode(true);
                        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0F);
                        if (maxLength != 0) {
                            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                        }
                        input.setHint(displayLabel);
                        textInputLayout.addView(input);
                        if (readOnly) {
                            textInputLayout.setEnabled(false);
                        }
                        textInputLayout.setTag(R.id.ticket_field_is_mandatory, Boolean.valueOf(mandatory));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            textInputLayout.getEditText().setTextDirection(View.TEXT_DIRECTION_LOCALE);
                            textInputLayout.setTextDirection(View.TEXT_DIRECTION_LOCALE);
                        }
                        EditText editText = textInputLayout.getEditText();
                        // The email API field is forced mandatory in its metadata, which matches
                        // sendAction's rule.
                        if ("email".equalsIgnoreCase(field.getApiName())) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            field.setMandatory(true);
                        } else if (field.getType().equalsIgnoreCase("Email")) {
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            field.setMandatory(field.isMandatory());
                        } else if (!field.getType().equalsIgnoreCase("Phone")
                                && !field.getType().equalsIgnoreCase("Number")) {
                            int inputType;
                            if (!field.getType().equalsIgnoreCase("Decimal")
                                    && !field.getType().equalsIgnoreCase("Currency")
                                    && !field.getType().equalsIgnoreCase("Percent")) {
                                if ("Textarea".equalsIgnoreCase(field.getType())) {
                                    editText.setImeOptions(EditorInfo.IME_ACTION_NONE);
                                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                                } else {
                                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                                }
                            } else {
                                inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                            }
                            editText.setInputType(inputType);
                        } else {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        }
                        textInputLayout.setTag(fieldId);
                        textInputLayout.setTag(R.id.ticket_field_name, apiName);
                        textInputLayout.setTag(R.id.ticket_field_section_name, section.getSectionName());
                        editText.setOnFocusChangeListener(new TextFieldFocusListener(activity, textInputLayout, editText,
                                displayLabel, field));
                        // Date-time fields stand alone in the layout. Date fields are wrapped with
                        // the shortcut view as [text field, shortcuts], the child order that
                        // sendAction, setFieldValue and applyPreFillToField read by index.
                        if ("datetime".equalsIgnoreCase(type)) {
                            activity.setupDateTimePicker(editText, context, field.getApiName(), field.getType(), null, textInputLayout);
                            activity.valuesLayout.addView(textInputLayout);
                        } else if ("date".equalsIgnoreCase(type)) {
                            View nearestDatesView = activity.createNearestDatesView(context, field, editText, readOnly);
                            LinearLayout dateLayout = (LinearLayout) activity.getLayoutInflater()
                                    .inflate(R.layout.layout_date_field_nearest_view_parent, null);
                            dateLayout.addView(textInputLayout);
                            dateLayout.addView(nearestDatesView);
                            dateLayout.setTag(field.getId());
                            dateLayout.setTag(R.id.ticket_field_name, field.getApiName());
                            dateLayout.setTag(R.id.ticket_field_section_name, section.getSectionName());
                            dateLayout.setTag(R.id.ticket_field_is_mandatory, Boolean.valueOf(mandatory));
                            activity.valuesLayout.addView(dateLayout);
                            activity.setupDateTimePicker(editText, context, field.getApiName(), field.getType(), nearestDatesView, textInputLayout);
                        } else {
                            // Other text fields get a TextFieldWatcher instead of picker
                            // listeners.
                            activity.valuesLayout.addView(textInputLayout);
                            textInputLayout.getEditText()
                                    .addTextChangedListener(new TextFieldWatcher(activity, textInputLayout, field));
                        }
                        state.view = textInputLayout;
                        state.value = field.getDefaultValue();
                    }
                    // State is filed under the API name, so a guest's contact field is stored as
                    // contactId even though it is shown as contactName.
                    activity.fieldStates.put(apiName, state);
                }
            }
        }
        // Hidden pre-filled fields get states made from their pre-fill values, so layout and
        // validation rules can still refer to them.
        List<TicketField> hiddenFields = activity.preFilledFields;
        if (hiddenFields != null && !hiddenFields.isEmpty()) {
            HashMap<String, List<PreFillTicketField>> preFillFieldsByDepartment = activity.ruleEvaluator.preFillFieldsByDepartment;
            if (preFillFieldsByDepartment.containsKey(activity.departmentId)) {
                List<PreFillTicketField> departmentValues = preFillFieldsByDepartment.get(activity.departmentId);
                for (TicketField field : activity.preFilledFields) {
                    int valueIndex = activity.findPreFillIndex(activity.departmentId, field.getApiName());
                    if (valueIndex != -1) {
                        String value = activity.formatPreFillValue(departmentValues.get(valueIndex).getFieldValue(),
                                "DateTime".equalsIgnoreCase(field.getType()), "Date".equalsIgnoreCase(field.getType()));
                        activity.fieldStates.put(field.getApiName(), new FieldState(field.getType(), null, value));
                    }
                }
            }
        }
        // The trailing header is removed and layout rules run before values are applied, so
        // applyPreFillValues fills only fields that are visible.
        activity.removeTrailingSectionHeader();
        activity.applyLayoutRules();
        activity.progressBar.setVisibility(View.GONE);
        HashMap<String, List<PreFillTicketField>> preFillFieldsByDepartment = activity.ruleEvaluator.preFillFieldsByDepartment;
        if (preFillFieldsByDepartment.containsKey(deptId)) {
            activity.applyPreFillValues(preFillFieldsByDepartment.get(deptId), false);
        }
    }

    /**
     * Uploads one attachment and tracks its result. On failure the pending entry and its row are
     * removed. On success the row's progress bar is hidden and the result is stored in
     * attachmentList under its index. Both outcomes move the upload index forward and lower the
     * pending count.
     */
    @Override
    public void uploadAttachments(String attchId, String fileName, Uri uri, View view, int id, View child) {
        viewModel.uploadAttachment(fileName, uri, tobeUploadAttachmentIndex).observe(AddEditTicketActivity.this, new Observer() {
            @Override
            public void onChanged(Object result) {
                DeskAttachmentModelWrapper attachmentWrapper = (DeskAttachmentModelWrapper) result;
                if (attachmentWrapper.getException() != null) {
                    serverErrorMsgRes = R.string.DeskPortal_Errormsg_upload_attachment_general;
                    handleError(attachmentWrapper.getException(), true);
                    attachmentListTobeUploaded.remove(Integer.valueOf(attachmentWrapper.getAttachIndex()));
                    LinearLayout uploadAttachmentLayout = rootView.findViewById(R.id.deskTicketAttachmentLayout);
                    uploadAttachmentLayout.removeView(child);
                    uploadAttachmentIndex++;
                    attachmentCount--;
                    return;
                }
                if (attachmentWrapper.getData() != null && attachmentListTobeUploaded.get(attachmentWrapper.getAttachIndex()) != null) {
                    LinearLayout uploadAttachmentLayout = rootView.findViewById(R.id.deskTicketAttachmentLayout);
                    View attachmentView = child;
                    ProgressBar progressBar = attachmentView.findViewById(R.id.desk_sdk_upload_progress);
                    progressBar.setVisibility(View.GONE);
                    attachmentListTobeUploaded.remove(Integer.valueOf(attachmentWrapper.getAttachIndex()));
                    attachmentList.put(attachmentWrapper.getAttachIndex(), attachmentWrapper.getData());
                    uploadAttachmentIndex++;
                    attachmentCount--;
                    return;
                }
                // A result whose pending entry is already gone still advances the upload index.
                if (attachmentWrapper.getData() != null || attachmentWrapper.getException() != null) {
                    uploadAttachmentIndex++;
                }
            }
        });
    }

    /**
     * Maps the field name of each visible tagged child to its view. Only the keys are compared by
     * applyLayoutRules.
     */
    private HashMap<String, Object> getVisibleFieldValues() {
        HashMap<String, Object> visibleFields = new HashMap<>();
        for (int i = 0; i < valuesLayout.getChildCount(); i++) {
            View child = valuesLayout.getChildAt(i);
            String fieldName;
            if (child.getTag(R.id.ticket_field_name) != null) {
                fieldName = (String) child.getTag(R.id.ticket_field_name);
            } else {
                fieldName = "";
            }
            if (!TextUtils.isEmpty(fieldName) && child.getVisibility() == View.VISIBLE) {
                visibleFields.put(fieldName, child);
            }
        }
        return visibleFields;
    }

    /**
     * Shows each header only when at least one non-header child up to the next header or section
     * change is not GONE. Child 0 is taken as the first header. For [H1, f1 GONE, f2 VISIBLE, H2,
     * f3 GONE], H1 ends up visible and H2 gone.
     */
    private void updateSectionVisibility() {
        View lastHeader = valuesLayout.getChildAt(0);
        boolean atleastOneFieldVisible = false;
        Object previousFieldSection = lastHeader.getTag(R.id.ticket_field_section_name);
        for (int i = 1; i < valuesLayout.getChildCount(); i++) {
            View child = valuesLayout.getChildAt(i);
            Object fieldSection = child.getTag(R.id.ticket_field_section_name);
            boolean isSection = child.getTag(R.id.ticket_field_is_section_view) != null && (boolean) child.getTag(R.id.ticket_field_is_section_view);
            if(!isSection && child.getVisibility() != View.GONE) {
                atleastOneFieldVisible = true;
            }
            // A change in section name closes the previous group even when no new header starts
            // it, which covers sections whose header was removed.
            if(previousFieldSection != null && fieldSection != null && !((String) previousFieldSection).equals(fieldSection)) {
                lastHeader.setVisibility(atleastOneFieldVisible? View.VISIBLE : View.GONE);
                atleastOneFieldVisible = false;
            }
            if(isSection) {
                lastHeader = child;
                atleastOneFieldVisible = false;
            }
            // The last child closes the final group, because no later header will.
            if(i == valuesLayout.getChildCount() - 1) {
                lastHeader.setVisibility(atleastOneFieldVisible ? View.VISIBLE : View.GONE);
            }
            previousFieldSection = fieldSection;
        }
    }

    /**
     * Builds eight day-shortcut buttons: today and the next seven days, labelled day number and
     * weekday. Buttons 0 to 3 are in the first group and 4 to 7 in the second. Checking one writes
     * its date into the field and clears the other group, so at most one shortcut is checked
     * across both groups.
     */
    private View createNearestDatesView(Activity activity, TicketField fieldData, EditText editText, boolean isDisabled) {
        View view = activity.getLayoutInflater().inflate(R.layout.layout_date_field_nearest_dates, null);
        view.setTag(fieldData.getId());
        view.setTag(R.id.ticket_field_name, fieldData.getApiName());

        SimpleDateFormat df1, dateFormat;
        df1 = new SimpleDateFormat("dd EEE");
        dateFormat = new SimpleDateFormat("dd-MM-yyyy");

        RadioGroup radioGroup1, radioGroup2;
        radioGroup1 = view.findViewById(R.id.radioGroup1);
        radioGroup2 = view.findViewById(R.id.radioGroup2);
        for (int i=0; i<8; i++) {
            Calendar calendar = new GregorianCalendar();
            calendar.add(Calendar.DATE, i);
            String dateText = df1.format(calendar.getTime());
            if (i < 4) {
                ((RadioButton) radioGroup1.getChildAt(i)).setText(dateText);
                if (isDisabled) radioGroup1.getChildAt(i).setEnabled(false);
            } else {
                ((RadioButton) radioGroup2.getChildAt(i - 4)).setText(dateText);
                if (isDisabled) radioGroup2.getChildAt(i - 4).setEnabled(false);
            }
        }
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Calendar calendar = new GregorianCalendar();
                if (checkedId == R.id.dateOne) {
                    // Acts only when the button is actually checked. A clearCheck call reports −1,
                    // which matches no branch.
                    if (!((RadioButton) view.findViewById(R.id.dateOne)).isChecked()) return;
                    calendar.add(Calendar.DATE, 0);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup2.clearCheck();
                } else if (checkedId == R.id.dateTwo) {
                    if (!((RadioButton) view.findViewById(R.id.dateTwo)).isChecked()) return;
                    calendar.add(Calendar.DATE, 1);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup2.clearCheck();
                } else if (checkedId == R.id.dateThree) {
                    if (!((RadioButton) view.findViewById(R.id.dateThree)).isChecked()) return;
                    calendar.add(Calendar.DATE, 2);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup2.clearCheck();
                } else if (checkedId == R.id.dateFour) {
                    if (!((RadioButton) view.findViewById(R.id.dateFour)).isChecked()) return;
                    calendar.add(Calendar.DATE, 3);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup2.clearCheck();
                }
            }
        });
        radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Calendar calendar = new GregorianCalendar();
                if (checkedId == R.id.dateFive) {
                    if(!((RadioButton) view.findViewById(R.id.dateFive)).isChecked()) return;
                    calendar.add(Calendar.DATE, 4);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup1.clearCheck();
                } else if (checkedId == R.id.dateSix) {
                    if (!((RadioButton) view.findViewById(R.id.dateSix)).isChecked()) return;
                    calendar.add(Calendar.DATE, 5);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup1.clearCheck();
                } else if (checkedId == R.id.dateSeven) {
                    if (!((RadioButton) view.findViewById(R.id.dateSeven)).isChecked()) return;
                    calendar.add(Calendar.DATE, 6);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup1.clearCheck();
                } else if (checkedId == R.id.dateEight) {
                    if (!((RadioButton) view.findViewById(R.id.dateEight)).isChecked()) return;
                    calendar.add(Calendar.DATE, 7);
                    String dateout = dateFormat.format(calendar.getTime());
                    editText.setText(dateout);
                    radioGroup1.clearCheck();
                }
            }
        });
        if (isDisabled) {
            radioGroup1.setEnabled(false);
            radioGroup2.setEnabled(false);
        }
        return view;
    }

    /**
     * Tags a picklist view and wires its selection listener. The dependency map goes from an
     * option value to dependent field ids and the options each may offer. Picking a value updates
     * the state, re-runs layout rules, narrows the mapped dependents and resets the other
     * dependents to their full lists.
     */
    private View bindPicklistView(TicketField fieldData, View view) {
        view.setTag(fieldData.getId());
        // Starts false, so the selection made while the form is built never shows a mandatory
        // error. Every selection after that can.
        view.setTag(R.id.picklist_is_value_set, false);
        view.setTag(R.id.ticket_field_name, fieldData.getApiName());

        View innerView = view;
        List<String> options = fieldData.getAllowedValues();
        DeskLabelTextSpinner spinner = innerView.findViewById(R.id.picklist_spinner);
        TextView pickError = innerView.findViewById(R.id.picklist_error);
        Map dependencyMap = fieldData.getDependancyMappingResponseMap();
        ArrayList<String> dependantFields = new ArrayList<>();
        // collect dependent fields
        for (Object key : dependencyMap.keySet()) {
            Map<String, List<String>> dependantsMap = (Map) dependencyMap.get((String) key);
            for (String dependent : dependantsMap.keySet()) {
                if(!dependantFields.contains(dependent))
                    dependantFields.add(dependent);
            }
        }
        ArrayList<String> dependantFieldsArray = new ArrayList<>(dependantFields);
        spinner.setOnItemChosenListener(new DeskLabelTextSpinner.OnItemChosenListener() {
            @Override
            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                FieldState state = fieldStates.get(fieldData.getApiName());
                if (state == null) state = new FieldState(fieldData.getType(), view, null);
                state.value = (String) adapterView.getAdapter().getItem(position);
                fieldStates.put(fieldData.getApiName(), state);
                applyLayoutRules();
                pickError.setVisibility(View.GONE);
                if (dependencyMap.size() > 0) {
                    Object selectedValue = adapterView.getAdapter().getItem(position);
                    // A value with no mapping resets every dependent and returns before the
                    // mandatory check below.
                    Map<String, List<String>> dependentPicklistMap = (Map) dependencyMap.get(selectedValue);
                    if (dependentPicklistMap == null) {
                        for (String dependentName : dependantFieldsArray) {
                            resetDependentField(dependentName);
                        }
                        return;
                    }
                    Set<String> pickFields = dependentPicklistMap.keySet();
                    ArrayList<String> dependentFields = new ArrayList<>();
                    for (String pickField : pickFields) {
                        dependentFields.add(pickField);
                        List<String> dependentValues = dependentPicklistMap.get(pickField);
                        // findViewWithTag matches the plain view tag, which buildForm and this
                        // method set to the field id, so dependency keys are matched against field
                        // ids.
                        View child = valuesLayout.findViewWithTag(pickField);
                        if (child instanceof LinearLayout) {
                            View view1 = ((LinearLayout) child).getChildAt(0);
                            View view2 = ((LinearLayout) child).getChildAt(1);
                            if (view1 instanceof DeskLabelTextSpinner) {
                                DeskLabelTextSpinner dependentSpinner = (DeskLabelTextSpinner) view1;
                                if (dependentSpinner != null) dependentSpinner.setItemsArray(dependentValues, false);
                            } else if (view2 instanceof ItemSelectionDialog) {
                                ItemSelectionDialog multiSelect = (ItemSelectionDialog) view2;
                                setMultiSelectOptions(AddEditTicketActivity.this, multiSelect, dependentValues);
                            }
                        }
                    }
                    for (String dependentName : dependantFieldsArray) {
                        if (!dependentFields.contains(dependentName)) resetDependentField(dependentName);
                    }
                }
                boolean isMandatory = fieldData.isMandatory();
                TicketField change = fieldsByName.get(fieldData.getApiName());
                // The metadata in fieldsByName may have been marked mandatory by a layout rule, so
                // it takes precedence over this view's copy.
                if(change != null) isMandatory = change.isMandatory();
                if ("-None-".equals(spinner.getSpinner().getSelectedItem().toString())
                        && isMandatory
                        && (boolean) view.getTag(R.id.picklist_is_value_set)) {
                    spinner.setErrorEnabled(true);
                    pickError.setVisibility(View.VISIBLE);
                }
                view.setTag(R.id.picklist_is_value_set, true);
            }

            @Override
            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {

            }
        });
        // The default is selected only when it is one of the allowed values.
        if(!TextUtils.isEmpty(fieldData.getDefaultValue()) && options.indexOf(fieldData.getDefaultValue()) != -1) {
            spinner.setSelection(options.indexOf(fieldData.getDefaultValue()));
        }
        return view;
    }

    /**
     * Restores a dependent picklist or multiselect to its full list of allowed values. Does
     * nothing when the view or its metadata is not found.
     */
    private void resetDependentField(String dependentName) {
        View child = valuesLayout.findViewWithTag(dependentName);
        if (child == null) return;
        String fieldName = (String) child.getTag(R.id.ticket_field_name);
        TicketField dependentField = fieldsByName.get(fieldName);
        if (dependentField == null) return;
        if (child instanceof LinearLayout) {
            LinearLayout vertLinearLayout = (LinearLayout) child;
            View view1 = vertLinearLayout.getChildAt(0);
            View view2 = vertLinearLayout.getChildAt(1);
            if (view1 instanceof DeskLabelTextSpinner) {
                DeskLabelTextSpinner dependentSpinner = (DeskLabelTextSpinner) view1;
                if (dependentSpinner != null) dependentSpinner.setItemsArray(dependentField.getAllowedValues(), false);
            } else if (view2 instanceof ItemSelectionDialog) {
                ItemSelectionDialog multiSelect = (ItemSelectionDialog) view2;
                setMultiSelectOptions(this, multiSelect, dependentField.getAllowedValues());
            }
        }
    }

    /**
     * Marks each adapter position whose item equals any of the given values. For options [a, b, c]
     * and values [c, a], the result is [true, false, true]. Does nothing when the dialog or its
     * adapter is missing.
     */
    private static void selectMultiValues(ItemSelectionDialog multiSelect, List<Object> newText) {
        if(multiSelect != null && multiSelect.getAdapter() != null){
            boolean[] selectedArr = new boolean[multiSelect.getAdapter().getCount()];
            for(int i = 0; i < multiSelect.getAdapter().getCount(); i++) {
                boolean valSelected = false;
                for(int j = 0; j < newText.size(); j++) {
                    if(multiSelect.getAdapter().getItem(i).equals(newText.get(j))) {
                        valSelected = true;
                        break;
                    }
                }
                selectedArr[i] = valSelected;
            }
            multiSelect.setSelected(selectedArr);
        }
    }
}
