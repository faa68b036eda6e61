package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;

import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.asap.asap_tickets.utils.FieldState;
import com.zoho.desk.richtexteditorjava.ZDEditorUtils;

/**
 * Description edited: the content becomes descriptionText and the field's state, its error is
 * cleared, and the layout rules run again.
 */
final class AddEditTicketActivityClosure15 implements ZDEditorUtils.OnEditListener {
    final AddEditTicketActivity this$0;

    AddEditTicketActivityClosure15(AddEditTicketActivity activity) {
        this$0 = activity;
    }

    @Override
    public void onTextChange(String content) {
        this$0.descriptionText = content;
        FieldState state = this$0.fieldStates.get("description");
        if (state != null) state.value = content;
        View error = this$0.valuesLayout.findViewById(R.id.desc_error);
        if (error != null && content.trim().length() > 0) error.setVisibility(View.GONE);
        this$0.applyLayoutRules();
    }
}
