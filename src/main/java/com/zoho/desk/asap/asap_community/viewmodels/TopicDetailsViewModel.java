/*
 * Serves the topic screen from two sources: stored forums are read straight from the local
 * database, while the topic, its comments and all changes go to the portal. Local reads set their
 * value before returning. Portal calls return empty live data that CommunityRepository.into fills
 * later with the converted answer or the exception. Forum fetches go through the repository, which
 * also refreshes the stored forums.
 */
package com.zoho.desk.asap.asap_community.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.ZDPortalCommunityAPI;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.api.response.CommunityTopicComment;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicCommentEntity;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicEntity;
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase;
import com.zoho.desk.asap.asap_community.repositories.CommunityRepository;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * A topic with its comments, and the forums a topic can be posted in (stored ones read locally).
 */
public class TopicDetailsViewModel extends AndroidViewModel {
    public DeskCommunityDatabase database;

    public TopicDetailsViewModel(Application application) {
        super(application);
        // getInstance keeps the application context, so this view model shares the one database
        // helper.
        database = DeskCommunityDatabase.getInstance(application);
    }

    public LiveData<CommunityCategoryEntity> getCategoryForId(String id) {
        MutableLiveData<CommunityCategoryEntity> data = new MutableLiveData<>();
        // The DAO is read on the calling thread and setValue is used, so this must be called from
        // the main thread, where the query then runs.
        data.setValue(database.categoryDao().getCategory(id));
        return data;
    }

    public LiveData<List<CommunityCategoryEntity>> getSubCategories(String parentId) {
        MutableLiveData<List<CommunityCategoryEntity>> data = new MutableLiveData<>();
        // Same main-thread rule; the result is whatever the DAO finds for parentId.
        data.setValue(database.categoryDao().getSubCategories(parentId));
        return data;
    }

    public LiveData<DeskModelWrapper<ArrayList<CommunityCategoryEntity>>> getCategories() {
        MutableLiveData<DeskModelWrapper<ArrayList<CommunityCategoryEntity>>> data = new MutableLiveData<>();
        // Returns at once; the repository posts the forums when the portal answers or fails.
        CommunityRepository.getInstance(getApplication()).getCategories(data);
        return data;
    }

    /** Always fetched from the portal; the flag is not used. */
    public LiveData<DeskModelWrapper<CommunityTopicEntity>> getTopic(String topicId, boolean fromCache) {
        MutableLiveData<DeskModelWrapper<CommunityTopicEntity>> data = new MutableLiveData<>();
        ZDPortalCommunityAPI.getTopic(getApplication(), CommunityRepository.<CommunityTopic, CommunityTopicEntity>into(data, CommunityTopicEntity.class), topicId);
        return data;
    }

    public LiveData<DeskModelWrapper<List<CommunityTopicCommentEntity>>> getComments(String topicId, int from, int limit) {
        MutableLiveData<DeskModelWrapper<List<CommunityTopicCommentEntity>>> data = new MutableLiveData<>();
        ZDPortalCommunityAPI.getTopicComments(getApplication(), CommunityRepository.<List<CommunityTopicComment>, List<CommunityTopicCommentEntity>>into(data,
                new TypeToken<List<CommunityTopicCommentEntity>>() { }.getType()), topicId, from, limit);
        return data;
    }

    /** A reply when commentId is given; replyId (or commentId) names what is edited. */
    public LiveData<DeskModelWrapper<CommunityTopicCommentEntity>> saveComment(String topicId, String commentId, String replyId, String content, boolean isEdit) {
        MutableLiveData<DeskModelWrapper<CommunityTopicCommentEntity>> data = new MutableLiveData<>();
        if (isEdit) {
            // Editing sends both ids and the new content to updateComment unchanged.
            ZDPortalCommunityAPI.updateComment(getApplication(), CommunityRepository.<CommunityTopicComment, CommunityTopicCommentEntity>into(data, CommunityTopicCommentEntity.class),
                    topicId, commentId, replyId, content);
        } else {
            // Adding passes only commentId; replyId is ignored when isEdit is false.
            ZDPortalCommunityAPI.addComment(getApplication(), CommunityRepository.<CommunityTopicComment, CommunityTopicCommentEntity>into(data, CommunityTopicCommentEntity.class),
                    topicId, commentId, content);
        }
        return data;
    }

    /** Deletes the topic when commentId is the topic's id and replyId is null with topic true. */
    public LiveData<DeskModelWrapper<JsonElement>> delete(String topicId, String commentId, String replyId, boolean topic) {
        MutableLiveData<DeskModelWrapper<JsonElement>> data = new MutableLiveData<>();
        if (topic) {
            // Only topicId is used here; commentId and replyId are ignored when topic is true.
            ZDPortalCommunityAPI.deleteTopic(getApplication(), CommunityRepository.<JsonElement, JsonElement>into(data, JsonElement.class), topicId);
        } else {
            // For a comment or reply, both ids go to deleteComment as given.
            ZDPortalCommunityAPI.deleteComment(getApplication(), CommunityRepository.<JsonElement, JsonElement>into(data, JsonElement.class), topicId, commentId, replyId);
        }
        return data;
    }
}
