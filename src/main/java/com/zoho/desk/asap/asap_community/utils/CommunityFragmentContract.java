package com.zoho.desk.asap.asap_community.utils;

import com.zoho.desk.asap.common.utils.ZDeskEvents;

/**
 * The calls between the community lists, their adapters and the screens hosting them.
 */
public interface CommunityFragmentContract {

    interface TopicDraftsListAdapterContract {
        void onDraftsListItemClicked(String topicId);

        /**
         * position is the row of the draft in the list.
         */
        void onDraftsItemDeleteClicked(String topicId, int position);
    }

    /**
     * Both list contracts pass the chosen topic as a JSON string, not as an object.
     */
    interface TopicListFragmentAdapterContract {
        void onTopicItemClicked(String subCategId, String categId, boolean riseErrorIfLocked, String selectedTopicJson);
    }

    interface TopicListFragmentActivityContract {
        void onTopicsListChanged();

        void onTopicItemClicked(String subCategId, boolean isLocked, boolean hasPermToRespond, String categoryId,
                                String subCategoryId, String forumName, String topicJson, ZDeskEvents.SourceOfTheEvent source);
    }

    interface TopicDetailsFragmentAdapterContract {
        /** replyId is null when the comment itself (or, with position 0, the topic) is deleted. */
        void deleteComment(String commentId, String replyId, int position);

        /** item is the topic (position -1) or a comment. */
        void editComment(Object item, int position);

        void commentReply(String commentId);
    }
}
