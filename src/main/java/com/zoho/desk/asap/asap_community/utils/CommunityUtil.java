/*
 * Holds the app's community configuration in a lazily created shared instance and maps topic type
 * names to drawable resources.
 */
package com.zoho.desk.asap.asap_community.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.zoho.desk.asap.asap_community.R;

/**
 * Community settings of the app and the icons of the topic types.
 */
public class CommunityUtil {
    private static CommunityUtil instance;

    /** Read by the topic list; the same object as configuration. */
    public ZDPCommunityConfiguration config;
    public ZDPCommunityConfiguration configuration;

    public static CommunityUtil getInstance() {
        if (instance == null) {
            instance = new CommunityUtil();
        }
        return instance;
    }

    public void setConfiguration(ZDPCommunityConfiguration configuration) {
        this.config = configuration;
        // Both fields are assigned together, so readers of either see the same configuration.
        this.configuration = configuration;
    }

    public static Drawable getTopicIcon(Context context, String type) {
        return AppCompatResources.getDrawable(context, getInstance().getTopicTypeIcon(type));
    }

    public int getTopicTypeIcon(String type) {
        // Names are matched exactly and case-sensitively; with the literal first, a null type does
        // not throw. Any other value, such as "idea" in lower case or null, gets the question
        // icon.
        if ("DISCUSSION".equals(type)) {
            return R.drawable.ic_action_topic_type_discussion;
        } else if ("IDEA".equals(type)) {
            return R.drawable.ic_action_topic_type_idea;
        } else if ("PROBLEM".equals(type)) {
            return R.drawable.ic_action_topic_type_problem;
        } else if ("ANNOUNCEMENT".equals(type)) {
            return R.drawable.ic_action_topic_type_announcement;
        }
        return R.drawable.ic_action_topic_type_question;
    }
}
