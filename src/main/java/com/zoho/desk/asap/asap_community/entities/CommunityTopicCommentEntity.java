package com.zoho.desk.asap.asap_community.entities;

import com.zoho.desk.asap.api.response.CommunityTopicComment;

/**
 * A comment or reply of a topic as the topic details list shows it.
 */
public class CommunityTopicCommentEntity extends CommunityTopicComment {
}
