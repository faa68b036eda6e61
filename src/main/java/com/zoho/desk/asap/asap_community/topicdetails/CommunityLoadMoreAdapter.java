/*
 * Splits row creation and binding between itself and a subclass: the inherited getItemViewType
 * picks each row's type, the two reserved types get built-in views here, and all other types go to
 * the subclass's create and bind methods. Binding the footer is what calls the inherited
 * checkLoadMore.
 */
package com.zoho.desk.asap.asap_community.topicdetails;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zoho.desk.asap.common.adapters.DeskLoadmoreAdapter;

/**
 * A load-more list whose subclass decides the row types: it makes the loading (102) and footer
 * (103) rows itself and hands every other row to the subclass. Showing the footer asks for more.
 */
public abstract class CommunityLoadMoreAdapter extends DeskLoadmoreAdapter {
    private static final int LOADING = 102;
    /**
     * Subclass row types must differ from these two values, or their rows would be built and bound
     * as loading or footer rows.
     */
    private static final int FOOTER = 103;
    protected final Context mContext;

    public CommunityLoadMoreAdapter(Context context, RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
        super(recyclerView, loadMoreListener);
        this.mContext = context;
    }

    public abstract void onBindNormalItemView(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder onCreateNormalItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == LOADING || viewType == FOOTER) {
            View view = viewType == LOADING ? new ProgressBar(mContext) : new View(mContext);
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the view.
            return new RecyclerView.ViewHolder(view) { };
        }
        return onCreateNormalItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == FOOTER) {
            // The footer is bound when it scrolls into view, so reaching the end of the list runs
            // the load-more check with the current item count.
            checkLoadMore(position, getItemCount());
        } else if (type != LOADING) {
            onBindNormalItemView(holder, position);
        }
    }
}
