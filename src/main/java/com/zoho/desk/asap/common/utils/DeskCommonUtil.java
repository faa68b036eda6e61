package com.zoho.desk.asap.common.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.zoho.accounts.clientframework.IAMErrorCodes;
import com.zoho.accounts.clientframework.IAMToken;
import com.zoho.accounts.clientframework.IAMTokenCallback;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.util.ZohoDeskAPIImpl;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.asap_tickets.R;
import com.zoho.desk.richtexteditorjava.ZDRichTextEditor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Helpers shared by the help-desk screens: theme colours, strings, times, attachments, menus.
 */
public class DeskCommonUtil {
    private static DeskCommonUtil instance;
    private String language;
    private boolean clipboardDisabled;

    /** Called back with the current access token (null for a guest) before images are loaded. */
    public interface ImgOauthCallback {
        void onTokenCallCompleted(String token);
    }

    public static DeskCommonUtil getInstance() {
        if (instance == null) {
            instance = new DeskCommonUtil();
        }
        return instance;
    }

    /** The theme's value of attr, or the colour resource fallbackColorRes when the theme has none. */
    public static int getThemeColor(Context context, int attr, int fallbackColorRes) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // Colour literals hold their ARGB value in data; other values, such as a colour state
            // list, are read through their resource id.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            // A value that is neither a colour nor a resource falls through to the fallback.
            if (value.resourceId != 0) {
                return ContextCompat.getColor(context, value.resourceId);
            }
        }
        return ContextCompat.getColor(context, fallbackColorRes);
    }

    public static boolean isDarkTheme(Context context) {
        // The mask drops the other uiMode bits; UI_MODE_NIGHT_UNDEFINED counts as not dark.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public int getAccentColor(Context context) {
        return getThemeColor(context, androidx.appcompat.R.attr.colorAccent, R.color.desk_accent_color);
    }

    public int getDeskLayoutColor(Context context) {
        return getThemeColor(context, androidx.appcompat.R.attr.colorPrimary, R.color.desk_accent_color);
    }

    public String getLocalisedString(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    /** The ids of the uploaded attachments, in the order they were attached. */
    public ArrayList<String> getAttachmentIdsListToSend(Map<Integer, ASAPAttachment> attachments) {
        ArrayList<String> ids = new ArrayList<>();
        if (attachments != null) {
            // The TreeMap sorts by index, so keys 3, 0, 1 give ids in the order 0, 1, 3; the given
            // map is not changed.
            for (ASAPAttachment attachment : new TreeMap<>(attachments).values()) {
                ids.add(attachment.getId());
            }
        }
        return ids;
    }

    public boolean isClipboardDisabled() {
        return clipboardDisabled;
    }

    /** Gives the editor the screen's colours. */
    public void setWebViewProps(Context context, ZDRichTextEditor editor) {
        editor.setBackgroundColor(Color.TRANSPARENT);
        editor.setTextColor(getThemeColor(context, android.R.attr.textColorPrimary, R.color.desk_light_theme_textColorSecondary));
    }

    /** A menu title with the icon drawn before the text. */
    public static CharSequence menuIconWithText(Drawable icon, String title, Context context) {
        // Without an icon the plain title is returned.
        if (icon == null) return title;
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        // The ImageSpan covers only the first of the four spaces; the other three keep the text
        // apart from the icon.
        SpannableString text = new SpannableString("    " + title);
        text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public static AlertDialog.Builder getAlertDialog(Context context, String message, DialogInterface.OnClickListener onConfirm) {
        return new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, onConfirm)
                .setNegativeButton(android.R.string.cancel, null);
    }

    /** Background colours for the initials shown in place of a photo, by first letter. */
    public static HashMap<String, Integer> getColorMap() {
        HashMap<String, Integer> colors = new HashMap<>();
        int[] palette = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};
        for (char c = 'A'; c <= 'Z'; c++) {
            // The 26 letters cycle through the 6 colours, so A, G, M, S and Y share one; H gets
            // palette[7 % 6] = palette[1].
            colors.put(String.valueOf(c), palette[(c - 'A') % palette.length]);
        }
        return colors;
    }

    /** Shows the first letter of the name in logoText, on the colour of that letter. */
    public static void showLogoText(Context context, String name, ImageView image, TextView logoText, String photoUrl, String id, String token) {
        // Uppercasing with the US locale keeps keys like "I" matching the map; a letter outside A
        // to Z has no entry and gets gray.
        String letter = TextUtils.isEmpty(name) ? "?" : name.substring(0, 1).toUpperCase(Locale.US);
        Integer color = getColorMap().get(letter);
        image.setVisibility(View.GONE);
        logoText.setVisibility(View.VISIBLE);
        logoText.setText(letter);
        logoText.setBackgroundColor(color != null ? color : Color.GRAY);
    }

    /** An ISO time from the server ("2024-03-05T14:30:00.000Z") in milliseconds; 0 if it can't be read. */
    public long getDisplayTime(Context context, String isoTime) {
        if (TextUtils.isEmpty(isoTime)) return 0L;
        // The pattern needs milliseconds and a literal Z; a time without milliseconds fails and
        // gives 0.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' is only matched as text, so the zone has to be set to GMT here.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            // parse reads from the start and ignores any text after a full match.
            return format.parse(isoTime).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /** "just now", "5 minutes ago", "3 hours ago", "2 days ago", or the date for older times. */
    public String calculateTimeElapsed(Context context, long timeInMillis, boolean shortForm) {
        // Integer division truncates, so 90 minutes gives "1 hours ago"; a future time gives
        // negative minutes and "just now".
        long minutes = (System.currentTimeMillis() - timeInMillis) / 60000L;
        if (minutes < 1) return "just now";
        if (minutes < 60) return minutes + (shortForm ? "m" : " minutes ago");
        if (minutes < 24 * 60) return (minutes / 60) + (shortForm ? "h" : " hours ago");
        // From 30 days on, the date is shown; a time of 0 from getDisplayTime lands here too.
        if (minutes < 30 * 24 * 60) return (minutes / (24 * 60)) + (shortForm ? "d" : " days ago");
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(timeInMillis);
    }

    public String getDisplayTimeString(Context context, String isoTime) {
        return calculateTimeElapsed(context, getDisplayTime(context, isoTime), false);
    }

    /** Signed in: the sign-in token is fetched first (null if that fails); a guest gets null at once. */
    public void fetchOauthAndTrigger(Context context, final ImgOauthCallback callback) {
        // A guest is answered at once on this thread; a signed-in user is answered later from the
        // token callback.
        if (!ZohoDeskPrefUtil.getInstance(context).isUserSignedIn()) {
            callback.onTokenCallCompleted(null);
            return;
        }
        ZohoDeskAPIImpl.getInstance(context).startOAuthToken(new IAMTokenCallback() {
            @Override
            public void onTokenFetchInitiated() {
            }

            @Override
            public void onTokenFetchComplete(IAMToken token) {
                callback.onTokenCallCompleted(token.getToken());
            }

            @Override
            public void onTokenFetchFailed(IAMErrorCodes errorCode) {
                callback.onTokenCallCompleted(null);
            }
        });
    }

    public String getLanguage() {
        return language;
    }

    public void setKbLanguage(String language) {
        this.language = language;
    }

    // a language picked on a screen is reported to the app's event listener
    public void checkAndTriggerLanguageChange(String locale, ZDeskEvents.ScreenName screenName) {
        // The locale goes in the name slot; source and action are null.
        ZDeskEvents.trigger(screenName, ZDeskEvents.Event.CLICK, null, null, null, locale);
    }
}
