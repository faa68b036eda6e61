/*
 * Makes a text view act as a multiselect. A tap opens an AlertDialog with one checkbox per adapter
 * item, and ticks change only a copy of the selection. OK commits that copy through setSelected,
 * which rebuilds the ';'-joined text, and then notifies the listener. Cancel or dismissal leaves
 * both the selection and the text unchanged.
 */
package com.zoho.desk.asap.asap_tickets.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A multiselect: a tap opens a multi-choice dialog over the adapter's items; the checked items are
 * shown joined by ";", and that text is the field's value.
 */
public class ItemSelectionDialog extends AppCompatTextView {
    private ArrayAdapter adapter;
    private ItemSelectionListener listener;
    /**
     * Starts as an empty array so there is always a value to clone and assign.
     */
    private boolean[] selected = new boolean[0];

    public interface ItemSelectionListener {
        void onItemsChecked(boolean[] checked);
    }

    public ItemSelectionDialog(Context context) {
        this(context, null);
    }

    public ItemSelectionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
    }

    public void setAdapter(ArrayAdapter adapter, ItemSelectionListener listener) {
        this.adapter = adapter;
        this.listener = listener;
        // A new adapter starts with nothing checked and empty text.
        setSelected(new boolean[adapter.getCount()]);
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    public void setSelected(boolean[] checked) {
        // The array is kept as passed, not copied, so later changes to it by the caller change the
        // selection.
        selected = checked;
        StringBuilder text = new StringBuilder();
        // The loop stops at the shorter of checked and the adapter, so extra flags are ignored,
        // and with no adapter the text becomes empty.
        for (int i = 0; i < checked.length && adapter != null && i < adapter.getCount(); i++) {
            if (checked[i]) {
                // Items are joined in adapter order, so checked [true, false, true] over [A, B, C]
                // gives "A;C".
                if (text.length() > 0) text.append(";");
                text.append(adapter.getItem(i));
            }
        }
        setText(text.toString());
    }

    void showDialog() {
        if (adapter == null || !isEnabled()) return;
        // Ticks go into this copy, so nothing changes until OK is pressed.
        final boolean[] checked = selected.clone();
        CharSequence[] items = new CharSequence[adapter.getCount()];
        // Each label is String.valueOf of the item, so a null item is shown as "null".
        for (int i = 0; i < items.length; i++) items[i] = String.valueOf(adapter.getItem(i));
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the item's adapter position, so the flags line up with what
                        // setSelected reads.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setText runs first and fires any TextWatcher on this view before the
                        // listener is called.
                        setSelected(checked);
                        if (listener != null) listener.onItemsChecked(checked);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
