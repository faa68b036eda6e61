/*
 * Passes a template-details download to the LiveData given at construction. The JSON values or the
 * exception go into the wrapper supplied by the caller, and that same wrapper object is posted to
 * data.
 */
package com.zoho.desk.asap.asap_tickets.repository;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

/**
 * Template-details callback: posts the template's field values, or the error, to data.
 */
public final class TemplateDetailsCallback implements ZDPortalCallback.TicketFormCallback<JsonObject> {
    final TicketRepository repository;
    final DeskModelWrapper wrapper;
    final MutableLiveData data;

    public TemplateDetailsCallback(TicketRepository repository, DeskModelWrapper wrapper, MutableLiveData data) {
        this.repository = repository;
        this.wrapper = wrapper;
        this.data = data;
    }

    @Override
    public void onFormDataDownloaded(JsonObject templateValues) {
        // The template's field values arrive as one JsonObject and are stored as is; reading them
        // is left to the observer.
        wrapper.setData(templateValues);
        data.postValue(wrapper);
    }

    @Override
    public void onException(ZDPortalException exception) {
        // postValue can run on the callback's thread; observers receive the wrapper on the main
        // thread.
        wrapper.setException(exception);
        data.postValue(wrapper);
    }
}
