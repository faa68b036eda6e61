/*
 * Receives the result of a template-details load. Whatever the outcome, it first hides the
 * progress bar and ends template loading. It then shows the error, or records the template id and
 * copies the template's values into the form through collectTemplatePreFillFields and
 * applyTemplatePreFillValues. Last, it refreshes the options menu.
 */
package com.zoho.desk.asap.asap_tickets.activities;

import android.view.View;

import androidx.lifecycle.Observer;

import com.google.gson.JsonObject;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;

/**
 * Template details arrived: the template's values fill the form.
 */
final class TemplateDetailsObserver implements Observer {
    final AddEditTicketActivity activity;
    final int position;
    final String templateId;

    TemplateDetailsObserver(AddEditTicketActivity activity, int position, String templateId) {
        this.activity = activity;
        this.position = position;
        this.templateId = templateId;
    }

    @Override
    public void onChanged(Object value) {
        DeskModelWrapper wrapper = (DeskModelWrapper) value;
        activity.progressBar.setVisibility(View.GONE);
        AddEditTicketActivity.finishTemplateLoading(activity);
        // An exception is handled before data is looked at. If the wrapper holds neither, only the
        // menu is refreshed and selectedTemplateId stays as it was.
        if (wrapper.getException() != null) {
            activity.handleError(wrapper.getException(), true);
        } else if (wrapper.getData() != null) {
            activity.selectedTemplateId = templateId;
            ArrayList fields = AddEditTicketActivity.collectTemplatePreFillFields(activity, (JsonObject) wrapper.getData(), new ArrayList());
            AddEditTicketActivity.applyTemplatePreFillValues(activity, fields);
        }
        activity.supportInvalidateOptionsMenu();
    }
}
