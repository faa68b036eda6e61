/*
 * Keeps a check box's value in the activity's field states and refreshes the error and layout
 * rules on each toggle.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;

/**
 * Check box toggled: shows the error while a mandatory box is unchecked, keeps the state, re-runs
 * the layout rules.
 */
final class CheckBoxListener implements CompoundButton.OnCheckedChangeListener {
    final AddEditTicketActivity activity;
    final TextView errorView;
    final boolean mandatory;
    final TicketField field;
    final LinearLayout checkBoxLayout;

    CheckBoxListener(AddEditTicketActivity activity, TextView errorView, boolean mandatory, TicketField field,
                                   LinearLayout checkBoxLayout) {
        this.activity = activity;
        this.errorView = errorView;
        this.mandatory = mandatory;
        this.field = field;
        this.checkBoxLayout = checkBoxLayout;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        errorView.setVisibility(mandatory && !checked ? View.VISIBLE : View.GONE);
        FieldState state = activity.fieldStates.get(field.getApiName());
        // The first toggle of a field with no state yet creates one from its type and layout.
        if (state == null) state = new FieldState(field.getType(), checkBoxLayout, null);
        // Stored as text, "true" or "false".
        state.value = "" + checked;
        // Put back under the field's API name, so a newly created state is kept.
        activity.fieldStates.put(field.getApiName(), state);
        // Runs after the state is stored, so the rules see the new value.
        activity.applyLayoutRules();
    }
}
