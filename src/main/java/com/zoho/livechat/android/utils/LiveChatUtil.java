package com.zoho.livechat.android.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.commonpreferences.data.local.entities.CommonPreferencesLocalDataSource;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.provider.CursorUtility;
import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.provider.ZohoLDContract;
import com.zoho.livechat.android.provider.ZohoLDProvider;

public class LiveChatUtil {

    /**
     * Mode 0 is MODE_PRIVATE; every setting below reads this one preferences file.
     */
    private static SharedPreferences getPreferences() {
        return MobilistenInitProvider.application().getSharedPreferences(CommonPreferencesLocalDataSource.PREFERENCES, 0);
    }

    public static SalesIQChat getChat(String chid) {
        return findChat("CHATID", chid);
    }

    public static SalesIQChat getChatFromConvID(String convId) {
        return findChat("CONVID", convId);
    }

    /**
     * A null id returns null without querying; only the first matching row becomes a chat.
     */
    private static SalesIQChat findChat(String column, String value) {
        if (value == null) {
            return null;
        }
        // try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = ZohoLDProvider.getDatabase().query(ZohoLDContract.ChatConversation.TABLE, null, column + "=?",
                new String[]{value}, null, null, null)) {
            return cursor.moveToFirst() ? CursorUtility.toChat(cursor) : null;
        }
    }

    public static void log(String message) {
        Log.d("LiveChat", message);
    }

    /** Seconds a visitor waits for an operator before the chat may be left as missed (0: no waiting timer). */
    public static int getEmbedWaitingTime() {
        // Falls back to 0 when the key was never stored.
        return getPreferences().getInt("embed_waiting_time", 0);
    }

    public static boolean isMultipleChatsDisabled() {
        return getPreferences().getBoolean("multiple_chats_disabled", false);
    }

    /**
     * The trigger chat lives under the fixed id trigger_temp_chid until deleteTriggerChat removes
     * it.
     */
    public static boolean isTriggerChatAvailable() {
        return getChat("trigger_temp_chid") != null;
    }

    public static void deleteTriggerChat() {
        SQLiteDatabase db = ZohoLDProvider.getDatabase();
        String[] args = {"trigger_temp_chid"};
        // The chat row and its messages are both keyed by the same fixed id, so both go.
        db.delete(ZohoLDContract.ChatConversation.TABLE, "CHATID=?", args);
        db.delete(ZohoLDContract.Messages.TABLE, "chatId=?", args);
    }

    /** Tells the chat screens that a chat changed (event: CHAT_OPEN ...). */
    public static void triggerChatListener(String event, SalesIQChat chat) {
        // chat must not be null: its id is read before anything is sent.
        log(event + " " + chat.getChid());
        Intent intent = new Intent("receivelivechat");
        // Receivers of receivelivechat tell this refresh apart by the message extra.
        intent.putExtra("message", "refreshchat");
        intent.putExtra("chid", chat.getChid());
        LocalBroadcastManager.getInstance(MobilistenInitProvider.application()).sendBroadcast(intent);
    }

    /** Whether the name is the placeholder given to an anonymous visitor ("Visitor 1234"). */
    public static boolean isAnnonVisitorbyName(String name) {
        // The whole name must match, in any case: "Visitor", "visitor12" and "VISITOR 7" match;
        // "Visitor Ann" does not. Null or blank also counts.
        return name == null || name.trim().isEmpty() || name.matches("(?i)visitor\\s*\\d*");
    }

    /** Holds nothing here: no code in this app reads the chat on screen, so there is nothing to keep. */
    public static void setCurrentChatID(String chid) {
    }

    /** A form is under way while a bot's form message waits for the visitor's input. */
    public static boolean isFormContextStarted() {
        return SalesIQCache.getCurrentSalesIQFormMessage() != null;
    }

    /** Whether the form message asks for a department (its answers are the department names). */
    public static boolean hasOnlyDepartmentsSuggestions(Message form) {
        // Each level is null-checked; the type must equal "departments" exactly, case included.
        return form != null && form.getMeta() != null && form.getMeta().getInputCard() != null
                && "departments".equals(form.getMeta().getInputCard().getType());
    }

    public static void log(Throwable throwable) {
        // String.valueOf keeps a null throwable from throwing here.
        Log.e("LiveChat", String.valueOf(throwable), throwable);
    }

    public static void hideKeyboard(android.view.View view) {
        android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager)
                view.getContext().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        // Flags 0 adds no condition on hiding; a view with no window token leaves the keyboard as
        // it is.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** The page that explains machine translation of chats (none: no learn-more link). */
    public static String getGoogleTranslateConsentPolicyUrl() {
        return getPreferences().getString("translate_consent_policy_url", null);
    }

    /** How the app asks for translation consent: 2 = the visitor must accept or decline, and the answer is sent. */
    public static int getGoogleTranslateConsentConfig() {
        // Falls back to 0 when nothing is stored.
        return getPreferences().getInt("translate_consent_config", 0);
    }
}
