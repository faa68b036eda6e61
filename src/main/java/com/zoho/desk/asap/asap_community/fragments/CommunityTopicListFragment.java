/*
 * Shows a community forum's topics as a paged list, with a spinner to pick a sub forum, a popup to
 * filter by topic type and a button to add a topic. onCreate reads the arguments that newInstance
 * packed, and onCreateView builds the views and the filter popup. onActivityCreated then reads the
 * sub forums from the local category table and either shows one forum title or fills the spinner.
 * Picking a forum goes through openTopicsList and picking a filter goes through
 * filterMenuClickListener, and both request topics in fetchAndObserveTopicsList, whose LiveData
 * results land in setForumList. The fields mSubCategId, mTopicsType and isFromLoadMore are shared
 * by the paging listener, the observer and the adapter, and onSaveInstanceState and
 * saveFromInstanceState carry them across an orientation change.
 */
package com.zoho.desk.asap.asap_community.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.adapters.CommunitySubCategoryAdapter;
import com.zoho.desk.asap.asap_community.adapters.CommunityTopicsAdapter;
import com.zoho.desk.asap.asap_community.activities.AddEditTopicActivity;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicEntity;
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase;
import com.zoho.desk.asap.asap_community.repositories.CommunityRepository;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.asap_community.utils.CommunityUtil;
import com.zoho.desk.asap.asap_community.viewmodels.CommunityCategoryViewModel;
import com.zoho.desk.asap.asap_community.viewmodels.TopicListViewModel;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.fragments.DeskBaseFragment;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.common.utils.ZDeskEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the adapter contract so the topics adapter can report item clicks back here;
 * onCreateView sets the adapter's topicListContract to this fragment.
 */
public class CommunityTopicListFragment extends CommunityBaseFragment implements CommunityFragmentContract.TopicListFragmentAdapterContract {

    /**
     * Supplies one LiveData per topics request; retry clears its stored topicsLiveData before
     * asking again.
     */
    private TopicListViewModel mTopicsListViewModel;

