/*
 * Holds a ticket's id, number, subject, department, status, contact email and creation time, all
 * as strings.
 */
package com.zoho.desk.asap.api.response;

/**
 * A ticket as the portal returns it.
 */
public class Ticket {
    private String id;
    private String ticketNumber;
    private String subject;
    private String departmentId;
    private String status;
    private String email;
    /**
     * Kept as the portal's string; it is not parsed into a date.
     */
    private String createdTime;

    public String getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public String getStatus() {
        return status;
    }

    public String getEmail() {
        return email;
    }

    public String getCreatedTime() {
        return createdTime;
    }
}
