package com.zoho.desk.asap.asap_tickets.repository;

import androidx.lifecycle.MutableLiveData;

import com.zoho.desk.asap.common.utils.DeskModelWrapper;

/**
 * Ticket-creation callback (guest): posts the created ticket, or the error, to ticketLiveData, as TicketCreatedCallback does.
 */
public final class GuestTicketCreatedCallback extends TicketCreatedCallback {

    public GuestTicketCreatedCallback(TicketRepository repository, DeskModelWrapper wrapper, MutableLiveData ticketLiveData) {
        // Nothing is overridden: both callbacks post to the given ticketLiveData in the same way.
        super(repository, wrapper, ticketLiveData);
    }
}
