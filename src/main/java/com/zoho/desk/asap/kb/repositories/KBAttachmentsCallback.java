/*
 * Handles the portal's attachment list for one article. It converts the list to stored entities,
 * replaces that article's attachments for the current locale in the database, and posts the new
 * list. A failure posts and changes nothing.
 */
package com.zoho.desk.asap.kb.repositories;

import androidx.lifecycle.MutableLiveData;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.kb.entities.KBArticleAttachmentEntity;
import com.zoho.desk.asap.kb.utils.KBSettings;

import java.util.List;

/**
 * Stores the article's attachments the portal lists and shows them in place of the stored ones.
 */
public class KBAttachmentsCallback implements ZDPortalCallback.KBArticleAttachmentsCallback {

    private final KBArticleRepository repository;
    private final String articleId;
    private final MutableLiveData<List<KBArticleAttachmentEntity>> target;

    public KBAttachmentsCallback(KBArticleRepository repository, String articleId, MutableLiveData<List<KBArticleAttachmentEntity>> target) {
        this.repository = repository;
        this.articleId = articleId;
        this.target = target;
    }

    @Override
    public void onAttachmentsDownloaded(List<ASAPAttachment> attachments) {
        List<KBArticleAttachmentEntity> entities = repository.toEntities(attachments, KBArticleAttachmentEntity.class);
        // This replaces rather than merges, so attachments the portal no longer lists are removed
        // and an empty list clears them. The locale is read when the answer arrives.
        repository.kbDatabase.attachmentsDao().replaceAttachments(articleId, KBSettings.getLocaleId(repository.context), entities);
        // postValue works from whatever thread the portal callback runs on.
        target.postValue(entities);
    }

    @Override
    public void onException(ZDPortalException exception) {
        // the stored attachments stay shown
    }
}
