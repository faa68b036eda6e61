/*
 * Defines how portal calls report back. Every callback shares onException for failures, and each
 * nested interface adds the success method for one kind of result. The API classes take the nested
 * type that matches their call.
 */
package com.zoho.desk.asap.api;

import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.ASAPLocale;
import com.zoho.desk.asap.api.response.HCPreferences;
import com.zoho.desk.asap.api.response.KBArticle;
import com.zoho.desk.asap.api.response.KBArticlesList;
import com.zoho.desk.asap.api.response.KBCategoriesList;

import java.io.InputStream;
import com.zoho.desk.asap.api.response.Department;
import com.zoho.desk.asap.api.response.Ticket;
import java.util.ArrayList;
import java.util.List;

/**
 * Result of a portal call; each nested callback adds the success method of its call.
 */
public interface ZDPortalCallback {
    /**
     * In the shown calls, failed requests and a missing upload file arrive here instead of at the
     * success method.
     */
    void onException(ZDPortalException exception);

    /**
     * Has no success method of its own; AttachmentUploadCallback extends it with
     * onAttachmentUploaded, and that is the type ZDPortalTicketsAPI.uploadAttachment takes.
     */
    interface UploadAttachmentCallback extends ZDPortalCallback {
    }

    interface DownloadAttachmentCallback extends ZDPortalCallback {
        void onAttachmentDownloaded(InputStream stream);
    }

    interface InstallationIdCallback extends ZDPortalCallback {
        void onInstallationIdFetched(String installationId);
    }

    interface SetUserCallback extends ZDPortalCallback {
        void onUserSetSuccess();
    }

    interface HCPrefCallback extends ZDPortalCallback {
        void onHCPrefDownloaded(HCPreferences preferences);
    }

    interface DepartmensCallback extends ZDPortalCallback {
        void onDepartmentsDownloaded(ArrayList<Department> departments);
    }

    /** Templates, template details, fields with sections, products, layout and validation rules of a department. */
    interface TicketFormCallback<T> extends ZDPortalCallback {
        /**
         * T is whatever the caller's TypeToken describes, or the template values object for
         * template details.
         */
        void onFormDataDownloaded(T data);
    }

    /** An upload's answer: the attachment as the portal stored it. */
    interface AttachmentUploadCallback extends UploadAttachmentCallback {
        void onAttachmentUploaded(ASAPAttachment attachment);
    }

    interface CreateTicketCallback extends ZDPortalCallback {
        void onTicketCreated(Ticket ticket);
    }

    // community
    interface CommunityCallback<T> extends ZDPortalCallback {
        /**
         * T matches the Type ZDPortalCommunityAPI parses with, e.g. List<CommunityCategory> for
         * forums or JsonElement for deletes.
         */
        void onCommunityResponse(T response);
    }

    interface KBCategoriesCallback extends ZDPortalCallback {
        void onCategoriesDownloaded(KBCategoriesList categories);
    }

    interface KBArticlesCallback extends ZDPortalCallback {
        void onArticlesDownloaded(KBArticlesList articles);
    }

    interface KBArticleCallback extends ZDPortalCallback {
        void onArticleDownloaded(KBArticle article);
    }

    interface KBLocalesCallback extends ZDPortalCallback {
        /**
         * Filled from the "data" array of the locales answer.
         */
        void onLocalesDownloaded(List<ASAPLocale> locales);
    }

    interface KBActionCallback extends ZDPortalCallback {
        void onActionDone();
    }

    interface KBArticleAttachmentsCallback extends ZDPortalCallback {
        /**
         * Filled from the "data" array of the article attachments answer, and null when the answer
         * has no "data".
         */
        void onAttachmentsDownloaded(List<ASAPAttachment> attachments);
    }
}
