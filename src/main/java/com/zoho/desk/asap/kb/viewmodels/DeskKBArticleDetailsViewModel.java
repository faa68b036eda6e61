/*
 * Holds an article details screen's state in public fields that are set from outside: the
 * repository, and LiveData for the article and its attachments.
 */
package com.zoho.desk.asap.kb.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.kb.entities.KBArticleAttachmentEntity;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.repositories.KBArticleRepository;

import java.util.List;

public class DeskKBArticleDetailsViewModel extends ViewModel {

    public KBArticleRepository repository;
    public LiveData<DeskModelWrapper<KBArticleEntity>> articleLiveData;
    public LiveData<List<KBArticleAttachmentEntity>> attachmentsLiveData;

    /**
     * Passes a like or dislike straight to the repository and returns its LiveData. repository
     * must already be assigned.
     */
    public LiveData<DeskModelWrapper<Object>> submitVote(String articleId, boolean isLike, String localeId) {
        return repository.submitVote(articleId, isLike, localeId);
    }
}
