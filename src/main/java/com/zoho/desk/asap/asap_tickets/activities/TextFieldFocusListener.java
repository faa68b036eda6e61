/*
 * Checks a text field when it loses focus. If the field is mandatory and its trimmed text is
 * empty, the TextInputLayout shows a localised empty-field error naming the display label;
 * otherwise the error is turned off. Gaining focus does nothing.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.zoho.desk.asap.api.response.TicketField;
import com.zoho.desk.asap.asap_tickets.R;

/**
 * Text field left: a mandatory field left empty shows its error; otherwise the error goes.
 */
final class TextFieldFocusListener implements View.OnFocusChangeListener {
    final AddEditTicketActivity activity;
    final TextInputLayout textInputLayout;
    final EditText editText;
    final String displayLabel;
    final TicketField field;

    TextFieldFocusListener(AddEditTicketActivity activity, TextInputLayout textInputLayout, EditText editText,
                                   String displayLabel, TicketField field) {
        this.activity = activity;
        this.textInputLayout = textInputLayout;
        this.editText = editText;
        this.displayLabel = displayLabel;
        this.field = field;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) return;
        // Mandatory is read from the current entry in fieldsByName for this api name, so a later
        // change to that map is honoured. The field given at construction is used only when no
        // entry exists.
        TicketField current = activity.fieldsByName.get(field.getApiName());
        boolean mandatory = current != null ? current.isMandatory() : field.isMandatory();
        // Trimming makes text of only spaces count as empty, so "   " in a mandatory field shows
        // the error.
        if (mandatory && TextUtils.isEmpty(editText.getText().toString().trim())) {
            textInputLayout.setError(activity.getLocalisedString(R.string.DeskPortal_Errormsg_custom_filed_empty, displayLabel));
        } else {
            textInputLayout.setErrorEnabled(false);
        }
    }
}
