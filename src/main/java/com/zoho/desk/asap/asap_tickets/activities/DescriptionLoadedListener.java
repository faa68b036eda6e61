package com.zoho.desk.asap.asap_tickets.activities;

import com.zoho.desk.richtexteditorjava.ZDEditorUtils;

/**
 * Description editor loaded. The form needs nothing then: the content is already in the editor.
 */
final class DescriptionLoadedListener implements ZDEditorUtils.OnPageFinishedListener {
    final AddEditTicketActivity activity;

    DescriptionLoadedListener(AddEditTicketActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing is changed when the editor page finishes loading, so the body stays empty.
     */
    @Override
    public void onPageFinished() {
    }
}
