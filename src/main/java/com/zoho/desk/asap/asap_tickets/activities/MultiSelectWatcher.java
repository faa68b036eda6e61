/*
 * Watches a multiselect's text. After each change it stores the new text as the field's value in
 * the activity's fieldStates, keyed by the field name tagged on the layout under
 * ticket_field_name. It then hides the field's error row, sets the divider back to the normal
 * colour, and re-runs the activity's layout rules so they see the new value.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;

/**
 * Multiselect watcher: keeps the field's state, clears its error, re-runs the layout rules.
 */
final class MultiSelectWatcher implements TextWatcher {
    final AddEditTicketActivity activity;
    final LinearLayout multiSelectLayout;

    MultiSelectWatcher(AddEditTicketActivity activity, LinearLayout multiSelectLayout) {
        this.activity = activity;
        this.multiSelectLayout = multiSelectLayout;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String fieldName = (String) multiSelectLayout.getTag(R.id.ticket_field_name);
        FieldState state = activity.fieldStates.get(fieldName);
        // A field seen for the first time gets a state built from its type in fieldsByName, so the
        // tagged name must be present in that map.
        if (state == null) state = new FieldState(activity.fieldsByName.get(fieldName).getType(), multiSelectLayout, null);
        state.value = s.toString();
        activity.fieldStates.put(fieldName, state);
        multiSelectLayout.findViewById(R.id.multiselect_error).setVisibility(android.view.View.GONE);
        // Child 2 of the multiselect layout is its divider; its colour is set back to the
        // secondary text colour along with hiding the error.
        multiSelectLayout.getChildAt(2).setBackgroundColor(activity.getResources().getColor(R.color.desk_light_theme_textColorSecondary));
        activity.applyLayoutRules();
    }
}
