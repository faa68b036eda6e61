package com.zoho.desk.asap.asap_tickets.activities;

import com.zoho.desk.richtexteditorjava.ZDEditorUtils;

/**
 * Description editor loaded. The form needs nothing then: the content is already in the editor.
 */
final class AddEditTicketActivityClosure14 implements ZDEditorUtils.OnPageFinishedListener {
    final AddEditTicketActivity this$0;

    AddEditTicketActivityClosure14(AddEditTicketActivity activity) {
        this$0 = activity;
    }

    @Override
    public void onPageFinished() {
    }
}
