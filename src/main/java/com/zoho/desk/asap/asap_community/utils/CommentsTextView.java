package com.zoho.desk.asap.asap_community.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that tells its listener each time it is laid out, so line counts can be read.
 */
public class CommentsTextView extends AppCompatTextView {

    public interface OnLayoutListener {
        void onLayout(CommentsTextView tv);
    }

    private OnLayoutListener onLayoutListener;

    public CommentsTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        this.onLayoutListener = listener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The listener runs after the layout is done, so line counts it reads are current.
        super.onLayout(changed, left, top, right, bottom);
        // This runs on every layout pass, even when changed is false, so the listener must cope
        // with repeats.
        if (onLayoutListener != null) {
            onLayoutListener.onLayout(this);
        }
    }
}