    /**
     * The six entries of the filter popup; checkAndSetSelectedDrawable gives the selected look to
     * exactly one of them.
     */
    private TextView topicsAll,discussions,announcement,idea,problem,question;
    /**
     * Theme's selectable background, used for every unselected filter entry.
     */
    private Drawable drawableFromTheme;
    /**
     * A ColorDrawable, which is how checkAndResetDrawable recognises the currently selected entry.
     */
    private Drawable selectedDrawable;
    private int selectedTextColor;
    private int textColorFromTheme;
    /**
     * Page size for each request; a response with at least this many items is treated as having
     * more pages.
     */
    private int topicsLimit = 20;
    /**
     * Offset for the next page. A filter change resets it to 0, and load more sets it to the
     * layout manager's item count minus one.
     */
    private int totalItemCount = 0;
    /**
     * Null means all topic types; otherwise one of DISCUSSION, ANNOUNCEMENT, IDEA, PROBLEM or
     * QUESTION.
     */
    private String mTopicsType = null;
    private View.OnClickListener addNewTopic;
    private View.OnClickListener mFilterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFilterMenu(view);
        }
    };
    /**
     * Acts only when the retry control inside the clicked view is visible, so taps on a hidden
     * retry area do nothing.
     */
    private View.OnClickListener mRetryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.findViewById(R.id.desk_community_retry).getVisibility() == View.VISIBLE) {
                retry();
            }
        }
    };
    private RecyclerView mCommunityTopicsRecyclerView;
    private CommunityTopicsAdapter mCommunityTopicsAdapter;
    private LinearLayoutManager mLayoutManager;
    private String mCategoryId;

    private View mProgressBar;
    private PopupWindow pw;
    /**
     * Set in onCreate when state is restored. It keeps the restored filter in openTopicsList,
     * suppresses the sub forum analytics event and the scroll to top, and the first setForumList
     * clears it.
     */
    private boolean isFromOrientationChange = false;
    private boolean isDataLoaded = false;
    private Spinner mDeskSpinner;
    /**
     * Spinner position last chosen, or -1 before any choice; it is saved and restored so the same
     * forum is reselected.
     */
    private int mSubCategoryListSelectedIdx = -1;
    private boolean subForumHasPermToRespond=true;
    /**
     * Id of the forum whose topics are listed. It equals mCategoryId when the parent forum or the
     * "all" entry is shown.
     */
    private String mSubCategId;
    /**
     * True between a load more request and the next fresh fetch, so setForumList appends instead
     * of replacing.
     */
    private boolean isFromLoadMore;
    private String mSubCategoryName;
    int mPostCount;
    boolean isLocked, isSubForumLocked;
    private TextView mForumTitle;
    private DeskBaseFragment.DeskRecyclerViewScrollListener scrollListener;
    private FloatingActionButton floatingActionButton;
    private boolean hasPermToPost, hasPermToRespond;
    private boolean subForumHasPermToPost;
    private View mRootView;
    private View topBar;
    /**
     * Becomes true after AddEditTopicActivity returns OK, and the host reads it through
     * shouldNotifyList.
     */
    private boolean notifyList;
    private String selectedForumName;
    /**
     * Marks the spinner selection right after the adapter is set, so its analytics event is
     * reported as AUTO_NAVIGATE rather than CLICK.
     */
    private boolean isInitTrigger = false;
    /**
     * False when the parent forum is locked, or when no sub forum is both unlocked and open for
     * posting; it hides the add button while the "all" entry is selected.
     */
    private boolean isUnLockedForumAvailable = true;

    /**
     * Only ever hides the button. The spinner listener makes it visible first and then lets this
     * method undo that when posting is not allowed.
     */
    private void checkAndHideAddTopicFAB(String categoryId, boolean isLocked, boolean hasPermToPost) {
        // The empty branch leaves the add button visible. The button is hidden when the forum or
        // sub forum is locked, the user is signed out, posting is not allowed, or the config
        // forbids adding topics. It is also hidden when the "all" entry is selected and no sub
        // forum is open for posting. That last check compares the ids as object references.
        if (!this.isLocked && !isLocked && prefUtil.isUserSignedIn() && hasPermToPost && !(mCategoryId == categoryId && !isUnLockedForumAvailable)
                && (CommunityUtil.getInstance().config == null || CommunityUtil.getInstance().config.isTopicAddAllowed())) {
        } else {
            // Tells the scroll listener not to bring the button back when the list scrolls.
            scrollListener.canShow(false);
            floatingActionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only the selected entry has a ColorDrawable background, so this resets just that entry to
     * the theme background and text color.
     */
    private void checkAndResetDrawable(TextView view, Drawable drawableFromTheme) {
        if (view.getBackground() instanceof ColorDrawable) {
            view.setBackground(drawableFromTheme);
            view.setTextColor(textColorFromTheme);
        }
    }

    /**
     * Clears the old selection first, then marks the entry that matches mTopicsType; a null or
     * unrecognised type marks the "all" entry.
     */
    private void checkAndSetSelectedDrawable() {
        checkAndResetDrawable(topicsAll, drawableFromTheme);
        checkAndResetDrawable(discussions, drawableFromTheme);
        checkAndResetDrawable(announcement, drawableFromTheme);
        checkAndResetDrawable(idea, drawableFromTheme);
        checkAndResetDrawable(problem, drawableFromTheme);
        checkAndResetDrawable(question, drawableFromTheme);

        TextView selectedTextView;
        if("ANNOUNCEMENT".equals(mTopicsType))          selectedTextView = announcement;
        else if("IDEA".equals(mTopicsType))             selectedTextView = idea;
        else if("PROBLEM".equals(mTopicsType))          selectedTextView = problem;
        else if("QUESTION".equals(mTopicsType))         selectedTextView = question;
        else if("DISCUSSION".equals(mTopicsType))         selectedTextView = discussions;
        else                                       selectedTextView = topicsAll;

        selectedTextView.setBackground(selectedDrawable);
        selectedTextView.setTextColor(selectedTextColor);
    }

    /**
     * Always requests the first page, starting at 1 with topicsLimit items, for the current
     * mSubCategId. Each call attaches a new observer tied to this fragment's lifecycle.
     */
    private void fetchAndObserveTopicsList(String topicType, boolean refresh) {
        mTopicsListViewModel.getTopics(mSubCategId, 1, topicsLimit, topicType, refresh)
                .observe(this, new Observer<DeskModelWrapper<List<CommunityTopic>>>(){
                    @Override
                    public void onChanged(DeskModelWrapper<List<CommunityTopic>> topicsResponse) {
                        // hasMoreData is true when the page is full: with a limit of 20, a
                        // response of 20 items gives true and 12 items gives false.
                        setForumList(topicsResponse, topicsLimit, topicType,
                                topicsResponse.getData() != null && topicsResponse.getData().size() >= topicsLimit);
                    }
                });

        // Cleared so the next response for this request is treated as a first page and replaces
        // the adapter's contents.
        isFromLoadMore = false;
    }

    /**
     * Packs the forum id, name, post count, lock state and permissions under the keys that
     * onCreate reads back; the two sides must use the same keys.
     */
    public static CommunityTopicListFragment newInstance(String categoryId,
                                                 String subCategoryName, int count,
                                                 boolean isLocked, boolean hasPermToPost, boolean hasPermToRespond) {
        CommunityTopicListFragment frag = new CommunityTopicListFragment();
        Bundle args = new Bundle();
        args.putString("communityCategoryId", categoryId);
        args.putString("communitySubCategoryName", subCategoryName);
        args.putInt("communityPostCount", count);
        args.putBoolean("communityIsLocked",isLocked);
        args.putBoolean("hasPermToPost",hasPermToPost);
        args.putBoolean("hasPermToRespond",hasPermToRespond);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Builds the filter popup. Topic types missing from the community types in preferences are
     * hidden, and a null array leaves every type visible. Each entry refilters only when it
     * differs from the current type, and it always dismisses the popup.
     */
    private void onCreateFilterMenu() {
        View layout = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_topics_filter_menu,mRootView.findViewById(R.id.desk_community_topics_menu_layout));

        JsonArray commTypeArray = prefUtil.getCommunityTypes();

        topicsAll = layout.findViewById(R.id.desk_community_topics_all);
        discussions = layout.findViewById(R.id.desk_community_topics_discussion);
        announcement = layout.findViewById(R.id.desk_community_topics_announcement);
        idea = layout.findViewById(R.id.desk_community_topics_idea);
        problem = layout.findViewById(R.id.desk_community_topics_problem);
        question = layout.findViewById(R.id.desk_community_topics_question);

        if(commTypeArray != null && !commTypeArray.contains(new JsonPrimitive("ANNOUNCEMENT"))) announcement.setVisibility(View.GONE);
        if(commTypeArray != null && !commTypeArray.contains(new JsonPrimitive("DISCUSSION"))) discussions.setVisibility(View.GONE);
        if(commTypeArray != null && !commTypeArray.contains(new JsonPrimitive("QUESTION"))) question.setVisibility(View.GONE);
        if(commTypeArray != null && !commTypeArray.contains(new JsonPrimitive("IDEA"))) idea.setVisibility(View.GONE);
        if(commTypeArray != null && !commTypeArray.contains(new JsonPrimitive("PROBLEM"))) problem.setVisibility(View.GONE);


        // The popup wraps its content and is focusable, so key and touch events go to it while it
        // is open.
        pw = new PopupWindow(layout,
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);

        // Closes the popup window when touched outside of it
        pw.setOutsideTouchable(true);
        pw.setFocusable(true);
        pw.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.list_selector_background));
        topicsAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //For All topics
                if(mTopicsType != null) {
                    // A null label maps to a null type in filterMenuClickListener, which means all
                    // topics.
                    filterMenuClickListener(null);
                }
                pw.dismiss();
            }
        });
        discussions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //For Discussions
                if(!"DISCUSSION".equals(mTopicsType)) {
                    // Passes the localised label, and filterMenuClickListener maps it back to the
                    // type constant by comparing against the same string resources.
                    String label = getString(R.string.DeskPortal_Community_topic_type_discussions);
                    filterMenuClickListener(label);
                }
                pw.dismiss();
            }
        });
        announcement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for Announcements
                if(!"ANNOUNCEMENT".equals(mTopicsType)) {
                    String label = getString(R.string.DeskPortal_Community_topic_type_announcements);
                    filterMenuClickListener(label);
                }
                pw.dismiss();
            }
        });
        idea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for Ideas
                if(!"IDEA".equals(mTopicsType)) {
                    String label = getString(R.string.DeskPortal_Community_topic_type_ideas);
                    filterMenuClickListener(label);
                }
                pw.dismiss();
            }
        });
        problem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for Problems
                if(!"PROBLEM".equals(mTopicsType)) {
                    String label = getString(R.string.DeskPortal_Community_topic_type_problems);
                    filterMenuClickListener(label);
                }
                pw.dismiss();
            }
        });
        question.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //for Questions
                if(!"QUESTION".equals(mTopicsType)) {
                    String label = getString(R.string.DeskPortal_Community_topic_type_questions);
                    filterMenuClickListener(label);
                }
                pw.dismiss();
            }
        });

        checkAndSetSelectedDrawable();
    }

    /**
     * Switches the list to another forum: it hides the error and the list, shows progress and
     * fetches page one. The filter resets to all unless the fragment is restoring after rotation.
     */
    private void openTopicsList(String categId) {
        mErrorLayout.setVisibility(View.GONE);
        mCommunityTopicsRecyclerView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mSubCategId = categId;
        if(!isFromOrientationChange) mTopicsType = null;
        checkAndSetSelectedDrawable();
        fetchAndObserveTopicsList(mTopicsType, false);
    }

    /**
     * Restores the fields written by onSaveInstanceState, key for key. The two reads with defaults
     * keep the current value of a field when its key is missing.
     */
    private void saveFromInstanceState(Bundle savedInstanceState) {
        mCategoryId = savedInstanceState.getString("communityCategoryId");
        mSubCategoryName = savedInstanceState.getString("communitySubCategoryName");
        mPostCount = savedInstanceState.getInt("communityPostCount");
        topicsLimit = savedInstanceState.getInt("topicsLimit");
        totalItemCount = savedInstanceState.getInt("totalItemCount");
        mTopicsType = savedInstanceState.getString("topicsType");
        isDataLoaded = savedInstanceState.getBoolean("isDataLoaded");
        mSubCategId = savedInstanceState.getString("currentSubcateId", mSubCategId);
        mSubCategoryListSelectedIdx = savedInstanceState.getInt("mSubCategSelectedPos",mSubCategoryListSelectedIdx);
        mTopicsType = savedInstanceState.getString("topicsType");
        isLocked=savedInstanceState.getBoolean("isLocked");
        hasPermToPost=savedInstanceState.getBoolean("hasPermToPost");
        hasPermToRespond=savedInstanceState.getBoolean("hasPermToRespond");
        isSubForumLocked = savedInstanceState.getBoolean("isSubForumLocked");
        selectedForumName = savedInstanceState.getString("selectedForumName");
    }

    /**
     * Applies a new type filter. It returns early when the fragment is detached, because getString
     * needs a context. It clears the adapter and offset, requests page one and logs the filter
     * change.
     */
    public void filterMenuClickListener(String label) {
        //Dismissing dialog
        if (!isAdded()) {
            return;
        }
        totalItemCount = 0;
        pw.dismiss();
        mErrorLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mCommunityTopicsRecyclerView.setVisibility(View.GONE);
        mCommunityTopicsAdapter.clearData();
        mCommunityTopicsAdapter.notifyDataSetChanged();

        // Example: a label equal to the "ideas" string resource gives "IDEA"; null or any other
        // label gives null, which lists all types.
        mTopicsType = getString(R.string.DeskPortal_Community_topic_type_discussions).equals(label)? "DISCUSSION" :
                getString(R.string.DeskPortal_Community_topic_type_announcements).equals(label)? "ANNOUNCEMENT" :
                        getString(R.string.DeskPortal_Community_topic_type_ideas).equals(label)? "IDEA" :
                                getString(R.string.DeskPortal_Community_topic_type_problems).equals(label)? "PROBLEM" :
                                        getString(R.string.DeskPortal_Community_topic_type_questions).equals(label)? "QUESTION" : null ;

        checkAndSetSelectedDrawable();

        fetchAndObserveTopicsList(mTopicsType, false);
        triggerAnEvent(ZDeskEvents.ScreenName.COMMUNITY_TOPICS_LIST, ZDeskEvents.Event.CLICK,null, ZDeskEvents.ActionName.COMMUNITY_TOPIC_LIST_FILTER_CHANGE, null, mTopicsType);

    }

    /**
     * Wires the view models and decides how forums are presented once the host activity exists; it
     * needs mCategoryId, which onCreate has set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommunityRepository appRepository = CommunityRepository.getInstance(getContext().getApplicationContext());
        mTopicsListViewModel = ViewModelProviders.of(this).get(TopicListViewModel.class);
        CommunityCategoryViewModel mCommunityCategoryViewModel = ViewModelProviders.of(this).get(CommunityCategoryViewModel.class);
        mCommunityCategoryViewModel.repository = appRepository;
        //get a list of SubCategories
        // This wraps a one-time database result. onChanged runs once with that snapshot when the
        // fragment becomes active.
        MutableLiveData<List<CommunityCategoryEntity>> dataResource = new MutableLiveData();
        // The sub forums are read from the category DAO right here, and the list is then wrapped
        // in LiveData for the observer below.
        dataResource.setValue(mCommunityCategoryViewModel.repository.categoryDao.getSubCategories(mCategoryId));
        dataResource.observe(this, new Observer<List<CommunityCategoryEntity>>() {
            @Override
            public void onChanged(List<CommunityCategoryEntity> subCategList) {
                //setting data result
                if(subCategList.isEmpty()) {
                    //no sub forums, show the forum itself
                    mSubCategId = mCategoryId;
                    // With no sub forums, the parent forum is listed directly under its own name,
                    // and its own lock decides whether posting is possible.
                    mForumTitle.setVisibility(View.VISIBLE);
                    selectedForumName = mSubCategoryName;
                    mForumTitle.setText(mSubCategoryName);
                    fetchAndObserveTopicsList(mTopicsType, false);
                    mDeskSpinner.setVisibility(View.GONE);
                    isUnLockedForumAvailable = !isLocked;
                } else if(subCategList.size()==1) {
                    //only one sub forum, show it directly
                    CommunityCategoryEntity categ = subCategList.get(0);
                    // With one sub forum, that forum is listed directly, and its lock and
                    // permissions replace the parent's for posting and responding.
                    mSubCategId = categ.getId();
                    mForumTitle.setVisibility(View.VISIBLE);
                    selectedForumName = categ.getName();
                    mForumTitle.setText(categ.getName());
                    fetchAndObserveTopicsList(mTopicsType, false);
                    mDeskSpinner.setVisibility(View.GONE);
                    isUnLockedForumAvailable = !categ.isLocked();
                    // A sub forum with null permissions is treated as allowing both posting and
                    // responding.
                    subForumHasPermToPost = categ.getPermissions()==null || categ.getPermissions().contains("POST");
                    subForumHasPermToRespond = categ.getPermissions()==null || categ.getPermissions().contains("RESPOND");
                    // The sub forum's own id is passed, so the "all" check inside only matches
                    // when that id is the same object as mCategoryId.
                    checkAndHideAddTopicFAB(categ.getId(), categ.isLocked(), subForumHasPermToPost);
                } else {
                    //several sub forums, show them in a spinner with an "all" entry first
                    CommunityCategoryEntity allForum = new CommunityCategoryEntity();
                    // A made-up "all" entry built from the parent forum's id, post count, lock and
                    // permission flags, so its spinner view carries the same tags as a real sub
                    // forum.
                    allForum.setName(getString(R.string.DeskPortal_Community_sub_forum_filter_all));
                    allForum.setId(mCategoryId);
                    allForum.setPostCount(mPostCount);
                    allForum.setLocked(isLocked);
                    List<String> permList = new ArrayList<>();
                    if(hasPermToPost) permList.add("POST");
                    if(hasPermToRespond) permList.add("RESPOND");
                    allForum.setPermissions(permList);
                    List<CommunityCategoryEntity> list = new ArrayList<>();
                    list.add(allForum);
                    list.addAll(subCategList);

                    mForumTitle.setVisibility(View.GONE);
                    mDeskSpinner.setVisibility(View.VISIBLE);
                    CommunitySubCategoryAdapter subForumAdap = new CommunitySubCategoryAdapter(getContext(),
                            R.layout.layout_community_sub_category_item, list);
                    mDeskSpinner.setAdapter(subForumAdap);
                    // The spinner fires a selection once its adapter is set; the flag makes that
                    // first event report as automatic.
                    isInitTrigger = true;
                    int unlockedCountForums = 0;
                    // Counts only real sub forums, not the "all" entry, that are unlocked and
                    // allow posting. A result of 0 makes the "all" entry hide the add button.
                    for (CommunityCategoryEntity forum : subCategList) {
                        if(!forum.isLocked()
                                && (forum.getPermissions()==null
                                || forum.getPermissions().contains("POST"))) unlockedCountForums++;
                    }
                    isUnLockedForumAvailable = unlockedCountForums > 0;

                    if(mSubCategoryListSelectedIdx != -1) {
                        // After rotation with the "all" entry selected and a stored forum id, that
                        // forum is reopened directly instead of through a spinner selection.
                        if(isFromOrientationChange && mSubCategoryListSelectedIdx == 0 && !TextUtils.isEmpty(mSubCategId)) {
                            //restore the previously opened forum after orientation change
                            openTopicsList(mSubCategId);
                        } else {
                            mDeskSpinner.setSelection(mSubCategoryListSelectedIdx);
                        }
                    } else {
                        //select the first non empty forum
                        for (int i = 0; i < list.size(); i++) {
                            CommunityCategoryEntity forum = list.get(i);
                            if (forum.getPostCount() > 0) {
                                mDeskSpinner.setSelection(i);
                                break;
                            }
                            // Reached only when no entry had posts; the last pass falls back to
                            // the "all" entry.
                            if(i==list.size()-1) {
                                //if all forums are empty, select all topics
                                mDeskSpinner.setSelection(0);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reacts to any OK result, whatever the request code. It asks the host for a background
        // refresh, flags the list as changed and refetches page one with refresh set.
        if (resultCode == Activity.RESULT_OK) {
            if(getBGRefreshContract() != null) {
                getBGRefreshContract().onBGRefresh(true);
            }
            notifyList = true;
            if(getTopicListFragmentActivityContract() != null) {
                getTopicListFragmentActivityContract().onTopicsListChanged();
            }
            fetchAndObserveTopicsList(mTopicsType, true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate, and it reads mCategoryId and mSubCategId at click time, so the topic
        // is added to whatever forum is selected when the button is tapped.
        addNewTopic = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerAnEvent(ZDeskEvents.ScreenName.COMMUNITY_TOPICS_LIST, ZDeskEvents.Event.CLICK,null, ZDeskEvents.ActionName.COMMUNITY_NEW_TOPIC_CLICK, null, null);
                Intent intent = new Intent(getActivity(), AddEditTopicActivity.class);
                intent.putExtra("communityCategoryId", mCategoryId);
                intent.putExtra("communitySubCategoryId", mSubCategId);
                // Request code 1; onActivityResult does not check it.
                startActivityForResult(intent, 1);
            }
        };
        // When state is being restored, the fields are filled later by saveFromInstanceState in
        // onCreateView, not from the arguments.
        if (savedInstanceState != null) {
            //for orientation changes
            isFromOrientationChange = true;
        } else if(getArguments() != null) {
            mCategoryId = getArguments().getString("communityCategoryId");
            mSubCategoryName = getArguments().getString("communitySubCategoryName");
            mPostCount = getArguments().getInt("communityPostCount");
            isLocked=getArguments().getBoolean("communityIsLocked");
            // The sub forum lock and permissions start as copies of the parent's, and a spinner
            // selection later overrides them.
            isSubForumLocked=isLocked;
            // Missing permission arguments default to true.
            hasPermToPost=getArguments().getBoolean("hasPermToPost", true);
            hasPermToRespond=getArguments().getBoolean("hasPermToRespond", true);
            subForumHasPermToPost = hasPermToPost;
            subForumHasPermToRespond = hasPermToRespond;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.framgent_community_topic_list, container, false);

        mDeskSpinner = mRootView.findViewById(R.id.desk_list_navigation);
        mForumTitle = mRootView.findViewById(R.id.desk_community_topic);

        // Spinner selections drive openTopicsList through the listener defined at the end of this
        // class.
        mDeskSpinner.setOnItemSelectedListener(mDeskCommunityNavigationItemSelectedListener);

        mErrorLayout = mRootView.findViewById(R.id.desk_error_layout);
        emptyMsgResource = R.string.DeskPortal_Nodatamsg_topics;

        View retryView = mErrorLayout.findViewById(R.id.desk_community_retry);
        retryView.setOnClickListener(mRetryClickListener);

        mProgressBar = mRootView.findViewById(R.id.desk_community_topic_progressBar);

        mCommunityTopicsRecyclerView = mRootView.findViewById(R.id.desk_community_topic_recyleview);
        mLayoutManager = new LinearLayoutManager(getContext());
        mCommunityTopicsRecyclerView.setLayoutManager(mLayoutManager);
        // The load more listener is given to the adapter, which calls it when paging is needed.
        mCommunityTopicsAdapter = new CommunityTopicsAdapter(mCommunityTopicsRecyclerView, loadMoreListener, getActivity(), DeskCommonUtil.getColorMap());
        mCommunityTopicsAdapter.hasFab(true);
        mCommunityTopicsRecyclerView.setAdapter(mCommunityTopicsAdapter);
        mCommunityTopicsRecyclerView.setOnTouchListener(hideKeyboardListener);
        mCommunityTopicsAdapter.topicListContract = this;

        View filterView = mRootView.findViewById(R.id.desk_community_topics_filter);
        filterView.setOnClickListener(mFilterClickListener);

        // Restores the state before the filter menu is built, so checkAndSetSelectedDrawable marks
        // the restored type.
        if (isFromOrientationChange)
            saveFromInstanceState(savedInstanceState);

        // The selected entry's background must be a ColorDrawable, because checkAndResetDrawable
        // detects the selection by that type.
        selectedDrawable = new ColorDrawable(DeskCommonUtil.getThemeColor(getContext(), android.R.attr.colorActivatedHighlight, R.color.desk_light_theme_menu_activated));
        int[] attrs = new int[] {R.attr.selectableItemBackground};
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs);
        drawableFromTheme = typedArray.getDrawable(0);
        // The TypedArray is recycled once the single drawable has been read.
        typedArray.recycle();

        selectedTextColor = DeskCommonUtil.getThemeColor(getContext(), android.R.attr.textColorPrimary, R.color.desk_light_theme_textColorPrimary);
        textColorFromTheme = DeskCommonUtil.getThemeColor(getContext(), android.R.attr.textColorPrimary, R.color.desk_light_theme_textColorPrimary);

        onCreateFilterMenu();

        floatingActionButton = mRootView.findViewById(R.id.desk_community_add_topic);

        floatingActionButton.setOnClickListener(addNewTopic);

        // Checks only the parent forum's lock and permission; sub forum checks happen later in
        // checkAndHideAddTopicFAB.
        boolean canAddTopic = prefUtil.isUserSignedIn() && !isLocked && hasPermToPost &&
                (CommunityUtil.getInstance().config == null || CommunityUtil.getInstance().config.isTopicAddAllowed());
        if(!canAddTopic)
            floatingActionButton.setVisibility(View.GONE);
        // The scroll listener gets the same flag, so it controls showing and hiding the button on
        // scroll.
        scrollListener = new DeskBaseFragment.DeskRecyclerViewScrollListener(floatingActionButton, canAddTopic);
        mCommunityTopicsRecyclerView.setOnScrollListener(scrollListener);

        setHasOptionsMenu(true);

        // The search results get their own RecyclerView and layout manager, handed to the base
        // class through setSearchViews.
        searchRecyclerView = mRootView.findViewById(R.id.deskCommunity_search_recycleView);
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getContext());
        searchRecyclerView.setLayoutManager(searchLayoutManager);

        setSearchViews(searchRecyclerView);

        topBar = mRootView.findViewById(R.id.desk_community_topics_count_layout);

        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the same keys that saveFromInstanceState reads; a key added on one side must be
        // added on the other.
        super.onSaveInstanceState(outState);
        outState.putString("communityCategoryId", mCategoryId);
        outState.putString("communitySubCategoryName", mSubCategoryName);
        outState.putInt("communityPostCount", mPostCount);
        outState.putInt("topicsLimit",topicsLimit);
        outState.putInt("totalItemCount",totalItemCount);
        outState.putString("topicsType",mTopicsType);
        outState.putBoolean("isDataLoaded",isDataLoaded);
        outState.putString("currentSubcateId", mSubCategId);
        outState.putInt("mSubCategSelectedPos", mSubCategoryListSelectedIdx);
        outState.putString("topicsType",mTopicsType);
        outState.putBoolean("isLocked",isLocked);
        outState.putBoolean("hasPermToPost",hasPermToPost);
        outState.putBoolean("hasPermToRespond",hasPermToRespond);
        outState.putBoolean("isSubForumLocked",isSubForumLocked);
        outState.putString("selectedForumName",selectedForumName);
    }

    @Override
    protected void onSearchErrorHidden() {
        super.onSearchErrorHidden();
        // The count and filter bar returns once the search error is gone.
        topBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSearchErrorShown() {
        super.onSearchErrorShown();
        // The count and filter bar is hidden while a search error is shown.
        topBar.setVisibility(View.GONE);
    }

    @Override
    public void onTopicItemClicked(String subCategId, String categId, boolean riseErrorIfLocked, String selectedTopic) {
        // The topic arrives as JSON, and it is parsed here only to log its subject.
        CommunityTopicEntity selected = gson.fromJson(selectedTopic, new TypeToken<CommunityTopicEntity>(){}.getType());
        triggerAnEvent(ZDeskEvents.ScreenName.COMMUNITY_TOPICS_LIST, ZDeskEvents.Event.CLICK,ZDeskEvents.SourceOfTheEvent.TOPICS_LIST, ZDeskEvents.ActionName.COMMUNITY_TOPIC_LIST_CLICK, subCategId, selected.getSubject());
        if(getTopicListFragmentActivityContract() != null) {
            // When "all" is selected and the topic belongs to a sub forum, that sub forum's lock
            // is read from the local database; a missing row counts as unlocked.
            if (mSubCategId != null && mSubCategId.equals(mCategoryId) && !mSubCategId.equals(categId)) {
                DeskCommunityDatabase database = DeskCommunityDatabase.getInstance(getContext());
                //all topics is selected and the topic belongs to a sub forum, use that sub forum's lock state
                CommunityCategoryEntity categEnt = database.categoryDao().getCategory(categId);
                if(categEnt != null) riseErrorIfLocked = categEnt.isLocked();
                else riseErrorIfLocked = false;
            }
            String selectedForumName = this.selectedForumName;
            // With "all" or the parent forum selected, the parent forum's name is passed instead
            // of the selected sub forum's name.
            if((!TextUtils.isEmpty(mSubCategId) && mSubCategId.equals(mCategoryId)))    selectedForumName = mSubCategoryName;
            // The topic counts as locked when either the parent forum or the computed sub forum
            // lock says so.
            getTopicListFragmentActivityContract().onTopicItemClicked(subCategId, isLocked || riseErrorIfLocked, subForumHasPermToRespond, mCategoryId, mSubCategId,
                    selectedForumName, selectedTopic, ZDeskEvents.SourceOfTheEvent.TOPICS_LIST);
        }
    }

    /**
     * Shows the filter popup below the anchor, shifted up by the count bar's height so it overlaps
     * that bar. The gravity overload is used only from KitKat on.
     */
    public void openFilterMenu(View anchor) {
        RelativeLayout relativeLayout = mRootView.findViewById(R.id.desk_community_topics_count_layout);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            pw.showAsDropDown(anchor,0, -relativeLayout.getHeight(), Gravity.END);
        } else {
            pw.showAsDropDown(anchor,0, -relativeLayout.getHeight());
        }
    }

    @Override
    protected void retry() {
        mErrorLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        // Clearing the stored LiveData before fetching means the request is made again instead of
        // reusing the failed one.
        mTopicsListViewModel.topicsLiveData = null;
        fetchAndObserveTopicsList(mTopicsType, false);
    }

    /**
     * Receives every topics response. Responses for a filter other than the current mTopicsType
     * are dropped, and the two are compared by reference, which matches because each observer
     * passes back the topicType it was created with.
     */
    public void setForumList(DeskModelWrapper<List<CommunityTopic>> response, int limit, String topicType, boolean hasMoreData) {
        if(!isAdded() || mTopicsType != topicType) return;
        isEmptyPageShowing = false;
        isNoNetWork = false;
        mProgressBar.setVisibility(View.GONE);
        mCommunityTopicsRecyclerView.setVisibility(View.VISIBLE);
        // The number of items already shown when appending a page, otherwise 0.
        final int currentSize = isFromLoadMore? mCommunityTopicsAdapter.topicsList.size() : 0;

        mCommunityTopicsAdapter.setLoadMoreFinished();
        boolean isDataLoaded = false;

        if(response.getData() != null) {
            isDataLoaded = response.getData().size() > 0;
            mCommunityTopicsAdapter.hasMoreData = hasMoreData;
            mErrorLayout.setVisibility(View.GONE);
            // The data reaches the adapter only after an OAuth token is fetched, because the
            // adapter is given that token first. isFromLoadMore is read when the callback runs.
            DeskCommonUtil.ImgOauthCallback callback = new DeskCommonUtil.ImgOauthCallback() {
                @Override
                public void onTokenCallCompleted(String token) {
                    if(mCommunityTopicsAdapter == null) return;
                    mCommunityTopicsAdapter.setCurrentToken(token);
                    // Example: 20 items already shown and 35 returned gives true; 20 shown and 20
                    // returned gives false.
                    mCommunityTopicsAdapter.setHasLoadMoreData(currentSize < response.getData().size());
                    mCommunityTopicsAdapter.setData(response.getData(), !isFromLoadMore);
                }
            };
            DeskCommonUtil.getInstance().fetchOauthAndTrigger(getContext(), callback);
        } else {
            mCommunityTopicsRecyclerView.setVisibility(View.GONE);
        }

        // Errors are handled even when data came back. When nothing loaded, the empty page shows,
        // and error code 101 also marks it as a no-network state.
        if(response.getException() != null) {
            handleError(response.getException(), isDataLoaded);
            if(!isDataLoaded) {
                isEmptyPageShowing = true;
                if(response.getException().getErrorCode()==101) isNoNetWork = true;
            }
        }
        // The field is set to true even when the response was empty or failed; the local variable
        // above is what goes to handleError.
        this.isDataLoaded = true;

        // A fresh first page scrolls to the top, except on the first load after rotation, which
        // keeps the position.
        if(currentSize == 0 && !isFromOrientationChange) {
            mCommunityTopicsRecyclerView.smoothScrollToPosition(0);
        }

        isFromOrientationChange = false;
    }

    public boolean shouldNotifyList() {
        return notifyList;
    }

    /**
     * Requests the next page from totalItemCount. Example: 21 rows in the layout manager give an
     * offset of 20. No observer is attached here, and isFromLoadMore stays true so the next
     * setForumList appends.
     */
    private DeskLoadmoreAdapter.OnLoadMoreListener loadMoreListener = new DeskLoadmoreAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            isFromLoadMore = true;
            totalItemCount = mLayoutManager.getItemCount()-1;
            mTopicsListViewModel.getTopics(mSubCategId, totalItemCount, topicsLimit, mTopicsType, false);
        }
    };
    /**
     * Reads the forum id, lock, name and permissions from tags on the selected spinner view, then
     * reopens the list for that forum. A null view is ignored.
     */
    private AdapterView.OnItemSelectedListener mDeskCommunityNavigationItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    mSubCategoryListSelectedIdx = position;
                    String prevSubForumId = mSubCategId;
                    if( view != null) {
                        String categoryId = (String) view.getTag(R.id.community_sub_category_id);
                        // The lock tag is unboxed from a Boolean, so every spinner item view must
                        // carry it.
                        isSubForumLocked = (Boolean) view.getTag(R.id.community_is_locked);
                        // Shows the add button first; the check below hides it again when the
                        // selected forum does not allow posting.
                        scrollListener.canShow(true);
                        floatingActionButton.setVisibility(View.VISIBLE);
                        selectedForumName = (String) view.getTag(R.id.community_sub_category_name);
                        List<String> permissions = (List<String>) view.getTag(R.id.community_permission);
                        subForumHasPermToPost = permissions==null || permissions.contains("POST");
                        subForumHasPermToRespond = permissions==null || permissions.contains("RESPOND");

                        checkAndHideAddTopicFAB(categoryId, isSubForumLocked, subForumHasPermToPost);

                        ZDeskEvents.Event event = ZDeskEvents.Event.CLICK;
                        if(isInitTrigger) {
                            event = ZDeskEvents.Event.AUTO_NAVIGATE;
                            isInitTrigger = false;
                        }

                        // The event is skipped while restoring after rotation, so an automatic
                        // reselection is not logged.
                        if(!isFromOrientationChange) triggerAnEvent(ZDeskEvents.ScreenName.COMMUNITY_TOPICS_LIST, event,null, ZDeskEvents.ActionName.COMMUNITY_SUB_CATEGORY_CHANGE, String.valueOf(categoryId), (String) view.getTag(R.id.community_sub_category_name));

                        openTopicsList(categoryId);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) { }
            };
}
