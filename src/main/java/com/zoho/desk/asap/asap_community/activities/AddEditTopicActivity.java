/*
 * Runs the screen for writing a new community topic or editing one, with a category spinner and a
 * sub-category spinner, a topic-type menu, a tag dialog, attachments that upload as soon as they
 * are picked, and a drafts list whose items can be loaded into the form. onCreate reads the intent
 * or the restored state and loads the categories. Choosing a category loads its sub-categories, so
 * categoryId ends up holding the deepest chosen category. Sending or saving as draft first asks
 * the editor for its HTML, and checkAndSend then validates and calls the view model to add, move
 * or save the topic. Edit mode (eventType 1) locks both spinners, hides the draft, tag and badge
 * items, and loads the topic from the "forumData" extra once the options menu exists, because
 * loadTopic changes menu items.
 */
package com.zoho.desk.asap.asap_community.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.response.CommunityTopicTag;
import com.zoho.desk.asap.api.response.DeskTopicsList;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicEntity;
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.asap_community.utils.CommunityUtil;
import com.zoho.desk.asap.asap_community.viewmodels.AddEditTopicViewModel;
import com.zoho.desk.asap.asap_community.viewmodels.TopicDetailsViewModel;
import com.zoho.desk.asap.common.activities.DeskAddEditWebViewBaseActivity;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.utils.DeskAttachmentModelWrapper;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.common.utils.ZDeskEvents;
import com.zoho.desk.richtexteditorjava.ZDRichTextEditor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the drafts-list adapter contract, so taps and deletes on draft rows call back into
 * this activity.
 */
public class AddEditTopicActivity extends DeskAddEditWebViewBaseActivity implements CommunityFragmentContract.TopicDraftsListAdapterContract {

    /**
     * categoryId is the id sent with a new topic; once a sub-category is chosen it holds that
     * sub-category's id. savedCategoryId and savedSubCategoryId keep the user's spinner choices
     * across recreation. subject is filled only by validateForm.
     */
    private String categoryId, subCategoryId, subject, initialSubCategoryId, savedCategoryId, savedSubCategoryId;
    /**
     * Empty for a new topic; loadTopic sets it when editing or loading a draft, and checkAndSend
     * picks the add or the save path from it.
     */
    String topicId;
    /**
     * Holds only unlocked categories after loadCategories, so list indexes match the department
     * spinner rows used by departmentChosenListener.
     */
    private DeskModelWrapper<ArrayList<CommunityCategoryEntity>> categoriesWrapper;
    private DeskLabelTextSpinner departmentSpinner, subForumSpinner;
    /**
     * Unlocked sub-categories of the chosen category, in the same order as the sub-forum spinner
     * rows.
     */
    private ArrayList<CommunityCategoryEntity> subCategories = new ArrayList<>();
    private TextInputLayout titleLayout ;
    private ZohoDeskPrefUtil prefUtil;
    /**
     * Tag names. The tag dialog and loadTopic replace them, and validateForm swaps in a copy
     * without case-insensitive repeats.
     */
    ArrayList<String> tags = new ArrayList<>();
    private LinearLayout attachmentLayout ;
    private EditText titleEditText;
    /**
     * isDraft becomes true only when Save as draft is chosen, and loadTopic resets it. isRestored
     * marks recreation from saved state, which skips the edit-mode reload and the content reset.
     */
    private boolean isFromCommunity,isDraft,isRestored;
    /**
     * Set when a draft from the list is loaded. Together with draftCategoryId it lets checkAndSend
     * move the draft before saving when its category was changed.
     */
    boolean draftLoaded;
    private String draftCategoryId;
    /**
     * Topic types enabled for the portal, read from preferences; onPrepareOptionsMenu hides
     * submenu entries missing from it.
     */
    JsonArray communityTypes;
    /**
     * Number of drafts shown on the menu badge; a successful delete lowers it by one.
     */
    int alertCount;

    RecyclerView draftsRecyclerView;
    
    private AddEditTopicViewModel addEditViewModel;
    TopicDetailsViewModel topicDetailsViewModel;

    /**
     * Written to the saved state under "camUri" only when non-null.
     */
    Uri cameraUri;

