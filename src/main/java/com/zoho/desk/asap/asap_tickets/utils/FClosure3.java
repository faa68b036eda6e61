package com.zoho.desk.asap.asap_tickets.utils;

import android.content.Context;
import android.text.TextUtils;

import com.zoho.desk.asap.common.utils.ZDPortalPushNotificationInterface;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push handler that passes only Help Center notifications to HelpCenterNotifier; everything else
 * is dropped without any action.
 */
public final class FClosure3
    implements ZDPortalPushNotificationInterface
{
    @Override
    public final void handleNotification(Context context, Map map, int i)
    {
        String s = null;
        if (map != null)
        {
            // The payload is a JSON string stored under "addInfo"; a missing map or key leaves s
            // null and nothing is shown.
            s = (String)map.get("addInfo");
        }
        if (!TextUtils.isEmpty(s))
        {
            try
            {
                // The marker is matched without case; when the key is absent, optString returns an
                // empty string, which does not match.
                if ("HelpCenter Notification".equalsIgnoreCase((new JSONObject(s)).optString("NotificationCenter")))
                {
                    // The application context is used so the notifier does not hold on to a
                    // short-lived context.
                    HelpCenterNotifier.getInstance(context.getApplicationContext()).showNotification(context.getApplicationContext(), i, map);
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

    public FClosure3(RuleEvaluator ruleevaluator)
    {
        super();
        ruleEvaluator = ruleevaluator;
    }
}
