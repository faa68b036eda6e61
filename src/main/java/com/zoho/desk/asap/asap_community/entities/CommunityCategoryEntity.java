package com.zoho.desk.asap.asap_community.entities;

import com.zoho.desk.asap.api.response.CommunityCategory;

/**
 * A forum or sub-forum as kept in the local community database.
 */
public class CommunityCategoryEntity extends CommunityCategory {
}
