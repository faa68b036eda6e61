/*
 * Shows one knowledge-base article by id or permalink and lets the reader vote on it. The fragment
 * asks a repository, kept in a view model that survives recreation, for the article and renders it
 * when the article observer fires. Only after the rich-text view reports its page finished does it
 * reveal the feedback area, request related articles from the title's words, and load attachments.
 * The vote state and like count live in fields that both the first render and the vote callbacks
 * read and update. Failures set serverMsgResource and then go to handleError from the base class.
 */
package com.zoho.desk.asap.kb.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.ZDPortalKBAPI;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.utils.DeskAttachmentUtil;
import com.zoho.desk.asap.common.utils.DeskCommonUtil;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.common.utils.ZDeskEvents;
import com.zoho.desk.asap.kb.R;
import com.zoho.desk.asap.kb.adapters.KBArticleListAdapter;
import com.zoho.desk.asap.kb.activities.KBArticleFeedbackActivity;
import com.zoho.desk.asap.kb.repositories.KBArticleRepository;
import com.zoho.desk.asap.kb.repositories.KBRelatedArticlesCallback;
import com.zoho.desk.asap.kb.repositories.KBAttachmentsCallback;
import com.zoho.desk.asap.kb.entities.KBArticleAttachmentEntity;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase;
import com.zoho.desk.asap.kb.utils.KBFragmentContract;
import com.zoho.desk.asap.kb.utils.KBSettings;
import com.zoho.desk.asap.kb.viewmodels.DeskKBArticleDetailsViewModel;
import com.zoho.desk.richtexteditorjava.ZDEditorUtils;
import com.zoho.desk.richtexteditorjava.ZDRichTextEditor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeskKBArticleDetailsFragment extends DeskKBBaseFragment implements
        KBFragmentContract.ListFragmentAdapterContract {

    /**
     * Taken from the arguments in onCreate, then replaced by the loaded article's id; votes,
     * attachments and related articles all use it.
     */
    String mArticleId;
    String articleTitle;
    private View mRootView;
    private RecyclerView deskArticleList;
    private KBArticleListAdapter relatedArticlesAdapter;
    String articleCategId;

    private RelativeLayout solutionView;
    private String answer = "";
    /**
     * Accumulates related articles across callback emissions; suggestionRelatedData(HashMap) caps
     * it at five entries.
     */
    private ArrayList relatedArticles = new ArrayList<>();
    View progressBar;
    private DeskCommonUtil deskUtil;
    /**
     * Like count shown under the article; it is seeded from the entity in openSolution and
     * incremented after a successful upvote.
     */
    private long likesCount = 0;
    /**
     * Vote state as used here: 0 means no vote yet, 1 liked, 2 disliked. Only state 0 lets the
     * vote buttons act.
     */
    private int likeOrDislike;
    private View bottomView;
    private DeskKBArticleDetailsViewModel articleDetailsViewModel;
    private Gson gson = new Gson();
    String localeId;
    /**
     * A wrapper that has data and no exception refreshes the id, title and category, then renders
     * the article. Data with an exception, or no data at all, goes to handleError. A null wrapper
     * is ignored. The finally block hides the progress bar on every path, including the early
     * returns.
     */
    private Observer articleObserver = new Observer<DeskModelWrapper<KBArticleEntity>>() {
        @Override
        public void onChanged(final DeskModelWrapper<KBArticleEntity> articleEntityDeskModelWrapper) {
            try {
                if (articleEntityDeskModelWrapper != null && articleEntityDeskModelWrapper.getData() != null) {
                    if(articleEntityDeskModelWrapper.getException() == null){
                        mArticleId = articleEntityDeskModelWrapper.getData().getId();
                        articleTitle = articleEntityDeskModelWrapper.getData().getTitle();
                        articleCategId = articleEntityDeskModelWrapper.getData().getCategoryId();
                    }else{
                        // Set before handleError so the error shown refers to a failed article
                        // open.
                        serverMsgResource = R.string.DeskPortal_Errormsg_article_open_failed;
                        handleError(articleEntityDeskModelWrapper.getException(),true);
                        return;
                    }
                    // Stops before touching the activity when the fragment is no longer attached,
                    // because getActivity would then be null.
                    if (isAdded()) {
                        // Rebuilds the options menu now that the id and title of the loaded
                        // article are known.
                        getActivity().invalidateOptionsMenu();
                    } else {
                        return;
                    }

                    openSolution(articleEntityDeskModelWrapper.getData());
                }else if (articleEntityDeskModelWrapper != null){
                    serverMsgResource = R.string.DeskPortal_Errormsg_article_open_failed;
                    handleError(articleEntityDeskModelWrapper.getException(),true);
                }
            }finally {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Called when the rich-text view finishes loading the answer. The work is moved onto the UI
     * thread, the progress bar is hidden, and the follow-up loads start 200 ms later.
     */
    private ZDEditorUtils.OnPageFinishedListener pageFinishedListener = new ZDEditorUtils.OnPageFinishedListener() {
        @Override
        public void onPageFinished() {
            Runnable afterProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    bottomView.setVisibility(View.VISIBLE);
                    // Keywords are the title split on single spaces, so "Reset your password"
                    // gives three words; a null title gives none.
                    final String[] keywords = articleTitle != null ? articleTitle.split(" ") : new String[0];
                    suggestionRelatedData(keywords,mArticleId,articleCategId);
                    loadAttachments(mArticleId);
                }
            };
            Runnable hideProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    // This Handler is created inside a runnable that runs on the UI thread, so the
                    // delayed work also runs there.
                    new Handler().postDelayed(afterProgressRunnable, 200);
                }
            };

            // hideProgressRunnable is dropped if the fragment has been detached by the time the page
            // finishes.
            if (isAdded()) {
                getActivity().runOnUiThread(hideProgressRunnable);
            }
        }
    };

    /**
     * Adds up the offsets of 'target' and its ancestors until 'parent' is reached.
     *
     * @param parent            The top-level ViewGroup at which the walk stops
     * @param child             The parent of 'target'
     * @param target            The View whose offset is being measured
     * @param accumulatedOffset The offset that is added to on each level
     */
    private void getDeepChildOffset(final ViewGroup parent, final ViewParent child, final View target, final Point accumulatedOffset) {
        // Each ancestor up to parent is cast to ViewGroup, so the walk expects every level to be a
        // ViewGroup. For example, a target with top 40 inside a layout with top 100 inside the
        // scroll view gives y = 40 + 100 = 140.
        final ViewGroup parentGroup = (ViewGroup) child;
        accumulatedOffset.x += target.getLeft();
        accumulatedOffset.y += target.getTop();
        // The walk ends once the containing group is the scroll view, so the scroll view's own
        // position is not added.
        if (parentGroup.equals(parent)) {
            return;
        }
        getDeepChildOffset(parent, parentGroup.getParent(), parentGroup, accumulatedOffset);
    }

    /**
     * The attachments LiveData is built once per view model, so a recreated fragment reuses it.
     * Rows stored locally are set first, then the API callback updates the same LiveData with the
     * server result. Each call adds an observer bound to this fragment's lifecycle.
     */
    private void loadAttachments(String solutionId) {
        if (articleDetailsViewModel.attachmentsLiveData == null) {
            KBArticleRepository repository = articleDetailsViewModel.repository;
            MutableLiveData<List<KBArticleAttachmentEntity>> attachmentsData = new MutableLiveData<>();
            // Locally stored attachments are shown first, then refreshed from the server
            attachmentsData.setValue(repository.kbDatabase.attachmentsDao().getAttachments(solutionId, localeId));
            ZDPortalKBAPI.getArticleAttachments(new KBAttachmentsCallback(repository, solutionId, attachmentsData), solutionId, localeId, null);
            articleDetailsViewModel.attachmentsLiveData = attachmentsData;
        }
        articleDetailsViewModel.attachmentsLiveData.observe(this
                , new Observer<List<KBArticleAttachmentEntity>>() {
                    @Override
                    public void onChanged(List<KBArticleAttachmentEntity> kbArticleAttachmentEntities) {
                        showAttachments(kbArticleAttachmentEntities);
                    }
                });
    }

    /**
     * Builds a fragment that loads by permalink. The source enum is stored with toString and read
     * back with valueOf in onCreateView, so the round trip relies on toString giving the constant
     * name.
     */
    public static DeskKBArticleDetailsFragment newInstance(String permaLink, ZDeskEvents.SourceOfTheEvent sourceOfTheEvent) {
        DeskKBArticleDetailsFragment fragment = new DeskKBArticleDetailsFragment();
        Bundle args = new Bundle();
        args.putString("kbPermaLink", permaLink);
        if (sourceOfTheEvent != null)
            args.putString("sourceOfTheEvent", sourceOfTheEvent.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment that loads by id. The title passed here is used for the launch event
     * before the article arrives.
     */
    public static DeskKBArticleDetailsFragment newInstance(String articleId, String articleTitle, ZDeskEvents.SourceOfTheEvent sourceOfTheEvent) {
        DeskKBArticleDetailsFragment fragment = new DeskKBArticleDetailsFragment();
        Bundle args = new Bundle();
        args.putString("articleId", articleId);
        args.putString("articleTitle", articleTitle);
        if (sourceOfTheEvent != null)
            args.putString("sourceOfTheEvent", sourceOfTheEvent.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_article_details, container, false);
        mErrorLayout = mRootView.findViewById(R.id.desk_error_layout);

        progressBar = mRootView.findViewById(R.id.deskSolutionLoader);
        deskUtil = DeskCommonUtil.getInstance();
        bottomView = mRootView.findViewById(R.id.deskSolutionFeedback);
        String source;
        ZDeskEvents.SourceOfTheEvent sourceOfTheEvent = null;
        // Both factory methods set arguments, which this line requires because it reads them
        // without a null check.
        source = getArguments().getString("sourceOfTheEvent");
        if (source != null) {
            sourceOfTheEvent = ZDeskEvents.SourceOfTheEvent.valueOf(source);
        }

        // Opened by id, the launch event carries the id and title. Opened by permalink, it carries
        // no id and uses the permalink as the name. onCreate has already filled these fields by
        // this point.
        String sourceId = null;
        String sourceName = mArticlePermalink;
        if (!TextUtils.isEmpty(mArticleId)) {
            sourceId = mArticleId;
            sourceName = articleTitle;
        }

        // The launch event is sent only on first creation, not when the view is rebuilt from saved
        // state.
        if(savedInstanceState == null){
            triggerAnEvent(ZDeskEvents.ScreenName.KB_ARTICLE_DETAILS, ZDeskEvents.Event.LAUNCH,
                    sourceOfTheEvent, null, sourceId, sourceName);
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The repository is a singleton built from the application context. It is assigned to the
        // view model every time, since the view model may outlive an earlier fragment.
        KBArticleRepository articleRepository = KBArticleRepository.getInstance(getContext().getApplicationContext());
        articleDetailsViewModel = ViewModelProviders.of(this).get(DeskKBArticleDetailsViewModel.class);
        articleDetailsViewModel.repository = articleRepository;
        // Runs after the view model is ready, because startSolution reads and stores its LiveData.
        startSolution(mArticleId, mArticlePermalink);
    }

    /**
     * Scrolls the nested scroll view so the given view's top edge comes to the top, using the
     * offset summed by getDeepChildOffset.
     */
    private void scrollToView(final NestedScrollView scrollViewParent, final View view) {
        final Point childOffset = new Point();
        getDeepChildOffset(scrollViewParent, view.getParent(), view, childOffset);
        scrollViewParent.smoothScrollTo(0, childOffset.y);
    }

    @Override
    public void onArticleItemClicked(final String itemId, final String title) {
        triggerAnEvent(ZDeskEvents.ScreenName.KB_ARTICLE_DETAILS,
                ZDeskEvents.Event.CLICK,
                ZDeskEvents.SourceOfTheEvent.KB_RELATED_ARTICLES,
                ZDeskEvents.ActionName.KB_ARTICLE_CLICK,
                itemId,
                title);

        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            getActivity().getCurrentFocus().clearFocus();
        }
    }

    @Override
    public void onCategoryItemClicked(final String categoryId, final String categoryName) {

    }

    @Override
    public void onSearchHistoryItemClicked(final String searchText) {

    }

    /**
     * A permalink takes priority over an id. An existing LiveData is reused unless none exists or
     * its last value carried an exception. A recreated fragment therefore keeps the loaded
     * article, while a retry after a failure fetches again. The boolean passed to getArticle tells
     * the repository which kind of key it receives.
     */
    private void startSolution(String articleId, String permaLink) {

        if (!TextUtils.isEmpty(permaLink)) {
            if(articleDetailsViewModel.articleLiveData == null ||
                    (articleDetailsViewModel.articleLiveData.getValue() != null && articleDetailsViewModel.articleLiveData.getValue().getException() != null)){
                articleDetailsViewModel.articleLiveData = articleDetailsViewModel.repository.getArticle(permaLink,true);
            }

        } else {

            if(articleDetailsViewModel.articleLiveData == null ||
                    (articleDetailsViewModel.articleLiveData.getValue() != null && articleDetailsViewModel.articleLiveData.getValue().getException() != null)){
                articleDetailsViewModel.articleLiveData = articleDetailsViewModel.repository.getArticle(articleId,false);
            }

        }

        // The same observer instance is attached to this fragment's lifecycle; it receives the
        // current value, if any, once the lifecycle is active.
        articleDetailsViewModel.articleLiveData.observe(this, articleObserver);

    }


    /**
     * Renders a loaded article: answer HTML, title, time, like text, vote colours, and the
     * related-articles list setup. It returns early when the fragment is detached because it needs
     * a Context and views.
     */
    public void openSolution(KBArticleEntity articleEntity) {
        if (!isAdded()) {
            return;
        }
        answer = articleEntity.getAnswer();

        castViews();
        ZDRichTextEditor solutionDetailTextView = mRootView.findViewById(R.id.solutionSummary);
        DeskCommonUtil.getInstance().setWebViewProps(getContext(), solutionDetailTextView);
        // The stylesheet path includes the CSS version stored in preferences, so a new version
        // changes the sheet that is loaded.
        solutionDetailTextView.setExternalCSS("https://static-css.example/support/" + ZohoDeskPrefUtil.getInstance(getContext()).getKbArticleCSSVersion() + "/css/hc-kb-article-theme.min.css");

        // The listener is registered before the content is set so the page-finished event that
        // follows is not missed.
        solutionDetailTextView.setOnPagefinishedListener(pageFinishedListener);

        solutionDetailTextView.setThreadContent(answer,true);


        TypedValue typedValue = new TypedValue();
        TypedArray themeColors = getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent, android.R.attr.textColorSecondary, android.R.attr.textColorPrimary});
        String likeOverlay = Integer.toHexString(themeColors.getColor(2, 0));
        themeColors.recycle();
        likeOverlay = likeOverlay.replaceFirst("ff", "");

        RecyclerView.LayoutManager mLayoutManager;
        deskArticleList = mRootView.findViewById(R.id.deskrelatedArticlelist);
        // Nested scrolling is turned off so the related list scrolls with the outer page instead
        // of on its own.
        deskArticleList.setNestedScrollingEnabled(false);

        relatedArticlesAdapter = new KBArticleListAdapter(deskArticleList, null, getContext());
        // With this fragment as listFragment, taps on related articles come back to
        // onArticleItemClicked.
        relatedArticlesAdapter.listFragment = this;
        relatedArticlesAdapter.setHasLoadMoreData(false);
        if (getListFragmentActivityContract() != null)
            relatedArticlesAdapter.activityContract = getListFragmentActivityContract();
        deskArticleList.setAdapter(relatedArticlesAdapter);
        mLayoutManager = new LinearLayoutManager(getContext());
        deskArticleList.setLayoutManager(mLayoutManager);

        ((TextView) mRootView.findViewById(R.id.solutionTitle)).setText(articleEntity.getTitle());

        TextView solutionTime = mRootView.findViewById(R.id.solutionTime);

        // The modified time is preferred; an empty one falls back to the created time.
        String time = !TextUtils.isEmpty(articleEntity.getModifiedTime()) ? articleEntity.getModifiedTime() : articleEntity.getCreatedTime();
        Long displayTime = deskUtil.getDisplayTime(getContext(), time);
        solutionTime.setText(deskUtil.calculateTimeElapsed(getContext(), displayTime, false));

        KBSettings kbSettings = KBSettings.getInstance();
        // A value of -1 means not yet resolved. It is read once from preferences, defaulting to
        // shown, and cached in the settings singleton. If preferences are null it stays -1, and
        // since only 1 shows the time, the time is hidden.
        if (kbSettings.articleTimeVisibility == -1) {
            SharedPreferences prefs = ZohoDeskPrefUtil.getInstance(getContext()).getPrefInstance();
            if (prefs != null) {
                boolean show = prefs.getBoolean("isArticleTimeVisible", true);
                kbSettings.articleTimeVisibility = show ? 1 : 0;
            }
        }

        boolean timeVisible = kbSettings.articleTimeVisibility == 1;

        if (!timeVisible) {
            solutionTime.setVisibility(View.GONE);
        } else {
            solutionTime.setVisibility(View.VISIBLE);
        }

        likeOrDislike = articleEntity.getLikeOrDislike();
        likesCount = articleEntity.getLikeCount();
        TextView likeCount = mRootView.findViewById(R.id.tvLikesCount);
        String likeCountString;

        // Examples: 1 like by this user gives the self text, and 1 like by someone else gives the
        // one text. A count of 2 with this user's like gives self and one. A count of 5 with this
        // user's like gives self and 4. Without this user's like, the count itself is shown,
        // including 0.
        if (likesCount == 1) {
            likeCountString = likeOrDislike == 1 ? getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_self) :
                    getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_one);
        } else if (likeOrDislike == 1 && likesCount == 2) {
            likeCountString = getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_self_and_one);
        } else if (likeOrDislike == 1) {
            likeCountString = getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_self_and_multiple, "" + (likesCount - 1));
        } else {
            likeCountString = getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_multiple, "" + likesCount);
        }

        likeCount.setText(likeCountString);

        TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent, android.R.attr.textColorSecondary});
        int likeColor;
        int dislikeColor;

        // Liked shows the like icon in the accent colour and the dislike icon in the secondary
        // text colour. Disliked shows the dislike icon in its own colour resource. With no vote,
        // both icons are secondary and only then are click listeners attached.
        if (likeOrDislike == 1) {
            likeColor = typedArray.getColor(0, 0);
            dislikeColor = typedArray.getColor(1, 0);
        } else if (likeOrDislike == 2) {
            dislikeColor = getContext().getResources().getColor(R.color.desk_kb_dislike);
            likeColor = typedArray.getColor(1, 0);
        } else {
            dislikeColor = typedArray.getColor(1, 0);
            likeColor = typedArray.getColor(1, 0);
            mRootView.findViewById(R.id.solutionLikeButton).setOnClickListener(upvoteClickListener);
            mRootView.findViewById(R.id.solutionDisLikeButton).setOnClickListener(downvoteClickListener);
        }
        typedArray.recycle();

        Drawable likeDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_like);
        likeDrawable.setColorFilter(new PorterDuffColorFilter(likeColor, PorterDuff.Mode.SRC_ATOP));
        Drawable dislikeDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_dislike);
        dislikeDrawable.setColorFilter(new PorterDuffColorFilter(dislikeColor, PorterDuff.Mode.SRC_ATOP));

        ((ImageView) mRootView.findViewById(R.id.solutionLikeButton)).setColorFilter(likeColor);
        ((ImageView) mRootView.findViewById(R.id.solutionDisLikeButton)).setColorFilter(dislikeColor);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            solutionView.setVisibility(View.VISIBLE);
        }
        // The article container is shown only after every part above has been filled.
        solutionView.setVisibility(View.VISIBLE);

    }

    private void castViews() {
        // Looked up here because openSolution can run again on a fresh root view.
        solutionView = mRootView.findViewById(R.id.deskSolutionView);
    }


    private String mArticlePermalink;


    /**
     * Reads the arguments before onCreateView and onActivityCreated, which both depend on these
     * fields. localeId is used for every fetch and vote.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mArticleId = getArguments().getString("articleId");
            mArticlePermalink = getArguments().getString("kbPermaLink");
            articleTitle = getArguments().getString("articleTitle");
        }
        KBSettings.getInstance();
        localeId = KBSettings.getLocaleId(getContext());
    }

    @Override
    protected void retry() {
        mErrorLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        startSolution(mArticleId, mArticlePermalink);
    }


    /**
     * The container is emptied first so repeated emissions, local then server, do not stack
     * duplicate rows. An empty list hides the section. Entities become ASAPAttachment objects
     * through a Gson JSON round trip, which maps fields by matching names.
     */
    public void showAttachments(List<KBArticleAttachmentEntity> attachmentsList) {
        if (!isAdded()) {
            return;
        }
        LinearLayout attachments = mRootView.findViewById(R.id.deskSolutionAttachments);

        LinearLayout deskAttachmentContainerLayout = mRootView.findViewById(R.id.attachments_container);
        deskAttachmentContainerLayout.removeAllViews();

        if (attachmentsList.size() == 0) {
            attachments.setVisibility(View.GONE);
        } else {
            attachments.setVisibility(View.VISIBLE);
            String attachmentsJson = gson.toJson(attachmentsList);
            Type type = new TypeToken<List<ASAPAttachment>>() {
            }.getType();
            List<ASAPAttachment> attachmentsArrayList = gson.fromJson(attachmentsJson, type);
            DeskAttachmentUtil.renderAttachmentsList(getActivity(), deskAttachmentContainerLayout, attachmentsArrayList, mArticleId, localeId, 1);
        }
    }

    /**
     * Kept as fields so a failed vote can reattach the same listeners.
     */
    private View.OnClickListener upvoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            upVote(v);
        }
    };

    private View.OnClickListener downvoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downVote(v);
        }
    };

    /**
     * Appends entries from "solutionList" until five are held; setting i to the size ends the
     * loop. For example, 8 results with an empty list add the first 5. Later emissions add nothing
     * once five are held. The adapter is updated only when there is at least one article.
     */
    private void suggestionRelatedData(HashMap map) {
        /** suggestion data **/

        if (map.containsKey("solutionList")) {
            ArrayList<KBArticleEntity> articleEntities = (ArrayList<KBArticleEntity>) map.get("solutionList");
            for (int i = 0; i < articleEntities.size(); i++) {
                // At most five related articles are listed
                if (relatedArticles.size() >= 5) {
                    i = articleEntities.size();
                } else {
                    KBArticleEntity article = articleEntities.get(i);
                    relatedArticles.add(article);
                }
            }
        }

        if (relatedArticles.size() > 0) {
            mRootView.findViewById(R.id.deskSolutionRelatedArticlesLayout).setVisibility(View.VISIBLE);
            ((KBArticleListAdapter) deskArticleList.getAdapter()).setRelatedArticles(relatedArticles, new HashMap<String, String>());
        }

    }

    /**
     * Does nothing when related articles are disabled in settings. The category parameter is
     * looked up in the local database from categoryId. The callback receives the title keywords
     * and this article id, and publishes its result into relatedArticlesData.
     */
    private void suggestionRelatedData(String[] keywords,String articleId,String categoryId) {

        KBSettings kbSettings = KBSettings.getInstance();
        if ((!kbSettings.relatedArticlesDisabled)) {
            KBArticleRepository repository = articleDetailsViewModel.repository;

            MutableLiveData<HashMap> relatedArticlesData = new MutableLiveData<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("categoryId", String.valueOf(repository.kbDatabase.getCategoryId(categoryId)));
            params.put("locale", localeId);
            ZDPortalKBAPI.getRelatedArticles(articleId, localeId, new KBRelatedArticlesCallback(repository, relatedArticlesData, keywords, articleId), params);
            // A new LiveData and observer are created on each call, so every page-finished event
            // starts its own request.
            relatedArticlesData.observe(this, new Observer<HashMap>() {
                @Override
                public void onChanged(HashMap map) {
                    suggestionRelatedData(map);
                }
            });
        }
    }


    /**
     * Method to initiate the UpVoting the particular solution
     * @param view Like button
     */
    public void upVote(View view) {
        // Both listeners are removed first, so a second tap cannot send another vote while one is
        // pending. They are reattached only when the request fails, and stay removed when the
        // guard below does not pass.
        mRootView.findViewById(R.id.solutionLikeButton).setOnClickListener(null);
        mRootView.findViewById(R.id.solutionDisLikeButton).setOnClickListener(null);

        // Votes are sent only with a known article id and while no vote has been recorded.
        if (!TextUtils.isEmpty(mArticleId) && likeOrDislike == 0) {
            triggerAnEvent(ZDeskEvents.ScreenName.KB_ARTICLE_DETAILS,
                    ZDeskEvents.Event.CLICK,
                    null,
                    ZDeskEvents.ActionName.KB_ARTICLE_UP_VOTE,
                    mArticleId,
                    articleTitle);

            articleDetailsViewModel.submitVote(mArticleId, true,localeId).observe(this, new Observer<DeskModelWrapper<Object>>() {
                @Override
                public void onChanged(DeskModelWrapper<Object> objectDeskModelWrapper) {

                    if (objectDeskModelWrapper.getException() != null) {
                        mRootView.findViewById(R.id.solutionLikeButton).setOnClickListener(upvoteClickListener);
                        mRootView.findViewById(R.id.solutionDisLikeButton).setOnClickListener(downvoteClickListener);
                        serverMsgResource = R.string.DeskPortal_Errormsg_article_upvote_failed;
                        handleError(objectDeskModelWrapper.getException(),true);
                        return;
                    }

                    // After a successful upvote, the count goes up by one and the text is rebuilt.
                    // For example, 0 likes become 1 and show the self text; 3 become 4 and show
                    // self and 3.
                    likeOrDislike = 1;
                    likesCount++;
                    TextView likeCount = mRootView.findViewById(R.id.tvLikesCount);
                    String likeCountString;

                    if (likesCount <= 1) {
                        likeCountString = (likeOrDislike == 1 && likesCount == 1) ?
                                getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_self) :
                                getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_one);
                    } else if (likeOrDislike == 1 && likesCount == 2) {
                        likeCountString = getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_self_and_one);
                    } else if (likeOrDislike == 1) {
                        likeCountString = getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_self_and_multiple, "" + (likesCount - 1));
                    } else {
                        likeCountString = getLocalisedString(R.string.DeskPortal_Helpcenter_article_detail_like_count_multiple, "" + likesCount);
                    }

                    likeCount.setText(likeCountString);

                    TypedValue typedValue = new TypedValue();
                    TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent, android.R.attr.textColorSecondary});
                    // likeOrDislike was just set to 1, so the accent colour is chosen.
                    int likeColor = likeOrDislike == 1 ? typedArray.getColor(0, 0) : typedArray.getColor(1, 0);
                    typedArray.recycle();
                    ((ImageView) mRootView.findViewById(R.id.solutionLikeButton)).setColorFilter(likeColor);
                }
            });

        }
    }


    /**
     * Method to initiate the DownVoting the particular solution
     * @param view Dislike button
     */
    public void downVote(View view) {

        // Same guard as upVote: listeners are removed first and reattached only when the request
        // fails.
        mRootView.findViewById(R.id.solutionLikeButton).setOnClickListener(null);
        mRootView.findViewById(R.id.solutionDisLikeButton).setOnClickListener(null);

        if (!TextUtils.isEmpty(mArticleId) && likeOrDislike == 0) {
            triggerAnEvent(ZDeskEvents.ScreenName.KB_ARTICLE_DETAILS,
                    ZDeskEvents.Event.CLICK,
                    null,
                    ZDeskEvents.ActionName.KB_ARTICLE_DOWN_VOTE,
                    mArticleId,
                    articleTitle);

            articleDetailsViewModel.submitVote(mArticleId, false,localeId).observe(this, new Observer<DeskModelWrapper<Object>>() {
                @Override
                public void onChanged(DeskModelWrapper<Object> objectDeskModelWrapper) {
                    if (objectDeskModelWrapper.getException() != null) {
                        mRootView.findViewById(R.id.solutionLikeButton).setOnClickListener(upvoteClickListener);
                        mRootView.findViewById(R.id.solutionDisLikeButton).setOnClickListener(downvoteClickListener);
                        serverMsgResource = R.string.DeskPortal_Errormsg_article_downvote_failed;
                        handleError(objectDeskModelWrapper.getException(),true);
                        return;
                    }
                    // A downvote leaves the like count unchanged and only records the state.
                    likeOrDislike = 2;

                    TypedValue typedValue = new TypedValue();
                    TypedArray typedArray = getContext().obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent, android.R.attr.textColorSecondary});
                    int dislikeColor = likeOrDislike == 2 ? getContext().getResources().getColor(R.color.desk_kb_dislike) : typedArray.getColor(1, 0);
                    typedArray.recycle();
                    ((ImageView) mRootView.findViewById(R.id.solutionDisLikeButton)).setColorFilter(dislikeColor);
                    // After a successful downvote, a feedback screen opens with the article id and
                    // title.
                    Intent intent = new Intent(getContext(), KBArticleFeedbackActivity.class);
                    intent.putExtra("solutionId", mArticleId);
                    intent.putExtra("solutionTitle", articleTitle);

                    startActivity(intent);
                    // The local database vote is updated so the cached article reflects the
                    // downvote.
                    DeskKBDatabase deskKBDatabase = DeskKBDatabase.getInstance(getContext().getApplicationContext());
                    deskKBDatabase.updateArticleVote(mArticleId, false,localeId);
                }
            });
        }
    }
}
