package com.zoho.desk.asap.common.adapters;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list adapter that asks its listener for the next page when its last row is shown and more
 * data is expected; it shows a loading row (subclasses decide how) while the page is pending.
 */
public abstract class DeskLoadmoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    protected RecyclerView mRecyclerView;
    protected OnLoadMoreListener loadMoreListener;
    public boolean hasMoreData;
    /**
     * Set when a page is requested and cleared by setLoadMoreFinished, so a second request is not
     * made while one is pending.
     */
    protected boolean loading;
    public String currentToken;

    public DeskLoadmoreAdapter(RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
        this.mRecyclerView = recyclerView;
        this.loadMoreListener = loadMoreListener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public void setHasLoadMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    /**
     * The list redraws only if a request was pending, so repeated calls cost nothing.
     */
    public void setLoadMoreFinished() {
        if (loading) {
            loading = false;
            notifyDataSetChanged();
        }
    }

    public void setCurrentToken(String token) {
        this.currentToken = token;
    }

    /**
     * Subclasses call this when they bind a row: binding the last data row starts the next page.
     */
    protected void checkLoadMore(int position, int dataCount) {
        // With dataCount 20, binding position 19 asks for the next page; with dataCount 0 no
        // position matches.
        if (position == dataCount - 1 && hasMoreData && !loading && loadMoreListener != null && mRecyclerView != null) {
            loading = true;
            // notifyDataSetChanged is posted because the list is mid-bind here; loading is set
            // first so rebinds before the post run don't request twice.
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    loadMoreListener.onLoadMore();
                }
            });
        }
    }
}
