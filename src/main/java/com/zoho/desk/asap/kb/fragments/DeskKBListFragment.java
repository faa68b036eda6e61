/*
 * Shows a knowledge-base list screen with categories, subcategories and articles under one
 * category, or under the root when no category id is given, plus a separate search list laid over
 * it. onCreate copies the arguments into fields, onCreateView builds the two RecyclerViews and an
 * optional locale spinner, and onActivityCreated gets the view model, attaches the repository
 * singleton and starts either a permalink-based or an id-based fetch. Results arrive as a
 * DeskModelWrapper whose HashMap holds keys such as "categoryList", "subcategoryList",
 * "solutionList", "suggestList" and "isLoadMoreAvail". After an OAuth token call, formData
 * flattens that map into one mixed list of headings and entities for the adapter. The search
 * LiveData is kept in the view model, and a language change finishes and restarts the host
 * activity.
 */
package com.zoho.desk.asap.kb.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZDPortalKBAPI;
import com.zoho.desk.asap.api.response.ASAPLocale;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.ZDPortalConfiguration;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.entities.DeskSearchHistoryEntity;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.common.utils.ZDeskEvents;
import com.zoho.desk.asap.kb.R;
import com.zoho.desk.asap.kb.adapters.KBArticleListAdapter;
import com.zoho.desk.asap.kb.adapters.LocaleSpinnerAdapter;
import com.zoho.desk.asap.kb.repositories.ArticleSearchCallback;
import com.zoho.desk.asap.kb.repositories.KBArticleRepository;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase;
import com.zoho.desk.asap.kb.utils.KBFragmentContract;
import com.zoho.desk.asap.kb.utils.KBLanguageHelper;
import com.zoho.desk.asap.kb.utils.KBSettings;
import com.zoho.desk.asap.kb.utils.LangIconClickListener;
import com.zoho.desk.asap.kb.viewmodels.DeskKBListViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List of KB Categories and Sub Categories and Solutions relative to parent Category or Sub Category clicked
 */
public class DeskKBListFragment extends DeskKBBaseFragment implements AdapterView.OnItemSelectedListener, PopupMenu.OnMenuItemClickListener, DeskLoadmoreAdapter.OnLoadMoreListener, KBFragmentContract.ListFragmentAdapterContract {


    /**
     * Adapter of the category and article list
     */
    private KBArticleListAdapter listAdapter;

    /**
     * {@link RecyclerView}
     */
    public RecyclerView mDeskHelpCenterRecyclerView;
    /**
     * Inflated layout root, kept so the views found in onCreateView come from the same tree.
     */
    private View mRootView;
    /**
     * Set in onActivityCreated and null before it, so fetching, searching and load-more must not
     * run earlier than that callback.
     */
    protected DeskKBListViewModel categoryAndSolutionViewModel;

    /**
     * {@link ProgressBar}
     */
    protected ProgressBar mProgressBar;

    /**
     * Search results list. Its adapter has no load-more listener, and the click handlers read its
     * item count to tag events as coming from search.
     */
    RecyclerView mDeskCategorySearchRecyclerView;
    /**
     * Set once the single-category auto-navigation has fired. It is saved in onSaveInstanceState
     * and restored in onActivityCreated, so a recreated fragment does not navigate a second time.
     */
    private boolean isSubCategoryOpened = false;
    /**
     * The category title
     */
    public String mCurrentCategoryTitle = "";

    /**
     * Number of categories in the current list.
     */
    protected int subCategoryListCount = 0;
    //Category Id
    String kbCategoryId;
    //Parent Category Id for breadcrumb navigation
    String kbParentCategoryId;
    //To send to the parent activity
    String kbRootCategoryId;

    /**
     * When non-empty, onActivityCreated and retry call fetchCategoryDetails instead of
     * fetchCategoriesAndArticles.
     */
    String kbPermaLink;

    /**
     * Parsed in onCreate from string arguments that default to "0", then passed to every view
     * model fetch.
     */
    int articlesCount, sectionsCount;

