package com.zoho.desk.asap.asap_tickets.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.LinearLayout;

import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;

/**
 * Multiselect watcher: keeps the field's state, clears its error, re-runs the layout rules.
 */
final class AddEditTicketActivityClosure3 implements TextWatcher {
    final AddEditTicketActivity this$0;
    final LinearLayout multiSelectLayout;

    AddEditTicketActivityClosure3(AddEditTicketActivity activity, LinearLayout multiSelectLayout) {
        this$0 = activity;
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
        FieldState state = this$0.fieldStates.get(fieldName);
        if (state == null) state = new FieldState(this$0.fieldsByName.get(fieldName).getType(), multiSelectLayout, null);
        state.value = s.toString();
        this$0.fieldStates.put(fieldName, state);
        multiSelectLayout.findViewById(R.id.multiselect_error).setVisibility(android.view.View.GONE);
        multiSelectLayout.getChildAt(2).setBackgroundColor(this$0.getResources().getColor(R.color.desk_light_theme_textColorSecondary));
        this$0.applyLayoutRules();
    }
}
