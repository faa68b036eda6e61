package com.zoho.desk.asap.api.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.response.ASAPLocale;
import com.zoho.desk.asap.api.response.DeskUserProfile;

import java.util.List;

/**
 * The portal settings and session, in the preferences file "desk_portal". Set by the host:
 * "domain" (portal address ending in '/'), "appId", "orgId" (long), "hcId". Kept by the
 * session: "deskKey", and the signed-in user ("userId", "userDetails").
 */
public class ZohoDeskPrefUtil {
    private final SharedPreferences prefs;

    private ZohoDeskPrefUtil(Context context) {
        // MODE_PRIVATE keeps the file to this app. All instances read the same file, so each sees
        // the others' writes.
        prefs = context.getSharedPreferences("desk_portal", Context.MODE_PRIVATE);
    }

    public static ZohoDeskPrefUtil getInstance(Context context) {
        return new ZohoDeskPrefUtil(context);
    }

    public SharedPreferences getPrefInstance() {
        return prefs;
    }

    public String getDomain() {
        return prefs.getString("domain", null);
    }

    public String getAppId() {
        return prefs.getString("appId", null);
    }

    public long getOrgId() {
        // 0 means no orgId has been set.
        return prefs.getLong("orgId", 0);
    }

    public String getHCId() {
        return prefs.getString("hcId", null);
    }

    public String getDeskKey() {
        return prefs.getString("deskKey", null);
    }

    public void setDeskKey(String deskKey) {
        // apply() updates memory at once and disk later, so a following getDeskKey already sees
        // the new key.
        prefs.edit().putString("deskKey", deskKey).apply();
    }

    /**
     * Signed in means a stored "userId"; the sign-in client is not asked.
     */
    public boolean isUserSignedIn() {
        return getCurrentUserID() != null;
    }

    public String getCurrentUserID() {
        return prefs.getString("userId", null);
    }

    public void setUserPref(DeskUserProfile user) {
        // user must be non-null. Its id becomes "userId", and the whole profile is kept as JSON in
        // "userDetails".
        prefs.edit().putString("userId", user.getId()).putString("userDetails", new Gson().toJson(user)).apply();
    }

    /**
     * Package-private; ZohoDeskAPIImpl.removeUser calls it before signing out.
     */
    void removeUser() {
        prefs.edit().remove("userId").remove("userDetails").apply();
    }

    /** The "departmentId" setting: a department that skips the ticket form's department picker. */
    public String getDepartmentId() {
        return prefs.getString("departmentId", null);
    }

    public String getCurrentUserEmailID() {
        String details = prefs.getString("userDetails", null);
        // Parses the stored JSON again on each call; returns null when no user is stored.
        return details == null ? null : new Gson().fromJson(details, DeskUserProfile.class).getEmail();
    }

    public String getCurrentUserName() {
        String details = prefs.getString("userDetails", null);
        return details == null ? null : new Gson().fromJson(details, DeskUserProfile.class).getName();
    }

    // the topic types the portal allows ("communityTypes", a JSON array; null allows all)
    // and the type a new topic starts with ("communityDefaultType")
    public String getCommunityDefaultType() {
        return prefs.getString("communityDefaultType", "QUESTION");
    }

    public JsonArray getCommunityTypes() {
        String types = prefs.getString("communityTypes", null);
        // The stored string must be a JSON array, or parsing throws.
        return types == null ? null : JsonParser.parseString(types).getAsJsonArray();
    }

    // "locales" (the portal's KB locales, JSON), "kbArticleCSSVersion"
    public List<ASAPLocale> getLocales() {
        // Null when nothing is stored, since Gson returns null for null input.
        return new Gson().fromJson(prefs.getString("locales", null),
                new TypeToken<List<ASAPLocale>>() {
                }.getType());
    }

    public void setLocales(List<ASAPLocale> locales) {
        prefs.edit().putString("locales", new Gson().toJson(locales)).apply();
    }

    public String getKbArticleCSSVersion() {
        return prefs.getString("kbArticleCSSVersion", "1.0");
    }
}
