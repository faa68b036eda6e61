/*
 * Sends ticket-form reads, template details, ticket creation and attachment uploads through
 * HelpCenterApi. Each call builds a TicketsRequest from a CallMaker and a Handler. The CallMaker
 * picks the endpoint given the API, params and authorization. The Handler's onSuccess casts or
 * unwraps the answer, and its onFailure forwards to onException. run hands that request to the
 * session from ZDPortalAPI.session(), and only signed-in ticket creation passes needsUser true.
 */
package com.zoho.desk.asap.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.portal.PortalSession;
import com.zoho.desk.asap.api.portal.TicketsRequest;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.Ticket;
import com.zoho.desk.asap.api.util.ResponseCallback;

import java.io.File;
import java.util.HashMap;

import retrofit2.Call;

/**
 * Ticket-form calls: the form data of a department (templates, fields with sections, products,
 * layout and validation rules), template details, attachment upload, and ticket creation (signed
 * in or guest).
 */
public class ZDPortalTicketsAPI {
    /**
     * Path segments for getTicketFormData, e.g. FIELDS requests GET ticketForm with params'
     * departmentId.
     */
    public static final String TEMPLATES = "ticketTemplates";
    public static final String FIELDS = "ticketForm";
    public static final String PRODUCTS = "products";
    public static final String LAYOUT_RULES = "layoutRules";
    public static final String VALIDATION_RULES = "validationRules";

    /**
     * Parses only the "data" member with the given type; e.g. {"data":[{...}]} with
     * TypeToken<ArrayList<Department>> gives a one-item list, and a missing "data" gives null.
     */
    static <T> T dataOf(JsonObject response, TypeToken<T> type) {
        return new Gson().fromJson(response.get("data"), type.getType());
    }

    /** One kind of form data (TEMPLATES, FIELDS, ...) of params' departmentId, as a list of type. */
    public static <T> void getTicketFormData(final ZDPortalCallback.TicketFormCallback<T> callback, final String formData,
                                             final TypeToken<T> type, HashMap<String, String> params) {
        run(callback, params, false, new TicketsRequest.CallMaker() {
            @Override
            public Call make(HelpCenterApi api, HashMap<String, String> params, String authorization) {
                return api.getTicketFormData(formData, params, authorization);
            }
        }, new Handler(callback) {
            @Override
            public void onSuccess(Object response) {
                // The answer is unwrapped from "data" into the caller's type T.
                callback.onFormDataDownloaded(dataOf((JsonObject) response, type));
            }
        });
    }

    /** The template's field values ("templateValues") as JSON. */
    public static void getTemplateDetails(final ZDPortalCallback.TicketFormCallback<JsonObject> callback, final String templateId,
                                          HashMap<String, String> params) {
        run(callback, params, false, new TicketsRequest.CallMaker() {
            @Override
            public Call make(HelpCenterApi api, HashMap<String, String> params, String authorization) {
                return api.getTemplateDetails(templateId, params, authorization);
            }
        }, new Handler(callback) {
            @Override
            public void onSuccess(Object response) {
                // getAsJsonObject returns null when templateValues is absent and throws
                // ClassCastException when it isn't an object.
                callback.onFormDataDownloaded(((JsonObject) response).getAsJsonObject("templateValues"));
            }
        });
    }

    public static void createTicket(ZDPortalCallback.CreateTicketCallback callback, HashMap<String, Object> ticketData,
                                    HashMap<String, String> params) {
        // Signed-in tickets go to "tickets" with needsUser true.
        create(callback, "tickets", ticketData, params, true);
    }

    public static void createGuestTicket(ZDPortalCallback.CreateTicketCallback callback, HashMap<String, Object> ticketData,
                                         HashMap<String, String> params) {
        // Guest tickets go to "guestTickets" and don't require a signed-in user.
        create(callback, "guestTickets", ticketData, params, false);
    }

    private static void create(final ZDPortalCallback.CreateTicketCallback callback, final String path, HashMap<String, Object> ticketData,
                               HashMap<String, String> params, boolean needsUser) {
        // The map becomes a JSON object before queuing, on the caller's thread. Gson leaves out
        // null values by default, e.g. {subject=Hi, phone=null} becomes {"subject":"Hi"}. A null
        // map throws IllegalStateException here.
        final JsonObject body = new Gson().toJsonTree(ticketData).getAsJsonObject();
        run(callback, params, needsUser, new TicketsRequest.CallMaker() {
            @Override
            public Call make(HelpCenterApi api, HashMap<String, String> params, String authorization) {
                return api.createTicket(path, body, params, authorization);
            }
        }, new Handler(callback) {
            @Override
            public void onSuccess(Object response) {
                // createTicket is declared to return Ticket, so the body is cast directly with no
                // "data" unwrapping.
                callback.onTicketCreated((Ticket) response);
            }
        });
    }

    public static void uploadAttachment(final ZDPortalCallback.AttachmentUploadCallback callback, File file, HashMap<String, String> params) {
        PortalSession.validateUploadFile(callback, file);
        // A null or absent file stops here with no request, after validateUploadFile has been
        // handed it.
        if (file == null || !file.exists()) return;
        PortalSession session = ZDPortalAPI.session();
        // The upload is its own request kind, TicketsRequest.Upload, queued with needsUser false
        // like the form reads.
        session.runAfterFetch(new TicketsRequest.Upload(session, params, callback, file, new Handler(callback) {
            @Override
            public void onSuccess(Object response) {
                callback.onAttachmentUploaded((ASAPAttachment) response);
            }
        }), false, false);
    }

    static void run(ZDPortalCallback callback, HashMap<String, String> params, boolean needsUser,
                            TicketsRequest.CallMaker callMaker, ResponseCallback handler) {
        PortalSession session = ZDPortalAPI.session();
        session.runAfterFetch(new TicketsRequest(session, params, callback, callMaker, handler), needsUser, false);
    }

    /**
     * Subclasses supply only onSuccess, and every failure goes to the callback passed in.
     */
    abstract static class Handler extends ResponseCallback {
        private final ZDPortalCallback callback;

        Handler(ZDPortalCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(ZDPortalException exception) {
            callback.onException(exception);
        }
    }
}
