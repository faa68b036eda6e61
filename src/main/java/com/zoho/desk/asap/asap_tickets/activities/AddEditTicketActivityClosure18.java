package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;

import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;

/**
 * Template details arrived: the template's values fill the form.
 */
final class AddEditTicketActivityClosure18 implements Observer {
    final AddEditTicketActivity this$0;
    final int position;
    final String templateId;

    AddEditTicketActivityClosure18(AddEditTicketActivity activity, int position, String templateId) {
        this$0 = activity;
        this.position = position;
        this.templateId = templateId;
    }

    @Override
    public void onChanged(Object value) {
        DeskModelWrapper wrapper = (DeskModelWrapper) value;
        this$0.progressBar.setVisibility(View.GONE);
        AddEditTicketActivity.access$50700(this$0);
        if (wrapper.getException() != null) {
            this$0.handleError(wrapper.getException(), true);
        } else if (wrapper.getData() != null) {
            this$0.selectedTemplateId = templateId;
            ArrayList fields = AddEditTicketActivity.access$37400(this$0, (JsonObject) wrapper.getData(), new ArrayList());
            AddEditTicketActivity.access$46700(this$0, fields);
        }
        this$0.supportInvalidateOptionsMenu();
    }
}
