package com.zoho.desk.asap.common.utils;

/**
 * Names of the screens, events, sources and actions the screens report through triggerAnEvent.
 */
public class ZDeskEvents {

    public enum ScreenName {
        DASHBOARD, KB_CATEGORIES, KB_SUB_CATEGORIES, KB_ARTICLE_DETAILS, COMMUNITY_TOPICS_LIST, COMMUNITY_NEW_TOPIC
    }

    public enum Event {
        LAUNCH, CLICK, AUTO_NAVIGATE
    }

    public enum SourceOfTheEvent {
        ARTICLES_LIST, KB_CATEGORIES_LIST, KB_SUB_CATEGORIES_LIST, KB_SEARCH, KB_RELATED_ARTICLES,
        TOPICS_LIST, COMMUNITY_ADD_TOPIC, COMMUNITY_EDIT_TOPIC
    }

    public enum ActionName {
        KB_ARTICLE_CLICK, KB_CATEGORY_CLICK, KB_SUB_CATEGORY_CLICK, KB_ARTICLE_UP_VOTE, KB_ARTICLE_DOWN_VOTE,
        COMMUNITY_ADD_TOPIC_SUBMIT, COMMUNITY_ADD_TOPIC_CANCEL, COMMUNITY_NEW_TOPIC_CLICK, COMMUNITY_TOPIC_LIST_CLICK,
        COMMUNITY_TOPIC_LIST_FILTER_CHANGE, COMMUNITY_SUB_CATEGORY_CHANGE
    }

    /**
     * Receives every event the screens report; the app sets it to forward events to its analytics.
     */
    public interface EventListener {
        void onEvent(ScreenName screen, Event event, SourceOfTheEvent source, ActionName action, String id, String name);
    }

    /**
     * One listener serves the whole process. Setting it replaces the previous one, and null drops
     * every event.
     */
    public static EventListener listener;

    /**
     * The listener runs on the caller's thread. With no listener set, the event is dropped without
     * notice.
     */
    public static void trigger(ScreenName screen, Event event, SourceOfTheEvent source, ActionName action, String id, String name) {
        if (listener != null) {
            listener.onEvent(screen, event, source, action, id, name);
        }
    }
}
