/*
 * Shows a label, a spinner and a divider stacked vertically, and passes the spinner's selection
 * callbacks to one listener. That listener also receives this view, so a screen holding several of
 * these can tell which one fired. The divider shows either a remembered normal colour or the error
 * colour. setDividerColor records the normal colour, so switching the error off afterwards brings
 * that colour back.
 */
package com.zoho.desk.asap.common.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zoho.desk.asap.asap_tickets.R;

import java.util.List;

/**
 * A spinner with a label above it and a divider below it; the divider turns to the error colour
 * while the error is on.
 */
public class DeskLabelTextSpinner extends LinearLayout {
    private final TextView label;
    private final Spinner spinner;
    private final View divider;
    /**
     * The colour the divider returns to when the error is switched off. It starts as the secondary
     * text colour and is replaced by each setDividerColor call.
     */
    private int dividerColor;
    /**
     * May be null. Selection callbacks are dropped until a listener is set.
     */
    private OnItemChosenListener onItemChosenListener;

    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }

    public DeskLabelTextSpinner(Context context) {
        this(context, null);
    }

    public DeskLabelTextSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Inflating into this view attaches the layout's children here, which is why the
        // findViewById calls below can find them.
        inflate(context, R.layout.layout_label_text_spinner, this);
        label = findViewById(R.id.label_spinner_label);
        spinner = findViewById(R.id.label_spinner_spinner);
        divider = findViewById(R.id.label_spinner_divider);
        // This colour is only stored here, not applied. The divider keeps its layout background
        // until setDividerColor or setErrorEnabled is called.
        dividerColor = getResources().getColor(R.color.desk_light_theme_textColorSecondary);
        // This is the only selection listener on the spinner. Setting another one through
        // getSpinner would replace it, and onItemChosenListener would stop hearing about
        // selections.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (onItemChosenListener != null) onItemChosenListener.onItemChosen(DeskLabelTextSpinner.this, parent, view, position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (onItemChosenListener != null) onItemChosenListener.onNothingChosen(DeskLabelTextSpinner.this, parent);
            }
        });
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public void setLabelColor(int color) {
        label.setTextColor(color);
    }

    /** Replaces the items; the selection goes back to the first item unless keepSelection is set. */
    public void setItemsArray(List<String> items, boolean keepSelection) {
        // Read before the adapter is replaced, because the new adapter starts at its first item.
        // For example, with position 3 selected and keepSelection set, a new list of 5 keeps
        // position 3, while a new list of 2 falls back to the first item. The value is -1 when
        // nothing is selected, which the check also rejects.
        int selected = spinner.getSelectedItemPosition();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.layout_label_text_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.layout_label_text_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (keepSelection && selected >= 0 && selected < items.size()) spinner.setSelection(selected);
    }

    public void setOnItemChosenListener(OnItemChosenListener listener) {
        onItemChosenListener = listener;
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public View getDivider() {
        return divider;
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        divider.setBackgroundColor(color);
    }

    public void setErrorEnabled(boolean enabled) {
        // The error colour is looked up on every call. When the error is off, the last colour
        // given to setDividerColor (or the initial one) is used.
        divider.setBackgroundColor(enabled ? getResources().getColor(R.color.desk_widget_labelled_spinner_error) : dividerColor);
    }

    /**
     * Returns -1 (AdapterView.INVALID_POSITION) when nothing is selected.
     */
    public int getSelection() {
        return spinner.getSelectedItemPosition();
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }
}
