/*
 * Handles an incoming push payload map: it reads the JSON string under "addInfo" and parses it.
 * When the JSON's "NotificationCenter" value equals "HelpCenter Notification" (ignoring case), it
 * passes the map and icon to the HelpCenterNotifier singleton obtained with the application
 * context. Any other payload is left unhandled.
 */
package com.zoho.desk.asap.asap_tickets.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zoho.desk.asap.common.utils.ZDPortalPushNotificationInterface;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class HelpCenterPushHandler
    implements ZDPortalPushNotificationInterface
{
    @Override
    public final void handleNotification(Context context, Map map, int icon)
    {
        String addInfo = null;
        if (map != null)
        {
            // The payload is a JSON string stored under "addInfo"; a missing map or key leaves
            // addInfo null and nothing is shown.
            addInfo = (String)map.get("addInfo");
        }
        if (!TextUtils.isEmpty(addInfo))
        {
            try
            {
                // optString returns an empty string when the key is missing, so JSON without
                // "NotificationCenter" fails the comparison and nothing is shown.
                if ("HelpCenter Notification".equalsIgnoreCase((new JSONObject(addInfo)).optString("NotificationCenter")))
                {
                    HelpCenterNotifier.getInstance(context.getApplicationContext()).showNotification(context.getApplicationContext(), icon, map);
                    return;
                }
            }
            catch (JSONException e)
            {
                // Malformed payloads are ignored
                return;
            }
        }
    }

    final RuleEvaluator ruleEvaluator;

    public HelpCenterPushHandler(RuleEvaluator ruleEvaluator)
    {
        this.ruleEvaluator = ruleEvaluator;
    }
}
