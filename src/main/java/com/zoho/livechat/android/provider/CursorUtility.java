package com.zoho.livechat.android.provider;

import android.content.ContentValues;
import android.database.Cursor;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource;
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource;

public class CursorUtility {

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor executeRawQuery(String query) {
        return ZohoLDProvider.getDatabase().rawQuery(query, null);
    }

    /** Stores the chat in its SIQ_CONVERSATIONS row (matched by CONVID), adding the row if there is none. */
    public static void syncConversation(SalesIQChat chat) {
        // Only these columns are written: DEPTID, unread count, timers and queue position keep
        // their stored values on update.
        ContentValues values = new ContentValues();
        values.put("CONVID", chat.getConvID());
        values.put("CHATID", chat.getChid());
        values.put("RCHATID", chat.getRchatid());
        values.put("VISITORID", chat.getVisitorid());
        values.put("VISITID", chat.getVisitid());
        values.put("STATUS", chat.getStatus());
        values.put("ATTENDERID", chat.getAttenderid());
        values.put("ATTENDER_EMAIL", chat.getAttenderEmail());
        values.put("DRAFT", chat.getDraft());
        String table = ZohoLDContract.ChatConversation.TABLE;
        // update returns the number of rows changed; 0 means no row has this CONVID, so one is
        // inserted. Every row sharing the CONVID is updated.
        if (ZohoLDProvider.getDatabase().update(table, values, "CONVID=?", new String[]{chat.getConvID()}) == 0) {
            ZohoLDProvider.getDatabase().insert(table, null, values);
        }
    }

    public static SalesIQChat toChat(Cursor cursor) {
        // The cursor must already sit on a row, and a missing column throws.
        SalesIQChat chat = new SalesIQChat(text(cursor, "CONVID"), text(cursor, "CHATID"), cursor.getInt(cursor.getColumnIndexOrThrow("STATUS")));
        chat.setRchatid(text(cursor, "RCHATID"));
        chat.setVisitorid(text(cursor, "VISITORID"));
        chat.setVisitid(text(cursor, "VISITID"));
        chat.setAttenderid(text(cursor, "ATTENDERID"));
        chat.setAttenderEmail(text(cursor, "ATTENDER_EMAIL"));
        chat.setDraft(text(cursor, "DRAFT"));
        chat.setWaitingTimerStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("WAITING_TIMER_START_TIME")));
        chat.setQueuePosition(cursor.getInt(cursor.getColumnIndexOrThrow("QUEUE_POSITION")));
        // the name of the chat's department, from the departments the SDK keeps
        String departmentId = text(cursor, "DEPTID");
        // With no matching department or a null DEPTID, no name is set; if ids repeat, the last
        // match wins.
        for (SalesIQResource.Department department : CommonPreferencesLocalDataSource.getInstance(MobilistenInitProvider.application()).getResourceDepartments()) {
            if (department.getId().equals(departmentId)) chat.setDepartmentName(department.getName());
        }
        return chat;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * The end-chat timer ran out: the chat's row keeps no end timer (the screen's count-down is its only copy), so
     * nothing is stored to clear, and the chat keeps its status.
     */
    public static void endChatTimerAsync(String chid) {
    }
}
