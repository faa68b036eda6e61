/*
 * Shows a paged list of topics, one row per topic plus a progress row while loading. Data comes in
 * through setData or addItems, which skip ids already held and redraw the list. onBindViewHolder
 * fills a row and hands the position to the base adapter's load-more check. Clicks go to the
 * drafts contract when the activity implements it; otherwise they go to topicListContract with the
 * topic as JSON and its forum's lock read from the local database.
 */
package com.zoho.desk.asap.asap_community.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.asap_community.R;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase;
import com.zoho.desk.asap.asap_community.utils.CommunityFragmentContract;
import com.zoho.desk.asap.asap_community.utils.CommunityUtil;
import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of topics, paged. When the activity is a drafts contract (the topic editor) the rows are the
 * user's drafts: a click resumes one and the row's button deletes it.
 */
public class CommunityTopicsAdapter extends DeskLoadmoreAdapter {
    /**
     * View types: topic rows come first, then at most one loading row at the end.
     */
    private static final int TOPIC = 0;
    private static final int LOADING = 1;
    public final List<CommunityTopic> topicsList = new ArrayList<>();
    /** The same list, as the drafts list pages it. */
    public final List<CommunityTopic> items = topicsList;
    /**
     * Set by the owner after construction; if it stays null and there is no drafts contract, row
     * clicks do nothing.
     */
    public CommunityFragmentContract.TopicListFragmentAdapterContract topicListContract;
    /**
     * Non-null only when the activity implements the drafts contract, and it then takes precedence
     * over topicListContract.
     */
    private CommunityFragmentContract.TopicDraftsListAdapterContract draftsContract;
    private final Activity activity;
    private final HashMap<String, Integer> colorMap;
    private final Gson gson = new Gson();

    public CommunityTopicsAdapter(RecyclerView recyclerView, OnLoadMoreListener loadMoreListener, Activity activity, HashMap<String, Integer> colorMap) {
        super(recyclerView, loadMoreListener);
        this.activity = activity;
        this.colorMap = colorMap;
        if (activity instanceof CommunityFragmentContract.TopicDraftsListAdapterContract) {
            draftsContract = (CommunityFragmentContract.TopicDraftsListAdapterContract) activity;
        }
    }

    /** Leaves room under the last row for the add button. */
    public void hasFab(boolean hasFab) {
        // Without clipping, rows can scroll into the padding instead of stopping above it.
        mRecyclerView.setClipToPadding(!hasFab);
        // 88 dp converted to pixels, so density 2.0 gives 176 px of bottom padding; with no button
        // the padding is 0.
        mRecyclerView.setPadding(0, 0, 0, hasFab ? (int) (88 * activity.getResources().getDisplayMetrics().density) : 0);
    }

    public void clearData() {
        // Does not notify the view, so the caller must redraw.
        topicsList.clear();
    }

    /** replace drops the rows shown; topics already shown are not added again. */
    public void setData(List<CommunityTopic> data, boolean replace) {
        if (replace) {
            topicsList.clear();
        }
        // With replace false, a page that overlaps earlier ones adds only the new ids.
        addItems(data);
    }

    public void addItems(List<CommunityTopic> data) {
        for (CommunityTopic topic : data) {
            boolean shown = false;
            for (CommunityTopic old : topicsList) {
                // Each incoming topic is checked against every held one, including those added
                // earlier in the same batch, so duplicates within one page are dropped too.
                shown = shown || old.getId().equals(topic.getId());
            }
            if (!shown) {
                topicsList.add(topic);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // loading comes from the base adapter; while it is set, one extra row holds the spinner.
        return topicsList.size() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the topics is the loading row.
        return position < topicsList.size() ? TOPIC : LOADING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The loading row is a bare ProgressBar. Holders cache no views, so each bind looks the
        // views up again.
        View view = viewType == LOADING ? new ProgressBar(parent.getContext())
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_community_topic_item, parent, false);
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == LOADING) {
            return;
        }
        final CommunityTopic topic = topicsList.get(position);
        View row = holder.itemView;
        ((ImageView) row.findViewById(R.id.desk_community_topics_level)).setImageResource(CommunityUtil.getInstance().getTopicTypeIcon(topic.getType()));
        ((TextView) row.findViewById(R.id.desk_community_topics)).setText(topic.getSubject());
        ((TextView) row.findViewById(R.id.desk_community_tpoics_owner_name)).setText(topic.getCreator() == null ? ""
                : topic.getCreator().getName() + " · " + topic.getCommentCount());
        View delete = row.findViewById(R.id.desk_sdk_more_action);
        // The button is shown only for drafts, so its listener runs only when a drafts contract
        // exists.
        delete.setVisibility(draftsContract != null ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, since rows may have shifted after binding.
                draftsContract.onDraftsItemDeleteClicked(topic.getId(), holder.getBindingAdapterPosition());
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (draftsContract != null) {
                    draftsContract.onDraftsListItemClicked(topic.getId());
                } else if (topicListContract != null) {
                    // A database read on each click; a forum that is not found counts as unlocked.
                    CommunityCategoryEntity forum = DeskCommunityDatabase.getInstance(activity).categoryDao().getCategory(topic.getCategoryId());
                    // The topic's category id is passed twice, as both the sub-forum id and the
                    // forum id.
                    topicListContract.onTopicItemClicked(topic.getCategoryId(), topic.getCategoryId(), forum != null && forum.isLocked(), gson.toJson(topic));
                }
            }
        });
        // Passes the bound position and the topic count to the base adapter's load-more check.
        checkLoadMore(position, topicsList.size());
    }
}
