package com.zoho.desk.asap.asap_community.viewmodels;

import androidx.lifecycle.ViewModel;

import com.zoho.desk.asap.asap_community.repositories.CommunityRepository;

/**
 * Holds the repository the topic list reads its sub-forums from.
 */
public class CommunityCategoryViewModel extends ViewModel {
    /**
     * Not set here; the owner assigns it before use.
     */
    public CommunityRepository repository;
}