    /**
     * Size of the last solutionList received. onLoadMore asks for the next page from this plus
     * one, so after 20 articles the next page starts at 21.
     */
    private int solutionsListSize = 0;

    /**
     * Last query passed to search, written back into the search view by checkAndShowSearch.
     */
    private String typedSearchString;

    private Spinner langChangeView;
    /**
     * Defaults to true, but onCreate overwrites it whenever arguments exist, and getBoolean
     * returns false if the key is missing.
     */
    private boolean canShowTheLangChooser = true;
    /**
     * Read in onCreateView. onItemSelected uses spinner positions as indexes into this list.
     */
    List<ASAPLocale> availableLocales;

    /**
     * The framework recreates fragments through this no-argument constructor, so all inputs travel
     * in the arguments Bundle read in onCreate.
     */
    public DeskKBListFragment() {
        // Required empty public constructor
    }

    /**
     * create new instance of the fragment and set the requried data as arguments of the fragmemnt
     *
     * @param categoryTitle        title of the category
     * @param kbCategoryId         Current Category Id
     * @param kbParentCategoryId   Parent Category Id for breadcrumb navigation
     * @param kbRootCategoryId     To send to the parent activity
     * @param articlesCount        Total number of articles
     * @param sectionsCount        Total number of sections
     * @return A new instance of fragment DeskKBListFragment.
     */
    public static DeskKBListFragment newInstance(String categoryTitle, String kbCategoryId, String kbParentCategoryId, String kbRootCategoryId,
                                                 String articlesCount, String sectionsCount, boolean canShowLangChooser) {
        // The Bundle keys must match the ones read in onCreate. The counts are stored as strings
        // and parsed to int there.
        DeskKBListFragment fragment = new DeskKBListFragment();
        Bundle args = new Bundle();
        args.putString("kbCategoryId", kbCategoryId);
        args.putString("kbParentCategoryId", kbParentCategoryId);
        args.putString("kbRootCategoryId", kbRootCategoryId);
        args.putString("kbCategoryTitle", categoryTitle);
        args.putString("articlesCount", articlesCount);
        args.putString("sectionsCount", sectionsCount);
        args.putBoolean("canShowLangChooser", canShowLangChooser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * create a new instance and set the requried data as arguments.
     * @param permaLink       The permalink of the category
     * @param canShowLangChooser allow to show the language chooser if its more than one or not
     * @return A new instance of fragment DeskKBListFragment.
     */
    public static DeskKBListFragment newInstance(String permaLink, boolean canShowLangChooser) {
        // Only the permalink is set, so kbCategoryId stays null and onActivityCreated takes the
        // fetchCategoryDetails path.
        DeskKBListFragment fragment = new DeskKBListFragment();
        Bundle args = new Bundle();
        args.putString("kbPermaLink", permaLink);
        args.putBoolean("canShowLangChooser", canShowLangChooser);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * create a new instance to show the language chooser
     * @param canShowLangChooser allow to show the language chooser if its more than one or not
     * @return A new instance of fragment DeskKBListFragment.
     */
    public static DeskKBListFragment newInstance(boolean canShowLangChooser) {
        // No ids are set, so this opens the root list: the category id is empty and the
        // parent-empty flag passed to the view model is true.
        DeskKBListFragment fragment = new DeskKBListFragment();
        Bundle args = new Bundle();
        args.putBoolean("canShowLangChooser", canShowLangChooser);
        fragment.setArguments(args);
        return fragment;
    }

    final void fetchCategoriesAndArticles() {
        // The fragment is the lifecycle owner, so updates stop when it is destroyed. The second
        // argument is true when there is no parent category id.
        categoryAndSolutionViewModel.getCategoriesAndArticles(kbCategoryId, TextUtils.isEmpty(kbParentCategoryId), articlesCount, sectionsCount).observe(this, new Observer<DeskModelWrapper>() {
            @Override
            public void onChanged(DeskModelWrapper wrapper) {

                // Reports a background refresh only when the map holds "isBgRunning" with a true
                // value. A missing key or a missing map counts as false.
                if (getBGRefreshContract() != null)
                    getBGRefreshContract().onBGRefresh(wrapper.getData() != null && ((HashMap) wrapper.getData()).get("isBgRunning") != null && (Boolean) ((HashMap) wrapper.getData()).get("isBgRunning"));

                if (wrapper != null)
                    setCategoryAndSolution(wrapper);

                // Auto-navigation: when the root list (empty category id) returns exactly one
                // category, the screen moves straight into it. A portal with a single category
                // therefore never shows a one-row list.
                if (wrapper != null && wrapper.getData() != null && ((HashMap) wrapper.getData()).containsKey("categoryList")) {
                    List<KBCategoryEntitiy> categoryEntityList = ((HashMap<String, List<KBCategoryEntitiy>>) wrapper.getData()).get("categoryList");
                    if (categoryEntityList.size() == 1 && !isSubCategoryOpened && TextUtils.isEmpty(kbCategoryId)) {
                        KBCategoryEntitiy category = categoryEntityList.get(0);
                        // The flag is set before the contract check, so the jump is tried at most
                        // once even when no activity contract is present.
                        isSubCategoryOpened = true;

                        if (getListFragmentActivityContract() != null) {
                            triggerAnEvent(ZDeskEvents.ScreenName.KB_CATEGORIES, ZDeskEvents.Event.AUTO_NAVIGATE,
                                    ZDeskEvents.SourceOfTheEvent.KB_CATEGORIES_LIST, ZDeskEvents.ActionName.KB_CATEGORY_CLICK, String.valueOf(category.getId()), category.getName());


                            getListFragmentActivityContract().kbSingleCategoryCase(KBSettings.getInstance().getCategoryTitle(category), category.getId(), category.getArticlesCount(), category.getSectionsCount());
                        }
                    }
                }
            }

        });
    }

    private void fetchCategoryDetails() {
        // Uses a null category id and false for the parent flag. Results go to
        // CategoryDetailsObserver, which holds a reference to this fragment.
        categoryAndSolutionViewModel.getCategoriesAndArticles(null, false, articlesCount, sectionsCount).observe(this, new CategoryDetailsObserver(this));
    }

    /**
     * Row order: the title, then search suggestions, the categories, a heading with the
     * subcategories, and finally the articles. For example, with kbCategoryId "12", two
     * categories, one subcategory and three articles, outside search, the result is [title, cat1,
     * cat2, heading, sub1, art1, art2, art3], which is 8 rows.
     */
    final ArrayList formData(HashMap map, boolean isSearchSection) {
        ArrayList formattedList = new ArrayList<>();

        // Outside search the title is added either here or at the article block below, never at
        // both, because that block adds it only when "categoryList" is absent.
        if (map.containsKey("categoryList") && !TextUtils.isEmpty(kbCategoryId) && !isSearchSection)
            formattedList.add(mCurrentCategoryTitle);

        // Suggestions show only while the query has not been submitted. isSearchSubmitted is
        // inherited state.
        if (map.containsKey("suggestList") && !isSearchSubmitted) {
            for (DeskSearchHistoryEntity deskSearchHistoryEntity : ((List<DeskSearchHistoryEntity>) map.get("suggestList")))
                formattedList.add(deskSearchHistoryEntity);
        }

        if (map.containsKey("categoryList")) {
            List<KBCategoryEntitiy> categoryList = (List<KBCategoryEntitiy>) map.get("categoryList");
            // In a search the categories get a sections heading, and only when at least one is
            // present.
            if (isSearchSection && !categoryList.isEmpty())
                formattedList.add(getString(R.string.DeskPortal_Helpcenter_sections_subheading));
            for (KBCategoryEntitiy category : categoryList)
                formattedList.add(category);
            // Counts only the "categoryList" entries, not the subcategories added below.
            subCategoryListCount = categoryList.size();
        }
        if (map.containsKey("subcategoryList")) {
            List<KBCategoryEntitiy> subCategoryList = (List<KBCategoryEntitiy>) map.get("subcategoryList");

            if (!subCategoryList.isEmpty())
                formattedList.add(getString(R.string.DeskPortal_Helpcenter_categories_subheading));


            for (KBCategoryEntitiy subCategory : subCategoryList)
                formattedList.add(subCategory);

        }
        if (map.containsKey("solutionList")) {

            // Lists that hold only articles still get the category title as their first row,
            // except in search results.
            if (!map.containsKey("categoryList") && !isSearchSection)
                formattedList.add(mCurrentCategoryTitle);

            // Search results always get the articles heading here, even if the article list is
            // empty.
            if (isSearchSection)
                formattedList.add(getString(R.string.DeskPortal_Helpcenter_articles_subheading));

            List<KBArticleEntity> solutionList = (List<KBArticleEntity>) map.get("solutionList");

            for (KBArticleEntity solution : solutionList) {
                formattedList.add(solution);
            }
        }

        return formattedList;
    }

    /**
     * Fills the adapter of {@link #mDeskHelpCenterRecyclerView} with the fetched data once the token is available.
     */
    private void setCategoryAndSolution(DeskModelWrapper<HashMap> wrapped) {
        // Set before the isAdded check, so the failure message is chosen even when the rest is
        // skipped.
        serverMsgResource = R.string.DeskPortal_Errormsg_article_fetch_failed;
        if (!isAdded())
            return;
        // All UI updates wait for the token, because the adapter needs it to load images. isAdded
        // is checked again because the callback can arrive after the fragment is detached.
        DeskCommonUtil.ImgOauthCallback imgOauthCallback = new DeskCommonUtil.ImgOauthCallback() {
            @Override
            public void onTokenCallCompleted(String currentToken) {

                if (!isAdded())
                    return;

                mErrorLayout.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                // Always the main list's adapter. setLoadMoreFinished clears any pending load-more
                // state before the new rows go in.
                KBArticleListAdapter adapter = (KBArticleListAdapter) mDeskHelpCenterRecyclerView.getAdapter();
                adapter.setCurrentToken(currentToken);
                adapter.setLoadMoreFinished();
                boolean hasContent = false;
                if (wrapped.getData() != null) {
                    ArrayList rows = formData((HashMap) wrapped.getData(), false);
                    adapter.setData(rows, DeskCommonUtil.getColorMap());
                    hasContent = rows.size() > 0;
                    // String.valueOf turns a missing key into "null", which means no more pages. A
                    // Boolean true or the string "true" both enable paging.
                    adapter.setHasLoadMoreData(String.valueOf(((HashMap) wrapped.getData()).get("isLoadMoreAvail")).equals("true"));
                    // Updated only when a solution list is present, so a map without articles
                    // keeps the previous load-more offset.
                    if (((HashMap) wrapped.getData()).get("solutionList") != null)
                        solutionsListSize = ((List) ((HashMap) wrapped.getData()).get("solutionList")).size();
                }

                // Errors are handled after the data is shown. hasContent tells handleError whether
                // rows are already visible.
                if (wrapped.getException() != null)
                    handleError(wrapped.getException(), hasContent);
            }
        };
        DeskCommonUtil.getInstance().fetchOauthAndTrigger(getContext(), imgOauthCallback);
    }

    final void showErrorOnSearch() {
        // A fixed code 104 "No data" exception reuses the normal error display, and then the
        // search list is cleared and hidden.
        ZDPortalException exception = new ZDPortalException(104, "No data");
        handleError(exception, false);
        clearSearchAndHideList();
    }

    @Override
    protected void addSearchSuggestion(String suggestion) {
        // Runs on an AsyncTask so the database write stays off the main thread.
        new SaveSearchHistoryTask().execute(suggestion);
    }

    public void checkAndShowSearch() {
        if (isSearchExpanded) {
            // When search was expanded before, it reopens with the saved query without submitting
            // it. The work is posted with a 10 ms delay instead of running now, so it runs on the
            // main thread after the current pass.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    searchMenu.expandActionView();
                    mDeskCategorySearchRecyclerView.setVisibility(View.VISIBLE);
                    searchView.setQuery(typedSearchString, false);
                }
            };
            new Handler().postDelayed(runnable, 10);
        }
    }

    @Override
    protected void clearSearchAndHideList() {
        KBArticleListAdapter adapter = (KBArticleListAdapter) mDeskCategorySearchRecyclerView.getAdapter();
        // items can be null before the first search fills the adapter, so it is cleared in place
        // only when present.
        if (adapter.items != null) {
            adapter.items.clear();
            adapter.notifyDataSetChanged();
        }
        mDeskCategorySearchRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the auto-navigation flag so a recreated root list does not jump into the single
        // category again.
        if (savedInstanceState != null)
            isSubCategoryOpened = savedInstanceState.getBoolean("isSubCategoryOpened");

        // Obtain a new or prior instance of DeskKBListViewModel from the
        // ViewModelProviders utility class.
        KBArticleRepository repository = KBArticleRepository.getInstance(getContext().getApplicationContext());
        // ViewModelProviders may return an instance that survived recreation. The repository is
        // assigned again every time so it is set in both cases.
        categoryAndSolutionViewModel = ViewModelProviders.of(this).get(DeskKBListViewModel.class);
        categoryAndSolutionViewModel.repository = repository;


        if (!TextUtils.isEmpty(kbPermaLink))
            fetchCategoryDetails();
        else
            fetchCategoriesAndArticles();
    }

    @Override
    public void onArticleItemClicked(String articleId, String articleTitle) {
        ZDeskEvents.ScreenName screenName = ZDeskEvents.ScreenName.KB_SUB_CATEGORIES;
        ZDeskEvents.SourceOfTheEvent sourceOfTheEvent = ZDeskEvents.SourceOfTheEvent.ARTICLES_LIST;

        // Any row in the search list marks the event as a search click, even if the tapped row
        // belongs to the main list.
        if (mDeskCategorySearchRecyclerView != null && mDeskCategorySearchRecyclerView.getAdapter() != null && mDeskCategorySearchRecyclerView.getAdapter().getItemCount() > 0) {
            sourceOfTheEvent = ZDeskEvents.SourceOfTheEvent.KB_SEARCH;
        }

        ZDeskEvents.Event event = ZDeskEvents.Event.CLICK;

        // An empty category id means this is the root list, so the screen is reported as the
        // categories screen.
        if (TextUtils.isEmpty(kbCategoryId))
            screenName = ZDeskEvents.ScreenName.KB_CATEGORIES;
        triggerAnEvent(screenName, event, sourceOfTheEvent, ZDeskEvents.ActionName.KB_ARTICLE_CLICK, articleId, articleTitle);
    }

    @Override
    public void onCategoryItemClicked(String categoryId, String categoryName) {

        ZDeskEvents.ScreenName screenName = ZDeskEvents.ScreenName.KB_CATEGORIES;
        ZDeskEvents.ActionName actionName = ZDeskEvents.ActionName.KB_CATEGORY_CLICK;
        ZDeskEvents.SourceOfTheEvent sourceOfTheEvent = ZDeskEvents.SourceOfTheEvent.KB_CATEGORIES_LIST;

        // With a category id the click is inside a category, so the screen, action and source all
        // switch to their subcategory forms.
        if (!TextUtils.isEmpty(kbCategoryId)) {
            screenName = ZDeskEvents.ScreenName.KB_SUB_CATEGORIES;
            actionName = ZDeskEvents.ActionName.KB_SUB_CATEGORY_CLICK;
            sourceOfTheEvent = ZDeskEvents.SourceOfTheEvent.KB_SUB_CATEGORIES_LIST;
        }
        ZDeskEvents.Event event = ZDeskEvents.Event.CLICK;
        // As with article clicks, a non-empty search list overrides the source.
        if (mDeskCategorySearchRecyclerView != null && mDeskCategorySearchRecyclerView.getAdapter() != null && mDeskCategorySearchRecyclerView.getAdapter().getItemCount() > 0) {
            sourceOfTheEvent = ZDeskEvents.SourceOfTheEvent.KB_SEARCH;
        }

        triggerAnEvent(screenName, event, sourceOfTheEvent, actionName, categoryId, categoryName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            kbCategoryId = getArguments().getString("kbCategoryId");
            kbParentCategoryId = getArguments().getString("kbParentCategoryId");
            kbRootCategoryId = getArguments().getString("kbRootCategoryId");
            mCurrentCategoryTitle = getArguments().getString("kbCategoryTitle", "");
            // A missing or null argument falls back to "0". Any other non-numeric string makes
            // Integer.valueOf throw NumberFormatException.
            articlesCount = Integer.valueOf(getArguments().getString("articlesCount", "0"));
            sectionsCount = Integer.valueOf(getArguments().getString("sectionsCount", "0"));
            kbPermaLink = getArguments().getString("kbPermaLink");
            canShowTheLangChooser = getArguments().getBoolean("canShowLangChooser");
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_help_center_search);
        // The search item is configured each time the menu is built.
        configureSearchMenu(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_desk_kb_base, container, false);
        mErrorLayout = mRootView.findViewById(R.id.desk_error_layout);
        // Sets the message used when no articles are found. The fetch-failure message is set in
        // setCategoryAndSolution.
        emptyMsgResource = R.string.DeskPortal_Nodatamsg_articles;
        mProgressBar = mRootView.findViewById(R.id.deskLoader);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        mDeskHelpCenterRecyclerView = mRootView.findViewById(R.id.deskcategorylist);
        mDeskHelpCenterRecyclerView.setLayoutManager(linearLayoutManager);

        mDeskCategorySearchRecyclerView = mRootView.findViewById(R.id.deskcategorySearchlist);
        LinearLayoutManager searchLayoutManager = new LinearLayoutManager(getContext());
        mDeskCategorySearchRecyclerView.setLayoutManager(searchLayoutManager);


        // The main adapter gets this fragment as its load-more listener. The search adapter below
        // gets null, so search results never page.
        listAdapter = new KBArticleListAdapter(mDeskHelpCenterRecyclerView, this, getContext());
        listAdapter.adapterContract = this;
        listAdapter.setHasLoadMoreData(false);
        mDeskHelpCenterRecyclerView.setAdapter(listAdapter);

        KBArticleListAdapter searchListAdapter = new KBArticleListAdapter(mDeskCategorySearchRecyclerView, null, getContext());
        searchListAdapter.adapterContract = this;
        searchListAdapter.setHasLoadMoreData(false);
        mDeskCategorySearchRecyclerView.setAdapter(searchListAdapter);

        // The activity contract is shared by both adapters. Without it the adapters keep their
        // default contract.
        if (getListFragmentActivityContract() != null){
            listAdapter.activityContract = getListFragmentActivityContract();
            searchListAdapter.activityContract = getListFragmentActivityContract();
        }


        // Touching either list hides the keyboard through the inherited listener.
        mDeskHelpCenterRecyclerView.setOnTouchListener(hideKeyboardListener);
        mDeskCategorySearchRecyclerView.setOnTouchListener(hideKeyboardListener);

        View allLangsLayoutView = mRootView.findViewById(R.id.lang_chooser_layout);
        langChangeView = mRootView.findViewById(R.id.lang_chooser);
        // Hidden by default. It becomes visible only when the arguments allow it, more than one
        // locale exists, and the settings do not disable the chooser.
        allLangsLayoutView.setVisibility(View.GONE);

        //show the language chooser if there are more than one locales exist
        availableLocales = ZohoDeskPrefUtil.getInstance(getContext()).getLocales();

        if (canShowTheLangChooser && availableLocales != null && availableLocales.size()>1) {
            if (!KBSettings.getInstance().disableLangChooser) { // enabled the lang change request
                allLangsLayoutView.setVisibility(View.VISIBLE);
                KBLanguageHelper languageHelper = KBLanguageHelper.getInstance();
                ImageView langChangeIcon = mRootView.findViewById(R.id.lang_change_icon);
                // This adapter is built from a second getLocales call. onItemSelected indexes
                // availableLocales, so both lists must stay in the same order.
                LocaleSpinnerAdapter localeAdapter = new LocaleSpinnerAdapter(getContext(), com.zoho.desk.common.asap.base.R.layout.layout_label_text_spinner_item, ZohoDeskPrefUtil.getInstance(getContext()).getLocales());
                localeAdapter.setDropDownViewResource(com.zoho.desk.common.asap.base.R.layout.desk_spinner_dropdown_item);
                langChangeView.setAdapter(localeAdapter);
                langChangeView.setOnItemSelectedListener(this);
                if (langChangeIcon != null)
                    langChangeIcon.setOnClickListener(new LangIconClickListener(languageHelper, langChangeView));
                // The spinner starts on the current locale. When the spinner reports this first
                // selection, onItemSelected finds the same locale and does not restart anything.
                int currentSelectionIndex = KBLanguageHelper.getInstance().getLocaleIndex(availableLocales, KBSettings.getInstance().getCurrentLocale(getContext()));
                langChangeView.setSelection(currentSelectionIndex);
            }
        }
        setHasOptionsMenu(true);
        return mRootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Nothing happens unless the chosen locale differs from the current one and an activity is
        // attached.
        String selectedLocale = availableLocales.get(position).getLocale();
            if (!selectedLocale.equals(KBSettings.getInstance().getCurrentLocale(getContext())) && getActivity() != null) {
                // With syncWithAppLanguage the whole portal language changes. Otherwise only the
                // KB language changes.
                if (KBSettings.getInstance().syncWithAppLanguage)
                    ZDPortalConfiguration.setLanguage(selectedLocale);
                else
                    DeskCommonUtil.getInstance().setKbLanguage(selectedLocale);

                DeskCommonUtil.getInstance().checkAndTriggerLanguageChange(selectedLocale, ZDeskEvents.ScreenName.DASHBOARD);

                // The activity is finished and started again with its own intent, so every screen
                // reloads in the new locale.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void onLoadMore() {
        // Requests the next article page from offset solutionsListSize + 1 and passes the view
        // model's categoriesAndArticlesData as the target.
        categoryAndSolutionViewModel.repository.loadMoreArticles(kbCategoryId, solutionsListSize + 1, categoryAndSolutionViewModel.categoriesAndArticlesData);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu item's order is used as an index into the stored locales, so the items must
        // follow that list's order.
        String language = ZohoDeskPrefUtil.getInstance(getContext()).getLocales().get(item.getOrder()).getLocale();
        // A null current language always counts as a change. The activity restarts only if it is
        // attached.
        if (DeskCommonUtil.getInstance().getLanguage() == null || !DeskCommonUtil.getInstance().getLanguage().equals(language)) {
            if (getActivity() != null) {
                ZDPortalConfiguration.setLanguage(language);
                DeskCommonUtil.getInstance().checkAndTriggerLanguageChange(language, ZDeskEvents.ScreenName.DASHBOARD);
                KBSettings.getInstance().refreshLocale(getContext());
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                startActivity(intent);
            }
        }

        // Returns false in every case.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Menu visibility follows whether the background-refresh contract reports this fragment as
        // visible, and is checked on every resume.
        if(isAdded() && getBGRefreshContract() != null)
            setMenuVisibility(getBGRefreshContract().isFragmentInVisible(DeskKBListFragment.this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isSubCategoryOpened", isSubCategoryOpened);
    }

    /**
     * Submits the clicked search history entry as the search query.
     */
    public void onSearchHistoryItemClicked(String query) {
        if (searchView != null) {
            // The flag is set before setQuery, because submitting (true) runs the search handling
            // at once.
            isSearchHistoryClicked = true;
            searchView.setQuery(query, true);
        }
    }

    @Override
    protected void retry() {
        // Hides the error and shows the loader, then repeats the same fetch path chosen in
        // onActivityCreated.
        mErrorLayout.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(kbPermaLink))
            fetchCategoryDetails();
        else
            fetchCategoriesAndArticles();
    }

    @Override
    public void search(String queryText, boolean isSearchSection) {
        // Saved so checkAndShowSearch can put the query back.
        this.typedSearchString = queryText;
        KBArticleListAdapter searchListAdapter = (KBArticleListAdapter) mDeskCategorySearchRecyclerView.getAdapter();
        DeskKBListViewModel viewModel = this.categoryAndSolutionViewModel;
        String categoryId = this.kbCategoryId;
        // The last search's observer goes, so a late answer to an earlier search is not shown.
        if (viewModel.searchLiveData != null)
            viewModel.searchLiveData.removeObservers(this);
        // The cached result is reused when it exists and the query is unchanged or null. For
        // example, after a rotation with the same text, the new observer is attached without a new
        // request.
        if (viewModel.searchLiveData == null || queryText != null && !queryText.equals(viewModel.lastSearchString)) {
            viewModel.lastSearchString = queryText;
            KBArticleRepository repository = viewModel.repository;
            // Limit the search to the current section or root category depending on the configured scope
            switch (KBSettings.getInstance().getSearchScope(repository.context)) {
                // Section scope keeps the current category id, or "" at the root.
                case SECTION:
                    if (TextUtils.isEmpty(categoryId))
                        categoryId = "";
                    break;
                // Category scope prefers the root category id and falls back to the current id or
                // "".
                case CATEGORY:
                    if (!TextUtils.isEmpty(kbRootCategoryId))
                        categoryId = kbRootCategoryId;
                    else if (TextUtils.isEmpty(categoryId))
                        categoryId = "";
                    break;
                default:
                    categoryId = "";
                    break;
            }
            // Local database matches are set synchronously first, so the observer gets offline
            // results before the network call answers.
            MutableLiveData<HashMap> searchData = new MutableLiveData<>();
            searchData.setValue(repository.database.searchArticles(queryText, false, null, true, KBSettings.getInstance().getCurrentLocale(repository.context),
                    KBSettings.getInstance().getSearchScope(repository.context), categoryId));
            // The server request always asks for the first 50 results. The department and category
            // are added only when non-empty.
            HashMap<String, String> params = new HashMap<>();
            params.put("searchStr", queryText);
            params.put("from", "1");
            params.put("limit", "50");
            params.put("locale", KBSettings.getInstance().getCurrentLocale(repository.context));
            if (!TextUtils.isEmpty(repository.prefUtil.getDepartmentId()))
                params.put("departmentId", repository.prefUtil.getDepartmentId());
            if (!TextUtils.isEmpty(categoryId))
                params.put("categoryId", categoryId);
            // The callback holds searchData and the query, so the server answer updates the same
            // LiveData that is stored in the view model.
            ZDPortalKBAPI.searchArticles(new ArticleSearchCallback(repository, searchData, queryText, categoryId), isSearchSection, params);
            viewModel.searchLiveData = searchData;
        }
        // The observer is attached on every call, whether the data is new or cached.
        viewModel.searchLiveData.observe(this, new SearchResultObserver(this, searchListAdapter, queryText));
    }

    /**
     * Writes one search query into the KB database. Only strings[0] is used.
     */
    final class SaveSearchHistoryTask extends AsyncTask<String, Void, Void> {

        protected Void doInBackground(String... strings) {
            // The returned instance is discarded, so this call is made for its side effect before
            // the static save.
            DeskKBDatabase.getInstance(getContext());
            DeskKBDatabase.saveSearchHistory(strings[0]);
            return null;
        }
    }

}
