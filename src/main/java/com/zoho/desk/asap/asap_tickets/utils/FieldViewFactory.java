/*
 * Inflates and configures the views for the ticket form's section headers, picklists and
 * multiselects. Each field view gets its label, colours the label when the field is mandatory, and
 * disables input when the field is read-only. It also fills in a localised empty-field error
 * naming the label and tags the layout with its mandatory flag under ticket_field_is_mandatory.
 * Multiselects are built on an instance because their selection listener is given the factory; the
 * other builders are static.
 */
package com.zoho.desk.asap.asap_tickets.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.common.utils.DeskLabelTextSpinner;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the views of section headers, picklists and multiselects for the ticket form.
 */
public class FieldViewFactory {
    public static FieldViewFactory instance;

    public FieldViewFactory() {
    }

    public static TextView createSectionView(Context context, String sectionName, boolean isUpperCase, int color) {
        TextView sectionView = new TextView(context);
        // Upper-casing uses the device's default locale.
        sectionView.setText(isUpperCase ? sectionName.toUpperCase() : sectionName);
        sectionView.setTypeface(Typeface.DEFAULT_BOLD);
        int margin = (int) context.getResources().getDimension(R.dimen.desk_ticket_field_margin);
        // The header gets twice the field margin above it and one margin below, so an 8 px margin
        // gives 16 px of top padding and 8 px of bottom padding.
        sectionView.setPadding(0, 2 * margin, 0, margin);
        return sectionView;
    }

    /** [0] the spinner (picklist_spinner), [1] its error text (picklist_error), hidden. */
    public static LinearLayout createPicklistView(Context context, List<String> values, boolean readOnly, boolean mandatory, String label,
                                                  int mandatoryColor, boolean isProductPicker) {
        // Inflated with no parent, so the root's layout params from the XML take effect only once
        // the caller adds the view to a container.
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_ticket_field_picklist, null);
        DeskLabelTextSpinner spinner = layout.findViewById(R.id.picklist_spinner);
        spinner.setLabelText(label);
        if (mandatory) spinner.setLabelColor(mandatoryColor);
        spinner.setItemsArray(values, false);
        // Read-only disables only the inner spinner; the label still shows normally.
        spinner.getSpinner().setEnabled(!readOnly);
        ((TextView) layout.findViewById(R.id.picklist_error))
                .setText(context.getString(R.string.DeskPortal_Errormsg_custom_filed_empty, label));
        // The mandatory flag is stored as a tag so code that holds only the view can read it.
        layout.setTag(R.id.ticket_field_is_mandatory, mandatory);
        return layout;
    }

    /** [0] label, [1] the ItemSelectionDialog, [2] divider, [3] its error text (multiselect_error), hidden. */
    public LinearLayout createMultiSelectView(Context context, List<String> allowedValues, String defaultValue, boolean readOnly,
                                              boolean mandatory, String label, int color) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_ticket_field_multiselect, null);
        // Children are found by position, so the XML's order of label, dialog, divider and error
        // must stay as listed above.
        TextView labelView = (TextView) layout.getChildAt(0);
        labelView.setText(label);
        if (mandatory) labelView.setTextColor(color);
        ItemSelectionDialog dialog = (ItemSelectionDialog) layout.getChildAt(1);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.layout_label_text_spinner_dropdown_item, allowedValues);
        // setAdapter clears the selection, so the defaults must be applied after it.
        dialog.setAdapter(adapter, new MultiSelectListener(this, dialog));
        if (defaultValue != null) {
            // The default is a ';'-joined list such as "Red;Blue". Each adapter item found in it
            // is checked, and names that are not among the allowed values are dropped.
            List<String> defaults = Arrays.asList(defaultValue.split(";"));
            boolean[] checked = new boolean[adapter.getCount()];
            // Matching is exact and case-sensitive, so "red" does not check "Red".
            for (int i = 0; i < checked.length; i++) checked[i] = defaults.contains(adapter.getItem(i));
            // setSelected also rewrites the text in adapter order, so the default "Blue;Red" over
            // the items [Red, Green, Blue] is shown as "Red;Blue".
            dialog.setSelected(checked);
        }
        // When disabled, showDialog returns early, so taps open nothing.
        dialog.setEnabled(!readOnly);
        ((TextView) layout.findViewById(R.id.multiselect_error))
                .setText(context.getString(R.string.DeskPortal_Errormsg_custom_filed_empty, label));
        layout.setTag(R.id.ticket_field_is_mandatory, mandatory);
        return layout;
    }
}
