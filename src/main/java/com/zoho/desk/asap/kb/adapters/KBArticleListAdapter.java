/*
 * Displays one mixed list whose row type is chosen by each object's class. getItemCount adds a
 * trailing loading row while the base class's loading flag is set. Binding a real row passes its
 * position and the real row count to the base class's load-more check. A tap on a row first
 * notifies the fragment contract, preferring adapterContract over listFragment, and then asks
 * activityContract to open a category or article.
 */
package com.zoho.desk.asap.kb.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;
import com.zoho.desk.asap.common.entities.DeskSearchHistoryEntity;
import com.zoho.desk.asap.kb.R;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.utils.KBFragmentContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of a knowledge-base list: headings (Strings), saved searches, categories and articles, and a
 * loading row while the next page comes. A tap tells the screen and has the host open the row.
 */
public class KBArticleListAdapter extends DeskLoadmoreAdapter {

    /**
     * View-type codes. Header, history, category and article rows share one inflated layout; the
     * loading row is a bare ProgressBar.
     */
    private static final int TYPE_HEADER = 0, TYPE_HISTORY = 1, TYPE_CATEGORY = 2, TYPE_ARTICLE = 3, TYPE_LOADING = 4;

    /**
     * When this is set, it is used in preference to listFragment for tap callbacks.
     */
    public KBFragmentContract.ListFragmentAdapterContract adapterContract;
    public KBFragmentContract.ListFragmentAdapterContract listFragment;
    /**
     * The host that opens the tapped category or article. If it is null, taps only notify the
     * fragment contract.
     */
    public KBFragmentContract.ListFragmentActivityContract activityContract;
    /**
     * Rows are expected to be Strings (headers), saved searches, categories or articles.
     */
    public List items;
    private final Context context;

    public KBArticleListAdapter(RecyclerView recyclerView, OnLoadMoreListener loadMoreListener, Context context) {
        super(recyclerView, loadMoreListener);
        this.context = context;
    }

    /**
     * Adopts the caller's list itself rather than a copy, and redraws all rows.
     */
    public void setData(ArrayList rows, HashMap<String, Integer> colorMap) {
        items = rows;
        notifyDataSetChanged();
    }

    public void setRelatedArticles(ArrayList<KBArticleEntity> articles, HashMap<String, String> colorMap) {
        // Copies the articles into a new list, so the caller's list is not shared with the
        // adapter.
        items = new ArrayList<>(articles);
        notifyDataSetChanged();
    }

    /**
     * A null list counts as zero rows, so counts and view types work before any data arrives.
     */
    private int dataCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemCount() {
        // For example, 10 rows while loading gives 11 items, and position 10 is the loading row.
        return dataCount() + (loading ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the real rows is the loading row.
        if (position >= dataCount())
            return TYPE_LOADING;
        Object item = items.get(position);
        // Checked in this order. Anything that is not a saved search, category or article is
        // treated as a header.
        return item instanceof DeskSearchHistoryEntity ? TYPE_HISTORY : item instanceof KBCategoryEntitiy ? TYPE_CATEGORY
                : item instanceof KBArticleEntity ? TYPE_ARTICLE : TYPE_HEADER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The loading row has no title or detail views, which is why binding skips it.
        View view = viewType == TYPE_LOADING ? new ProgressBar(context)
                : LayoutInflater.from(context).inflate(R.layout.kb_list_item, parent, false);
        // An anonymous subclass is used because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Returning here also keeps the loading row from triggering the load-more check; only real
        // rows do.
        if (position >= dataCount())
            return;
        // The count passed here excludes the loading row.
        checkLoadMore(position, dataCount());
        final Object item = items.get(position);
        TextView title = holder.itemView.findViewById(R.id.kb_item_title);
        TextView detail = holder.itemView.findViewById(R.id.kb_item_detail);
        // The typeface is reset on every bind because recycled holders move between row kinds:
        // headers are bold, all other rows are normal.
        title.setTypeface(null, item instanceof String ? Typeface.BOLD : Typeface.NORMAL);
        // Only categories show the detail line, which holds the article count.
        detail.setVisibility(item instanceof KBCategoryEntitiy ? View.VISIBLE : View.GONE);
        // Clears a listener left by an earlier bind, so a recycled holder now showing a header
        // does not react to taps.
        holder.itemView.setOnClickListener(null);
        // Captured at bind time, so changing the contract fields only affects rows bound
        // afterwards.
        final KBFragmentContract.ListFragmentAdapterContract contract = adapterContract != null ? adapterContract : listFragment;
        if (item instanceof String) {
            title.setText((String) item);
        } else if (item instanceof DeskSearchHistoryEntity) {
            final String query = ((DeskSearchHistoryEntity) item).getSearchString();
            title.setText(query);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contract != null)
                        contract.onSearchHistoryItemClicked(query);
                }
            });
        } else if (item instanceof KBCategoryEntitiy) {
            final KBCategoryEntitiy category = (KBCategoryEntitiy) item;
            title.setText(category.getName());
            // The article count, kept as a string, is formatted into the string resource.
            detail.setText(context.getString(R.string.DeskPortal_Helpcenter_articles_count, category.getArticlesCount()));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contract != null)
                        contract.onCategoryItemClicked(category.getId(), category.getName());
                    // The fragment hears about the tap first, then the host opens the category; in
                    // DeskKBActivity that pushes a new list onto the back stack.
                    if (activityContract != null)
                        activityContract.openCategory(category);
                }
            });
        } else {
            // Every row that reaches this branch is cast to an article.
            final KBArticleEntity article = (KBArticleEntity) item;
            title.setText(article.getTitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contract != null)
                        contract.onArticleItemClicked(article.getId(), article.getTitle());
                    if (activityContract != null)
                        activityContract.openArticle(article);
                }
            });
        }
    }
}