    /**
     * Kept from onCreateOptionsMenu so loadTopic and the tag dialog can change item icons and
     * titles; it is null until the menu is first created.
     */
    Menu optionsMenu;
    /**
     * Returned as the "position" extra of the result intent.
     */
    private int position = 0;
    /**
     * Starts as "QUESTION", then is replaced by the preference default, the saved state, a loaded
     * topic or a menu choice.
     */
    private String topicType = "QUESTION";
    private CommunityUtil communityUtil;
    /**
     * 1 marks edit mode; it comes from the "eventType" extra or the saved state.
     */
    private int eventType = 0;
    private View loaderView;
    /**
     * Index of the chosen department row, saved as "communityListPosition".
     */
    private int categoryListPosition;
    /**
     * The tag dialog's watcher sets this to 0 on the first change and stores the field's text as
     * it was before each change under that key in fieldsMap.
     */
    private int pendingIndex = -1;
    private HashMap<String, String> fieldsMap = new HashMap<>();
    private Pattern pattern = null;
    /**
     * Passed to analytics events; onCreate switches it to the edit-topic source in edit mode.
     */
    private ZDeskEvents.SourceOfTheEvent eventSource = ZDeskEvents.SourceOfTheEvent.COMMUNITY_ADD_TOPIC;
    /*
    * Shows the given error message on the title field.
    * */
    private void showTitleError(int errorMsgRes){
        // Posted to the UI thread so callers on any thread can show the error; setting the error
        // before enabling it shows the new text straight away.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                titleLayout.setError(getLocalisedString(errorMsgRes));
                titleLayout.setErrorEnabled(true);
            }
        });
    }

    /*
    * Checks whether the given tags contain a case-insensitive duplicate.
    * */
    private static boolean hasDuplicateTags(String[] tagsArray) {
        // Compares every pair once, trimmed and lower-cased, and stops at the first match. For
        // example [" Java", "java"] returns true; an empty or one-item array returns false.
        for (int first = 0; first < tagsArray.length; first++) {
            for (int second = first + 1; second < tagsArray.length; second++) {
                if (tagsArray[first].trim().toLowerCase().equals(tagsArray[second].trim().toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

    /*
    * Loads given topic's details:
    * 1. Title: used in editing mode,
    * 2. Type & TypeIcon: used in editing and drafts
    * 3. Tags: used in editing and drafts
    * 4. Attachments: used in editing and drafts
    * 5. Category details. used in editing and drafts
    * @Param CommunityTopicEntity: topic details
    * */
    private void loadTopic(final CommunityTopicEntity topic) {

        // Setting topicId here switches checkAndSend from adding a topic to saving this one.
        topicId = topic.getId();
        titleEditText.setText(topic.getSubject());

        // Puts the cursor after the loaded title; this is skipped for an empty subject.
        if (!TextUtils.isEmpty(topic.getSubject())) {
            titleEditText.setSelection(topic.getSubject().length());
        }

        topicType = topic.getType();
        // Only "DISCUSSION" is compared case-sensitively; a type matching none of the four
        // branches leaves the icon as it was.
        if (topicType.equals("DISCUSSION")) {
            optionsMenu.findItem(R.id.desk_sdk_community_idea).setIcon(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_action_topic_type_discussion));
        } else if (topicType.equalsIgnoreCase("IDEA")) {
            optionsMenu.findItem(R.id.desk_sdk_community_idea).setIcon(AppCompatResources.getDrawable(getApplicationContext(),R.drawable.ic_action_topic_type_idea));
        } else if (topicType.equalsIgnoreCase("PROBLEM")) {
            optionsMenu.findItem(R.id.desk_sdk_community_idea).setIcon(AppCompatResources.getDrawable(getApplicationContext(),R.drawable.ic_action_topic_type_problem));
        } else if (topicType.equalsIgnoreCase("QUESTION")) {
            optionsMenu.findItem(R.id.desk_sdk_community_idea).setIcon(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_action_topic_type_question));
        }

        // A loaded topic or draft is submitted as published unless Save as draft is chosen again.
        isDraft = false;

        tags.clear();
        ArrayList<String> tagsList = new ArrayList<>();

        // Tags with empty names are skipped. The loop fills a separate list that then replaces the
        // contents of tags.
        for(CommunityTopicTag tag : topic.getTags()){
            if(!TextUtils.isEmpty(tag.getName())){
                tagsList.add(tag.getName());
            }
        }

        tags.addAll(tagsList);

        // Item 5 is the tag entry; its title reads "edit tags" when tags exist and "add tags"
        // otherwise.
        if (tags.size() > 0){
            optionsMenu.findItem(5).setTitle(DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_tag), getLocalisedString(R.string.DeskPortal_Options_edit_tag), this));
        } else {
            optionsMenu.findItem(5).setTitle(DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_tag), getLocalisedString(R.string.DeskPortal_Options_add_tags), this));
        }

        // Clears the previous attachments and hides their strip before this topic's attachments
        // are loaded.
        attachmentList.clear();
        attachmentsScrollView.setVisibility(View.GONE);

        loadAttachment(topic.getAttachments());

        if (topic.getAttachments().size() > 0) {
            attachmentsHeader.setVisibility(View.VISIBLE);
        }

        // The header count is taken after loading, so it reflects the attachments that
        // loadAttachment put into attachmentList.
        attachmentsHeader.setText(getString(R.string.DeskPortal_Label_form_attachments, attachmentList.size()));

        // For a top-level category the topic's category is selected. For a sub-category its id is
        // kept in subCategoryId and the parent is selected, so the department listener can then
        // choose that sub-category row.
        topicDetailsViewModel.getCategoryForId(topic.getCategoryId()).observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                CommunityCategoryEntity entity = (CommunityCategoryEntity)object;
                if(entity!=null) {
                    if (TextUtils.isEmpty(entity.getParentCategoryId())) {
                        loadCategories(topic.getCategoryId());
                    } else {
                        subCategoryId = entity.getId();
                        loadCategories(entity.getParentCategoryId());
                    }
                }
            }
        });

        // typedContent is set as well so that onBackPressed treats the form as not empty.
        typedContent = topic.getContent();
        content.setThreadContent(typedContent,true);
    }

    /*
    * Fetches category details from db then sets the category spinner's values from the list and selects the given category, or the first one.
    * Also, it updates the values used for sending the topic to the server.
    * @Param - categoryId : Id of the given category.
    * */
    private void loadCategories(final String categoryId) {
        // Each call adds an observer to the categories LiveData, which fills the department
        // spinner whenever the data arrives.
        topicDetailsViewModel.getCategories().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                DeskModelWrapper categoriesWrapper = (DeskModelWrapper) object;
                // Locked categories are dropped first, so the spinner rows and the list share indexes.
                if (categoriesWrapper.getData() != null) ((ArrayList<CommunityCategoryEntity>) categoriesWrapper.getData()).removeIf(CommunityCategoryEntity::isLocked);

                // A null or empty category list means there is nowhere to post, so the screen
                // closes and a toast explains why.
                if (categoriesWrapper.getData() == null || ((ArrayList<CommunityCategoryEntity>) categoriesWrapper.getData()).isEmpty()) {
                    finish();
                    Toast.makeText(AddEditTopicActivity.this, getString(R.string.DeskPortal_Nodatamsg_communities), Toast.LENGTH_SHORT).show();
                } else {

                    // Stored for departmentChosenListener, which reads rows from this wrapper by
                    // spinner index.
                    AddEditTopicActivity.this.categoriesWrapper = categoriesWrapper;

                    List<String> categoryName = new ArrayList<>();

                    for (CommunityCategoryEntity category : AddEditTopicActivity.this.categoriesWrapper.getData()) {
                        if (!category.isLocked()) {
                            categoryName.add(category.getName());
                        }
                    }

                    // The names replace the spinner items without a default row, so row i is
                    // category i.
                    departmentSpinner.setItemsArray(categoryName, false);
                    departmentSpinner.setVisibility(View.VISIBLE);

                    // The list holds the same unlocked categories as the spinner, so the index found
                    // here selects the matching spinner row.
                    for (int startIndex = 0; startIndex < ((ArrayList<CommunityCategoryEntity>) categoriesWrapper.getData()).size(); startIndex++) {
                        // Example: with unlocked categories [A, B] and categoryId B, row 1 is
                        // selected, categoryId stays B and categoryListPosition becomes 1.
                        if (categoryId != null && categoryId.equals((((ArrayList<CommunityCategoryEntity>) categoriesWrapper.getData()).get(startIndex).getId()))) {
                            departmentSpinner.setSelection(startIndex);
                            AddEditTopicActivity.this.categoryId = (((ArrayList<CommunityCategoryEntity>) AddEditTopicActivity.this.categoriesWrapper.getData()).get(startIndex).getId());
                            categoryListPosition = startIndex;
                            return;
                        }
                    }

                    // If no id was given or it matches no unlocked category, the first row is
                    // used.
                    departmentSpinner.setSelection(0);
                    AddEditTopicActivity.this.categoryId = (((ArrayList<CommunityCategoryEntity>) AddEditTopicActivity.this.categoriesWrapper.getData()).get(0).getId());
                    categoryListPosition = 0;
                }
            }
        });
    }

    /*
    * validates whole form's values title, content, attachments check
    * @Returns - true if all good.
    * */
    private boolean validateForm(){
        // Checks run in this order and the first failure stops validation. The title is trimmed
        // first, so "   " counts as empty.
        if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
            showTitleError(R.string.DeskPortal_Errormsg_subject_empty);
            return false;
        } else if (titleEditText.getText().toString().trim().length() > 200) {
            showTitleError(R.string.DeskPortal_Errormsg_title_length_exceeds);
            return false;
        } else if (TextUtils.isEmpty(categoryId)) {
            // No message is shown here; both spinner dividers turn red instead.
            subForumSpinner.setDividerColor(Color.RED);
            departmentSpinner.setDividerColor(Color.RED);
            return false;
        } else if (TextUtils.isEmpty(contentText)) {
            Toast.makeText(AddEditTopicActivity.this, getString(R.string.DeskPortal_Errormsg_content_empty), Toast.LENGTH_SHORT).show();
            return false;
        } else if (attachmentCount > 0) {
            Toast.makeText(AddEditTopicActivity.this, getString(R.string.DeskPortal_Toastmsg_yet_to_upload_attachments), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // The subject is stored trimmed and is what the view model sends.
            subject = titleEditText.getText().toString().trim();

            ArrayList<String> formattedTagList = new ArrayList<>();

            // Drops tags that repeat another one, ignoring case.
            for (String tag : tags) {
                int index = 0;

                // Linear search over the kept tags; the first spelling wins. For example
                // ["Java","java","Kotlin"] becomes ["Java","Kotlin"], while " java" and "java" are
                // both kept because tags are not trimmed here.
                while (index < formattedTagList.size() && !tag.equalsIgnoreCase(formattedTagList.get(index)))
                    index++;

                if (index == formattedTagList.size())
                    formattedTagList.add(tag);
            }

            // tags now refers to the new list, so the request and any later saved state use the
            // filtered tags.
            this.tags = formattedTagList;
            return true;
        }
    }

    /*
    * Hides the keyboard and the editing views and shows the loader view.
    * */
    private void showLoader(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The keyboard is hidden only when some view has focus, since the window token
                // comes from that view.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                // Hides every form part, including the drafts list and the spinner wrapper, so
                // only the loader is visible while the request runs.
                titleLayout.setVisibility(View.GONE);

                content.setVisibility(View.GONE);
                attachmentsHeader.setVisibility(View.GONE);
                attachmentsScrollView.setVisibility(View.GONE);
                draftsRecyclerView.setVisibility(View.GONE);
                findViewById(R.id.spinner_wrapper).setVisibility(View.GONE);

                loaderView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void submitEditedTopic(){
        // The category is passed as null because a category change on an existing topic goes
        // through moveTopic in checkAndSend first.
        addEditViewModel.saveTopic(topicId,subject,contentText,topicType,null,isDraft,tags,DeskCommonUtil.getInstance().getAttachmentIdsListToSend(attachmentList)).observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                DeskModelWrapper<CommunityTopicEntity> wrapper = (DeskModelWrapper<CommunityTopicEntity>)object;

                // On failure the update-failure text is set before handleError, which uses
                // serverErrorMsgRes.
                if(wrapper.getException()!=null){
                    serverErrorMsgRes = R.string.DeskPortal_Toastmsg_topic_update_failure;
                    handleError(wrapper.getException());
                }else {
                    if (wrapper != null) {
                        // On success an analytics event and a toast are fired, and the topic JSON
                        // and position are returned with RESULT_OK.
                        triggerAnEvent(ZDeskEvents.ScreenName.COMMUNITY_NEW_TOPIC,ZDeskEvents.Event.CLICK,eventSource, ZDeskEvents.ActionName.COMMUNITY_ADD_TOPIC_SUBMIT,null,null);
                        Toast.makeText(AddEditTopicActivity.this, getString(R.string.DeskPortal_Toastmsg_topic_update_success), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("topic", new Gson().toJson(wrapper.getData()));
                        intent.putExtra("position", position);
                        intent.putExtra("isEdited", false);
                        setResult(Activity.RESULT_OK, intent);
                    }
                }
                // The screen closes after both success and failure.
                finish();
            }
        });
    }

    /*
    * It validates whole form's values:
    * If topicId is empty, calls add topic implementation, else if a loaded draft's category is changed calls move topic implementation first, then the edit topic implementation.
    * */
    @Override
    protected void checkAndSend(){

        // Nothing is sent unless validateForm passes; it also fills subject and filters tags.
        if (validateForm()) {

            // An empty topicId means a new topic, so categoryId is sent with it.
            if(TextUtils.isEmpty(topicId)){

                // With isdataloading set, invalidating the menu makes onCreateOptionsMenu return
                // false, which hides the menu while the request runs.
                isdataloading = true;
                supportInvalidateOptionsMenu();
                showLoader();

                addEditViewModel.saveTopic(null,subject,contentText,topicType,categoryId,isDraft,tags,DeskCommonUtil.getInstance().getAttachmentIdsListToSend(attachmentList)).observe(this, new Observer() {
                    @Override
                    public void onChanged(@Nullable Object object) {
                        DeskModelWrapper wrapper = (DeskModelWrapper<CommunityTopicEntity>)object;

                        if(wrapper.getException()!=null){
                            serverErrorMsgRes = R.string.DeskPortal_Toastmsg_topic_added_failure;
                            handleError(wrapper.getException());
                        }else {
                            // The result is set only when data came back; the screen still closes
                            // below either way.
                            if (wrapper.getData()!=null) {
                                triggerAnEvent(ZDeskEvents.ScreenName.COMMUNITY_NEW_TOPIC,ZDeskEvents.Event.CLICK,eventSource, ZDeskEvents.ActionName.COMMUNITY_ADD_TOPIC_SUBMIT,null,null);
                                Toast.makeText(AddEditTopicActivity.this, getString(R.string.DeskPortal_Toastmsg_topic_added_success), Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.putExtra("topic", new Gson().toJson(wrapper.getData()));
                                intent.putExtra("position", position);
                                intent.putExtra("isEdited", false);
                                setResult(Activity.RESULT_OK, intent);
                            }
                        }

                        finish();
                    }
                });

            }else{

                isdataloading = true;
                supportInvalidateOptionsMenu();
                showLoader();

                // Only a draft loaded from the list is moved. Example: a draft in category A with
                // category B now chosen is moved to B, then saved. Edit mode leaves draftLoaded
                // false, so it never takes this path.
                if(draftLoaded && !categoryId.equals(draftCategoryId)){

                    addEditViewModel.moveTopic(topicId,categoryId,null).observe(this, new Observer() {
                        @Override
                        public void onChanged(@Nullable Object object) {
                            // A failed move is reported and the screen closes, as a failed save does.
                            if (((DeskModelWrapper) object).getException() != null) {
                                serverErrorMsgRes = R.string.DeskPortal_Toastmsg_topic_update_failure;
                                handleError(((DeskModelWrapper) object).getException());
                                finish();
                                return;
                            }
                            submitEditedTopic();
                        }
                    });

                }else{
                    submitEditedTopic();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {

        // With the drafts list open, back only closes the list.
        if (draftsRecyclerView.getVisibility() == View.VISIBLE) {
            draftsRecyclerView.setVisibility(View.GONE);
            return;
        } else if (TextUtils.isEmpty(titleEditText.getText().toString().trim()) &&
                TextUtils.isEmpty(typedContent) &&
                attachmentList.isEmpty()) {
            super.onBackPressed();
        } else {
            // Otherwise a confirmation dialog is shown before leaving.
            showDialogOnBackPress(ZDeskEvents.ScreenName.COMMUNITY_NEW_TOPIC, eventSource, ZDeskEvents.ActionName.COMMUNITY_ADD_TOPIC_CANCEL);
        }
    }

    /*
    * It loads,
    * (1) Department & sub Category spinners, it triggers load category method and that further loads sub categories if available,
    * (2) If orientation change happens it restores the saved data from the Bundle.
    * (3) If it opened for EditTopic, the topic details passed in the Intent are loaded in onCreateOptionsMenu().
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_topic);

        // attachmentsLinearLayout is the base-class container that uploadAttachments adds to and
        // removes from.
        attachmentsLinearLayout = findViewById(R.id.deskTicketAttachmentLayout);
        skipMenu = true;
        prefUtil = ZohoDeskPrefUtil.getInstance(getApplicationContext());
        communityUtil = CommunityUtil.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The light popup theme is applied only outside dark theme, so overflow menus match the
        // toolbar.
        if(!DeskCommonUtil.isDarkTheme(this)){
            toolbar.setPopupTheme(R.style.deskTheme_Light_PopupOverlay);
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loaderView = findViewById(R.id.desk_sdk_topic_loader);

        // Falls back to 0 (add mode) when the extra is absent.
        eventType = getIntent().getIntExtra("eventType", eventType);

        departmentSpinner = findViewById(R.id.desk_community_topic_department_spinner);
        departmentSpinner.setLabelText(getLocalisedString(R.string.DeskPortal_Helpcenter_section_subheading));
        departmentSpinner.setLabelColor(DeskCommonUtil.getInstance().getAccentColor(this));
        departmentSpinner.setOnItemChosenListener(departmentChosenListener);
        // Touching either spinner hides the keyboard before the dropdown opens.
        departmentSpinner.getSpinner().setOnTouchListener(touchListener);
        departmentSpinner.getDivider().setVisibility(View.GONE);

        subForumSpinner = findViewById(R.id.desk_community_topic_sub_forum_spinner);
        subForumSpinner.setOnItemChosenListener(subForumChosenListener);
        subForumSpinner.setLabelText(getLocalisedString(R.string.DeskPortal_Community_Label_sub_category));
        subForumSpinner.setLabelColor(DeskCommonUtil.getInstance().getAccentColor(this));
        subForumSpinner.getSpinner().setOnTouchListener(touchListener);
        subForumSpinner.getDivider().setVisibility(View.GONE);

        titleLayout = findViewById(R.id.desk_sdk_community_topic_title_layout);
        titleLayout.getEditText().setOnFocusChangeListener(attachViewClearListener);

        draftsRecyclerView = findViewById(R.id.desk_sdk_community_topic_drafts);
        draftsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Passing this as the contract routes draft-row taps and deletes to
        // onDraftsListItemClicked and onDraftsItemDeleteClicked.
        draftsRecyclerView.setAdapter(new CommunityTopicsAdapter(draftsRecyclerView, loadMoreListener, this, DeskCommonUtil.getColorMap()));

        TextView attachmentHeader = findViewById(R.id.desk_sdk_attachment_bar);
        configureAttachHeader(attachmentHeader);

        attachmentsScrollView = findViewById(R.id.deskTicketAttachmentScrollLayout);
        attachmentLayout = findViewById(R.id.deskTicketAttachmentLayout);
        DeskCommunityDatabase database = DeskCommunityDatabase.getInstance(getApplicationContext());

        // ViewModelProviders ties both view models to this activity. The add/edit model gets the
        // activity and the details model gets the database before any of their calls below.
        topicDetailsViewModel = ViewModelProviders.of(this).get(TopicDetailsViewModel.class);
        addEditViewModel      = ViewModelProviders.of(this).get(AddEditTopicViewModel.class);
        addEditViewModel.activity = this;

        topicDetailsViewModel.database = database;

        ZDRichTextEditor textEditor = findViewById(R.id.desk_sdk_community_topic_content);
        titleEditText               = findViewById(R.id.desk_sdk_community_topic_title);

        // configureWebView sets up the rich text editor that supplies content and contentText to
        // this class.
        configureWebView(textEditor);

        titleEditText.addTextChangedListener(titleWatcher);

        // On recreation the ids, tags, type and mode come back from the bundle, and the editor is
        // refilled from typedContent restored by the base class.
        if(savedInstanceState != null) {

            saveFromInstanceState(savedInstanceState);
            isRestored = true;

            titleEditText.setText(savedInstanceState.getString("title"));
            content.setThreadContent(typedContent,true);

        } else {
            // On first launch the category and the sub-category to preselect come from the intent.
            categoryId = getIntent().getStringExtra("communityCategoryId");
            initialSubCategoryId = getIntent().getStringExtra("communitySubCategoryId");
            subCategoryId = getIntent().getStringExtra("communitySubCategoryId");

            isFromCommunity = getIntent().getBooleanExtra("isFromCommunity", false);

            // New topics start with the portal's default type.
            topicType = prefUtil.getCommunityDefaultType();
        }

        // Edit mode locks both spinners, since a topic's category is not changed here, and clears
        // their drop-down backgrounds.
        if (eventType == 1) {
            departmentSpinner.getSpinner().setEnabled(false);
            subForumSpinner.getSpinner().setEnabled(false);

            departmentSpinner.getSpinner().getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            subForumSpinner.getSpinner().getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            TextView toolbarTitle = findViewById(R.id.desk_title);
            toolbarTitle.setText(R.string.DeskPortal_Community_Title_edit_topic);

            eventSource = ZDeskEvents.SourceOfTheEvent.COMMUNITY_EDIT_TOPIC;

        }

        // A fresh screen starts with an empty editor; a restored one keeps its content.
        if(!isRestored) {
            content.setThreadContent("", true);
        }

        // savedCategoryId wins after recreation because categoryId may by then hold a sub-category
        // id, which matches no department row.
        loadCategories( (!TextUtils.isEmpty(savedCategoryId)) ? savedCategoryId : categoryId );

        attachKeyboardListeners(findViewById(R.id.desk_sdk_reply_layout));

        // Loads the first page of drafts from index 1. A full page of 5 means more may exist, so
        // load-more stays enabled.
        addEditViewModel.loadTopics(1).observe(this,new Observer<DeskTopicsList>() {
            @Override
            public void onChanged(@Nullable DeskTopicsList data) {

                alertCount = data.getCount();
                // The badge shows once the menu is prepared again with the count (edit mode hides it).
                if (alertCount > 0 && eventType != 1) supportInvalidateOptionsMenu();

                ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).addItems(data.getData());
                ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).setLoadMoreListener(loadMoreListener);
                ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).setHasLoadMoreData(data.getData().size() == 5);
                ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).setLoadMoreFinished();
            }
        });
        // Read before the menu is prepared, where it hides disabled topic types.
        communityTypes = prefUtil.getCommunityTypes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so later code can reach items by id.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.activity_add_edit_topic, menu);

        SubMenu subMenu = menu.findItem(R.id.desk_sdk_community_idea).getSubMenu();

        // The four types go in group 1 in the order discussion, question, idea, problem.
        subMenu.add(1, R.id.add_topic_type_discussion, 0, DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_menu_discussion), getLocalisedString(R.string.DeskPortal_Community_topic_type_discussions),this));
        subMenu.add(1, R.id.add_topic_type_question, 1, DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_menu_questions),getLocalisedString(R.string.DeskPortal_Community_topic_type_question),this));
        subMenu.add(1, R.id.add_topic_type_idea, 2, DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_menu_idea), getLocalisedString(R.string.DeskPortal_Community_topic_type_idea),this));
        subMenu.add(1, R.id.add_topic_type_problem, 3, DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_menu_problem),getLocalisedString(R.string.DeskPortal_Community_topic_type_problem),this));

        menu.findItem(R.id.desk_sdk_community_idea).setIcon(CommunityUtil.getTopicIcon(this, topicType));

        // Items 4 (save as draft) and 5 (tags) are looked up by these numeric ids in
        // onOptionsItemSelected and onPrepareOptionsMenu.
        menu.add(0, 4, 4, getLocalisedString(R.string.DeskPortal_Options_save_as_draft));
        menu.add(0, 5, 5, DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_tag), getLocalisedString(R.string.DeskPortal_Options_add_tags),this));

        if (tags.size() > 0){
            menu.findItem(5).setTitle(DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_tag), getLocalisedString(R.string.DeskPortal_Options_edit_tag),this));
        }

        menu.add(0, com.zoho.desk.common.asap.base.R.id.open_camera, 6, getLocalisedString(R.string.DeskPortal_Options_camera));
        menu.add(0, com.zoho.desk.common.asap.base.R.id.desk_ticket_attach_newfiles, 7, getLocalisedString(R.string.DeskPortal_Options_attach_files));

        // The edit topic is loaded here, after the items loadTopic updates exist. It is skipped on
        // restore so the bundle's values are not overwritten by the original topic.
        if (eventType == 1 && !isRestored) {
            CommunityTopicEntity entity = new Gson().fromJson(getIntent().getStringExtra("forumData"), new TypeToken<CommunityTopicEntity>() {
            }.getType());
            if (entity != null) {
                loadTopic(entity);
            }
        }

        // During a send, returning false keeps the menu from showing.
        if (isdataloading) {
            return false;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void sendAction() {
        // Only asks the editor for its HTML. Save as draft makes the same call after setting
        // isDraft, so the two paths differ only in that flag.
        content.getHtmlContent();
    }

    @Override
    public void onDraftsListItemClicked(final String topicId) {

        // The list is closed before the dialog, because loading a draft replaces what is in the
        // form.
        draftsRecyclerView.setVisibility(View.GONE);

        DeskCommonUtil.getAlertDialog(this, getString(R.string.DeskPortal_Label_back_press_alert_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // When the topic arrives, draftLoaded and draftCategoryId are set before loadTopic
                // so that checkAndSend can later tell whether the category changed.
                topicDetailsViewModel.getTopic(topicId,false).observe(AddEditTopicActivity.this, new Observer() {
                    @Override
                    public void onChanged(@Nullable Object object) {

                        DeskModelWrapper<CommunityTopicEntity> wrapper = (DeskModelWrapper<CommunityTopicEntity> )object;
                        if(wrapper.getData()!=null){
                            CommunityTopicEntity topic = wrapper.getData();
                            draftLoaded = true;
                            draftCategoryId = topic.getCategoryId();
                            loadTopic(topic);
                        }

                    }
                });

            }
        }).create().show();
    }

    @Override
    public void onDraftsItemDeleteClicked(final String topicId, int position) {

        DeskCommonUtil.getAlertDialog(this, getString(R.string.DeskPortal_Label_delete_topic_alert_msg), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // On success the row at position is removed and the adapter notified, and the
                // badge count drops by one and the menu is rebuilt to show it.
                addEditViewModel.deleteTopic(topicId,null).observe(AddEditTopicActivity.this, new Observer() {
                    @Override
                    public void onChanged(@Nullable Object object) {

                        DeskModelWrapper wrapper = (DeskModelWrapper)object;

                        if(wrapper.getException()!=null){
                            serverErrorMsgRes = R.string.DeskPortal_Toastmsg_main_topic_delete_failure;
                            handleError(wrapper.getException());
                        }else{
                            Toast.makeText(AddEditTopicActivity.this, getString(R.string.DeskPortal_Toastmsg_main_topic_deleted_success), Toast.LENGTH_SHORT).show();
                            ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).items.remove(position);
                            draftsRecyclerView.getAdapter().notifyItemRemoved(position);
                            alertCount--;
                            supportInvalidateOptionsMenu();
                        }

                    }
                });

                // The dialog closes right after the delete starts, without waiting for the result.
                dialog.dismiss();
            }
        }).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The keyboard is hidden for every menu choice before it is handled.
        checkAndHideKeyboard();

        // Home follows the same rules as the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }else if (item.getItemId() == 4) {
            isDraft = true;
            content.getHtmlContent();
        } else if (item.getItemId() == 5) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View promptView = layoutInflater.inflate(R.layout.layout_topic_add_edit_tag, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            if(DeskCommonUtil.isDarkTheme(this)){
                alertDialogBuilder = new AlertDialog.Builder(this,R.style.desk_AlertDialog_Dark);
            }

            alertDialogBuilder.setView(promptView);

            final EditText addTag = promptView.findViewById(R.id.editTextDialogUserInput);

            // Before each edit the current text is stored in fieldsMap under the key of
            // pendingIndex.
            addTag.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    String inputText = addTag.getText().toString();
                    if (!inputText.isEmpty()) {
                        if (pendingIndex == -1) {
                            pendingIndex = 0;
                        }
                        fieldsMap.put("" + pendingIndex, inputText);
                    }
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });

            // Existing tags are shown comma-joined, so ["a","b"] appears as "a,b".
            if (tags.size() > 0) {
                StringBuffer tagStr = new StringBuffer();
                for (String tag : tags) {
                    if (tagStr.length() > 0) {
                        tagStr.append(",");
                    }
                    tagStr.append(tag);
                }
                addTag.setText(tagStr);
            }

            // set dialog buttons
            alertDialogBuilder
                    .setCancelable(false)
                    .setNegativeButton(getLocalisedString(R.string.DeskPortal_Options_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).setPositiveButton(getLocalisedString(R.string.DeskPortal_Options_done), null);
            final AlertDialog d = alertDialogBuilder.create();
            d.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Empty input shows an error on the field and keeps the dialog open.
                            if (TextUtils.isEmpty(addTag.getText())) {
                                addTag.setError("Invalid Answer");
                                return;
                            }

                            ArrayList<String> enteredTags = new ArrayList<>();
                            // Tags are split on commas without trimming, and String.split drops
                            // trailing empty parts. For example "a, b," becomes ["a"," b"], while
                            // ",a" keeps a leading "".
                            for (String tag : addTag.getText().toString().split(",")) {
                                enteredTags.add(tag);
                            }
                            tags = enteredTags;

                            // Item 5's title is refreshed to match whether tags now exist.
                            if (tags.size() > 0) {
                                optionsMenu.findItem(5).setTitle(DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_tag), getLocalisedString(R.string.DeskPortal_Options_edit_tag), AddEditTopicActivity.this));
                            } else {
                                optionsMenu.findItem(5).setTitle(DeskCommonUtil.menuIconWithText(AppCompatResources.getDrawable(getApplicationContext(), R.drawable.ic_tag), getLocalisedString(R.string.DeskPortal_Options_add_tags), AddEditTopicActivity.this));
                            }

                            d.dismiss();
                        }
                    });
                }
            });
            d.show();

        } else if (item.getItemId() == R.id.add_topic_type_discussion) {
            // Only the type is chosen here; the toolbar icon is updated after the branches.
            topicType = "DISCUSSION";
        } else if (item.getItemId() == R.id.add_topic_type_idea) {
            topicType = "IDEA";
        } else if (item.getItemId() == R.id.add_topic_type_problem) {
            topicType = "PROBLEM";
        } else if (item.getItemId() == R.id.add_topic_type_question) {
            topicType = "QUESTION";
        }

        // Runs after every choice, so the type icon always matches topicType.
        optionsMenu.findItem(R.id.desk_sdk_community_idea).setIcon(CommunityUtil.getTopicIcon(this, topicType));

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The badge's click toggles the drafts list. Focus is cleared before the list opens so the
        // keyboard does not stay over it.
        FrameLayout alertCountLayout = (FrameLayout) menu.findItem(R.id.desk_ticket_notification).getActionView();
        alertCountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndHideKeyboard();

                if (draftsRecyclerView.isShown()) {
                    draftsRecyclerView.setVisibility(View.GONE);
                } else {
                    View currentView = getCurrentFocus();
                    if (currentView != null) {
                        currentView.clearFocus();
                    }
                    draftsRecyclerView.setVisibility(View.VISIBLE);
                }

            }
        });

        // The badge item is made visible only when at least one draft exists.
        if (alertCount > 0) {
            menu.findItem(R.id.desk_ticket_notification).setVisible(true);
        }

        // Edit mode hides the drafts badge, Save as draft and tags, whatever the count.
        if (eventType == 1) {
            menu.findItem(R.id.desk_ticket_notification).setVisible(false);
            menu.findItem(4).setVisible(false);
            menu.findItem(5).setVisible(false);

        }

        TextView textView = alertCountLayout.findViewById(R.id.view_alert_count_textview);
        textView.setText(String.valueOf(alertCount));

        // The camera option is hidden on devices without a camera.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            menu.findItem(com.zoho.desk.common.asap.base.R.id.open_camera).setVisible(false);
        }

        // Each topic type missing from the enabled types is hidden; when the types are null all
        // four stay.
        if(communityTypes!=null) {
            if (!communityTypes.contains(new JsonPrimitive("DISCUSSION"))) {
                menu.findItem(R.id.add_topic_type_discussion).setVisible(false);
            }
            if (!communityTypes.contains(new JsonPrimitive("IDEA"))) {
                menu.findItem(R.id.add_topic_type_idea).setVisible(false);
            }
            if (!communityTypes.contains(new JsonPrimitive("QUESTION"))) {
                menu.findItem(R.id.add_topic_type_question).setVisible(false);
            }
            if (!communityTypes.contains(new JsonPrimitive("PROBLEM"))) {
                menu.findItem(R.id.add_topic_type_problem).setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The editor restores its own state before the base class restores the rest.
        content.restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Focuses the title only when no other view has focus, so a focused editor keeps it on
        // resume.
        if (getCurrentFocus() == null) {
            titleEditText.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in saveFromInstanceState, and "title" in onCreate; the names
        // must stay in step across all of them.
        outState.putString("communityCategoryId", categoryId);
        outState.putString("communitySubCategoryId", subCategoryId);
        outState.putBoolean("isFromCommunity", isFromCommunity);
        outState.putInt("communityListPosition", categoryListPosition);
        outState.putStringArrayList("tags", tags);
        outState.putString("type", topicType);
        outState.putString("communityTopicId", topicId);
        outState.putInt("eventType", eventType);
        outState.putString("title", String.valueOf(titleEditText.getText()));
        outState.putString("categoryIdOrientationChange", savedCategoryId);
        outState.putString("subCategoryIdOrientationChange", savedSubCategoryId);
        if (cameraUri != null) {
            outState.putString("camUri", cameraUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void saveFromInstanceState(Bundle savedInstanceState) {
        // The base class restores its state first, and then this class's own fields are read.
        super.saveFromInstanceState(savedInstanceState);
        categoryId = savedInstanceState.getString("communityCategoryId");
        subCategoryId = savedInstanceState.getString("communitySubCategoryId");
        categoryListPosition = savedInstanceState.getInt("communityListPosition");
        tags = savedInstanceState.getStringArrayList("tags");
        topicType = savedInstanceState.getString("type");
        // Defaults to 0, add mode, when the key is missing.
        eventType = savedInstanceState.getInt("eventType",0);
        topicId = savedInstanceState.getString("communityTopicId");
        savedCategoryId = savedInstanceState.getString("categoryIdOrientationChange");
        savedSubCategoryId = savedInstanceState.getString("subCategoryIdOrientationChange");
    }

    @Override
    public void uploadAttachments(final String fileName, final String permaLink, final Uri fileUri, final View failedView, final int index, final View layoutView) {

        // The index goes with the request and comes back as attachIndex, which is used to find the
        // pending entry.
        addEditViewModel.uploadAttachment(permaLink,fileUri,index).observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object object) {
                DeskAttachmentModelWrapper wrapper = (DeskAttachmentModelWrapper) object;

                // On failure the upload's own view and pending entry are dropped (the list stays
                // shown while rows remain) and both counters move on, so sending is not blocked
                // waiting for a failed upload.
                if(wrapper.getException()!=null){

                    serverErrorMsgRes = R.string.DeskPortal_Errormsg_upload_attachment_general;
                    handleError(wrapper.getException());
                    attachmentListTobeUploaded.remove(wrapper.getAttachIndex());
                    attachmentsLinearLayout.removeView(layoutView);
                    attachmentsLinearLayout.setVisibility(attachmentsLinearLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                    uploadAttachmentIndex = uploadAttachmentIndex + 1;
                    attachmentCount = attachmentCount - 1;
                }else{
                    if (wrapper.getData() != null){
                        // Only an entry still pending is moved to attachmentList, at
                        // uploadAttachmentIndex, and its spinner hidden; otherwise only the index
                        // advances.
                        if(attachmentListTobeUploaded.get(wrapper.getAttachIndex()) != null){
                            attachmentListTobeUploaded.remove(wrapper.getAttachIndex());
                            attachmentList.put(uploadAttachmentIndex, wrapper.getData());
                            layoutView.findViewById(R.id.desk_sdk_upload_progress).setVisibility(View.GONE);
                            uploadAttachmentIndex = uploadAttachmentIndex+ 1;
                            attachmentCount = attachmentCount - 1;
                        }else{
                            uploadAttachmentIndex++;
                        }
                    }

                }
                // The header counts pending plus finished uploads. For example, 2 pending and 1
                // done shows 3.
                attachmentsHeader.setText(getString(R.string.DeskPortal_Label_form_attachments, (attachmentListTobeUploaded.size() + attachmentList.size())));
            }
        });

    }

    DeskLoadmoreAdapter.OnLoadMoreListener loadMoreListener = new DeskLoadmoreAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // The next page starts after the loaded rows. For example, 5 loaded rows request from
            // index 6.
            int size = ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).items.size();
            addEditViewModel.loadTopics(size+1).observe(AddEditTopicActivity.this,new Observer() {
                @Override
                public void onChanged(@Nullable Object object) {
                    // The new page is appended, and load-more stays on only for a full page of 5.
                    DeskTopicsList data = (DeskTopicsList)object;

                    ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).addItems(data.getData());
                    ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).setLoadMoreListener(loadMoreListener);
                    ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).setHasLoadMoreData(data.getData().size() == 5);
                    ((CommunityTopicsAdapter)draftsRecyclerView.getAdapter()).setLoadMoreFinished();
                }
            });
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            checkAndHideKeyboard();
            // Returning false lets the spinner still handle the touch after the keyboard is
            // hidden.
            return false;
        }
    };

    private DeskLabelTextSpinner.OnItemChosenListener departmentChosenListener = new DeskLabelTextSpinner.OnItemChosenListener() {
        @Override
        public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, final int itemPosition, long itemId) {
            // categoryId first points at the department; a sub-category match below may replace
            // it.
            categoryId = categoriesWrapper.getData().get(itemPosition).getId();
            savedCategoryId = categoriesWrapper.getData().get(itemPosition).getId();
            categoryListPosition = itemPosition;

            // Observes the sub-categories of the chosen department.
            topicDetailsViewModel.getSubCategories(categoriesWrapper.getData().get(itemPosition).getId()).observe(AddEditTopicActivity.this, new Observer() {
                @Override
                public void onChanged(@Nullable Object object) {

                    List<CommunityCategoryEntity> categories = (List)object;

                    // When every sub-category is locked, the sub-forum spinner is left as it was
                    // and categoryId stays the department.
                    if (categories.size() > 0) {

                        List<CommunityCategoryEntity> subCatList = new ArrayList<>();
                        List<String> subCatNames = new ArrayList<>();

                        for (int index = 0; index < categories.size(); index++) {
                            if (!categories.get(index).isLocked()) {
                                subCatNames.add(categories.get(index).getName());
                                subCatList.add(categories.get(index));
                            }
                        }

                        subCategories = (ArrayList<CommunityCategoryEntity>)subCatList;

                        if (subCatNames.size() > 0) {
                            subForumSpinner.setItemsArray(subCatNames, false);
                            subForumSpinner.setVisibility(View.VISIBLE);

                            // At each row subCategoryId is checked before savedSubCategoryId, and
                            // the first match selects that row and becomes categoryId.
                            for (int index = 0; index < subCategories.size(); index++) {

                                if (subCategoryId != null && subCategoryId.equals(subCategories.get(index).getId())) {
                                    subForumSpinner.setSelection(index);
                                    categoryId = subCategories.get(index).getId();
                                    return;
                                }

                                if (savedSubCategoryId != null && savedSubCategoryId.equals(subCategories.get(index).getId())) {
                                    subForumSpinner.setSelection(index);
                                    categoryId = subCategories.get(index).getId();
                                    return;
                                }
                            }
                            // With no match the first unlocked sub-category is used.
                            categoryId = subCategories.get(0).getId();
                            subForumSpinner.setSelection(0);
                        }
                    } else {
                        // INVISIBLE keeps the spinner's space in the layout; the topic goes to the
                        // department itself.
                        subForumSpinner.setVisibility(View.INVISIBLE);
                        categoryId = categoriesWrapper.getData().get(itemPosition).getId();
                    }
                }
            });
        }

        @Override
        public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {
        }
    };

    private DeskLabelTextSpinner.OnItemChosenListener subForumChosenListener = new DeskLabelTextSpinner.OnItemChosenListener() {
        @Override
        public void onItemChosen(View labelSpinner, AdapterView<?> adapterView, View itemView, int itemPosition, long itemId) {
            // The chosen sub-category becomes the target, and is kept for restoring after
            // recreation.
            categoryId = subCategories.get(itemPosition).getId();
            savedSubCategoryId = subCategories.get(itemPosition).getId();
        }

        @Override
        public void onNothingChosen(View labelSpinner, AdapterView<?> adapterView) {
        }
    };

    private TextWatcher titleWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Validates while typing. An empty title shows the add-title hint rather than the
            // submit error, and more than 200 trimmed characters shows the length error.
            if (TextUtils.isEmpty(charSequence.toString().trim())) {
                showTitleError(R.string.DeskPortal_Lable_add_title);
            } else if (charSequence.toString().trim().length() > 200) {
                showTitleError(R.string.DeskPortal_Errormsg_title_length_exceeds);
            } else {
                // A valid title clears the error shown by either check.
                titleLayout.setErrorEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

}
