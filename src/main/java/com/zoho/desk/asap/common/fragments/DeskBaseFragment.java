package com.zoho.desk.asap.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.utils.ZDeskEvents;
import com.zoho.desk.common.asap.base.R;

/**
 * Base of the help-desk list screens: the error page (mErrorLayout with a desk_error_msg text and
 * a desk_community_retry button), the search list, events and the host's refresh contract.
 */
public abstract class DeskBaseFragment extends Fragment {

    /** Implemented by the host activity; told when a list was changed in the background. */
    public interface BGRefreshContract {
        void onBGRefresh(boolean isRunning);

        boolean isFragmentInVisible(Fragment fragment);
    }

    public ZohoDeskPrefUtil prefUtil;
    public View mErrorLayout;
    public int emptyMsgResource;
    public int serverMsgResource;
    public RecyclerView searchRecyclerView;
    public Gson gson = new Gson();
    public boolean isEmptyPageShowing;
    public boolean isNoNetWork;

    /**
     * Returning false lets the touch go on to the list, so scrolling and clicks still work.
     */
    public View.OnTouchListener hideKeyboardListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prefUtil stays null until onCreate has run.
        prefUtil = ZohoDeskPrefUtil.getInstance(getContext());
    }

    public BGRefreshContract getBGRefreshContract() {
        // Null when the host does not implement the contract or the fragment is detached, so
        // callers must check.
        return getActivity() instanceof BGRefreshContract ? (BGRefreshContract) getActivity() : null;
    }

    public void triggerAnEvent(ZDeskEvents.ScreenName screen, ZDeskEvents.Event event, ZDeskEvents.SourceOfTheEvent source,
                               ZDeskEvents.ActionName action, String id, String name) {
        ZDeskEvents.trigger(screen, event, source, action, id, name);
    }

    /**
     * With data on screen the error is a toast; without, the error page shows the empty message
     * (code 104), the no-network message (101) or the server message, with retry for the last two.
     */
    public void handleError(ZDPortalException exception, boolean hasData) {
        // getString needs an attached fragment, so errors that arrive after detaching are dropped.
        if (!isAdded()) {
            return;
        }
        // Code 101 always shows the no-network text; 104 falls through to the server message when
        // emptyMsgResource is 0.
        String message = exception.getErrorCode() == 101 ? getString(R.string.DeskPortal_Errormsg_no_network)
                : exception.getErrorCode() == 104 && emptyMsgResource != 0 ? getString(emptyMsgResource)
                : serverMsgResource != 0 ? getString(serverMsgResource) : getString(R.string.DeskPortal_Errormsg_general);
        // With data on screen, or with no error page, the error page is left untouched.
        if (hasData || mErrorLayout == null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            return;
        }
        TextView text = mErrorLayout.findViewById(R.id.desk_error_msg);
        if (text != null) {
            text.setText(message);
        }
        View retry = mErrorLayout.findViewById(R.id.desk_community_retry);
        if (retry != null) {
            retry.setVisibility(exception.getErrorCode() == 104 ? View.GONE : View.VISIBLE);
        }
        mErrorLayout.setVisibility(View.VISIBLE);
    }

    protected void retry() {
    }

    public void setSearchViews(RecyclerView searchRecyclerView) {
        this.searchRecyclerView = searchRecyclerView;
        // This replaces any touch listener the list already had.
        searchRecyclerView.setOnTouchListener(hideKeyboardListener);
    }

    /** No search results: the search list gives way to the empty page. */
    protected void onSearchErrorShown() {
        // setSearchViews must have run first. hasData is false, so the error page shows unless
        // mErrorLayout is null.
        searchRecyclerView.setVisibility(View.GONE);
        handleError(new ZDPortalException(104, "No data"), false);
    }

    protected void onSearchErrorHidden() {
        // mErrorLayout must be set before this is called.
        mErrorLayout.setVisibility(View.GONE);
    }

    /** Hides the add button while the list scrolls down and shows it again (when allowed) on the way up. */
    public static class DeskRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        private final View fab;
        private boolean canShow;

        public DeskRecyclerViewScrollListener(View fab, boolean canShow) {
            this.fab = fab;
            this.canShow = canShow;
        }

        /**
         * false only stops the button from coming back on scroll-up; it does not hide it now.
         */
        public void canShow(boolean canShow) {
            this.canShow = canShow;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // dy is 0 on layout passes, and then the button is left as it is.
            if (dy > 0) {
                fab.setVisibility(View.GONE);
            } else if (dy < 0 && canShow) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    }
}
