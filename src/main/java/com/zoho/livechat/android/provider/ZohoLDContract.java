/*
 * Names the live-chat SQLite tables, the conversation content URI and the SQL that creates the
 * tables; the CREATE strings are visible only inside the provider package. Other code reads these
 * columns by name, e.g. CursorUtility.toChat through getColumnIndexOrThrow, so renaming a column
 * without updating its readers throws at read time.
 */
package com.zoho.livechat.android.provider;

import android.net.Uri;

/** The live-chat tables served by {@link ZohoLDProvider}. */
public final class ZohoLDContract {

    public static final String AUTHORITY = "com.t2s.livechat.provider";

    public static final class ChatConversation {
        public static final String TABLE = "SIQ_CONVERSATIONS";
        /**
         * Built from the authority and the table name, so changing either changes the URI.
         */
        public static final Uri contenturi = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /**
         * STATUS and UNREADCOUNT default to 0 when an insert leaves them out. syncConversation
         * writes neither DEPTID, the waiting timer nor the queue position, so rows it adds keep
         * those null.
         */
        static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, CONVID TEXT, CHATID TEXT,"
                + " RCHATID TEXT, VISITORID TEXT, VISITID TEXT, DEPTID TEXT, STATUS INTEGER DEFAULT 0, ATTENDERID TEXT,"
                + " ATTENDER_EMAIL TEXT, DRAFT TEXT, UNREADCOUNT INTEGER DEFAULT 0, WAITING_TIMER_START_TIME INTEGER,"
                + " QUEUE_POSITION INTEGER, AVERAGE_RESPONSE_TIME INTEGER, LATEST_CONVERSATION_TIME INTEGER)";
    }

    /** Columns are MessageEntity's fields, its time flattened. */
    public static final class Messages {
        public static final String TABLE = "SIQ_MESSAGES";
        /**
         * status holds Message.Status ordinals as ChatViewModel writes them. clientTime,
         * serverTime and previousMessageTime take the three time values.
         */
        static final String CREATE = "CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, acknowledgementKey TEXT,"
                + " messageId TEXT, chatId TEXT, conversationId TEXT, rChatId TEXT, messageType TEXT, status INTEGER,"
                + " messageUID TEXT, clientMessageId TEXT, message TEXT, sender TEXT, displayName TEXT, attachment TEXT,"
                + " extras TEXT, meta TEXT, isBot TEXT, senderId TEXT, respondedMessage TEXT, replyTo TEXT,"
                + " clientTime INTEGER, serverTime INTEGER, previousMessageTime INTEGER)";
    }

    /**
     * Only constants; no instances.
     */
    private ZohoLDContract() {
    }
}
