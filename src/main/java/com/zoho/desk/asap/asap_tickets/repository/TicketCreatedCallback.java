/*
 * Reports a ticket creation to ticketLiveData by placing the created Ticket, or the exception, on
 * the wrapper given at construction and posting it. The class is not final, so
 * GuestTicketCreatedCallback can reuse both paths unchanged.
 */
package com.zoho.desk.asap.asap_tickets.repository;

import androidx.lifecycle.MutableLiveData;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

/**
 * Ticket-creation callback (signed-in): posts the created ticket, or the error, to ticketLiveData.
 */
public class TicketCreatedCallback implements ZDPortalCallback.CreateTicketCallback {
    final TicketRepository repository;
    final DeskModelWrapper wrapper;
    final MutableLiveData ticketLiveData;

    public TicketCreatedCallback(TicketRepository repository, DeskModelWrapper wrapper, MutableLiveData ticketLiveData) {
        this.repository = repository;
        this.wrapper = wrapper;
        this.ticketLiveData = ticketLiveData;
    }

    @Override
    public void onTicketCreated(Ticket ticket) {
        // postValue may be called from any thread; observers get the wrapper on the main thread.
        wrapper.setData(ticket);
        ticketLiveData.postValue(wrapper);
    }

    @Override
    public void onException(ZDPortalException exception) {
        // Success and failure post the same wrapper object, so observers tell them apart by
        // checking its exception.
        wrapper.setException(exception);
        ticketLiveData.postValue(wrapper);
    }
}
