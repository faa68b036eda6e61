package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;

import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;
import com.zoho.desk.richtexteditorjava.ZDEditorUtils;

/**
 * Description edited: the content becomes descriptionText and the field's state, its error is
 * cleared, and the layout rules run again.
 */
final class DescriptionEditListener implements ZDEditorUtils.OnEditListener {
    final AddEditTicketActivity activity;

    DescriptionEditListener(AddEditTicketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChange(String content) {
        activity.descriptionText = content;
        FieldState state = activity.fieldStates.get("description");
        // Without a state yet, only descriptionText changes.
        if (state != null) state.value = content;
        View error = activity.valuesLayout.findViewById(R.id.desc_error);
        // This only hides the error, once the content has non-blank text. content must not be
        // null.
        if (error != null && content.trim().length() > 0) error.setVisibility(View.GONE);
        activity.applyLayoutRules();
    }
}
