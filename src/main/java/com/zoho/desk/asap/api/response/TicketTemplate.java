/*
 * Holds a ticket template's id and name, with getters and setters, so a template can be built in
 * code as well as read from the portal.
 */
package com.zoho.desk.asap.api.response;

/**
 * A ticket template of a department.
 */
public class TicketTemplate {
    private String id;
    private String ticketTemplateName;

    public String getId() {
        return id;
    }

    public String getTicketTemplateName() {
        return ticketTemplateName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTicketTemplateName(String ticketTemplateName) {
        this.ticketTemplateName = ticketTemplateName;
    }
}
