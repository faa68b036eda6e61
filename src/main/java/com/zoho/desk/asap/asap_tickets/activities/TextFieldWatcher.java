/*
 * Tracks a text field as it is typed into. On each change it clears the error once the text is
 * non-empty, stores the text as the field's value in the activity's fieldStates under its api
 * name, and re-runs the layout rules.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.google.android.material.textfield.TextInputLayout;
import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;

/**
 * Text typed: clears the error, keeps the state, re-runs the layout rules.
 */
final class TextFieldWatcher implements TextWatcher {
    final AddEditTicketActivity activity;
    final TextInputLayout textInputLayout;
    final TicketField field;

    TextFieldWatcher(AddEditTicketActivity activity, TextInputLayout textInputLayout, TicketField field) {
        this.activity = activity;
        this.textInputLayout = textInputLayout;
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Emptying the field leaves any error as it is; the empty-field error is shown by the
        // focus listener, not here.
        if (!TextUtils.isEmpty(s)) {
            textInputLayout.setErrorEnabled(false);
        }
        FieldState state = activity.fieldStates.get(field.getApiName());
        // The first edit creates the state with the field's type and its TextInputLayout as the
        // view.
        if (state == null) state = new FieldState(field.getType(), textInputLayout, null);
        state.value = s.toString();
        activity.fieldStates.put(field.getApiName(), state);
        activity.applyLayoutRules();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
