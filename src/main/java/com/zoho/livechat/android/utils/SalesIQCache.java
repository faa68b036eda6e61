package com.zoho.livechat.android.utils;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * Static fields: values are shared by every caller and last until cleared or the process ends.
 */
public class SalesIQCache {

    /** The acknowledgement key of the conversation being opened: one at a time. */
    private static String onGoingAddVisitRequestId;
    private static Message currentSalesIQFormMessage;

    public static String getOnGoingAddVisitRequestId() {
        return onGoingAddVisitRequestId;
    }

    /**
     * Overwrites any pending id in the field getOnGoingAddVisitRequestId reads.
     */
    public static void setOnGoingNewConversationRequestId(String id) {
        onGoingAddVisitRequestId = id;
    }

    public static void clearOnGoingAddVisitRequestId() {
        onGoingAddVisitRequestId = null;
    }

    /** The bot's form message now waiting for the visitor's input. */
    public static Message getCurrentSalesIQFormMessage() {
        return currentSalesIQFormMessage;
    }

    /**
     * Passing null ends the form context that LiveChatUtil.isFormContextStarted reports.
     */
    public static void setCurrentSalesIQFormMessage(Message message) {
        currentSalesIQFormMessage = message;
    }

    /** Where the camera writes the picture the chat asked for. */
    public static android.net.Uri cameraimageuri;
}
