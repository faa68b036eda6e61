/*
 * Builds portal requests for the topic editor and returns a fresh live data per call, into which
 * the portal's answer or exception is posted. Saves assemble a JSON topic by hand, while the other
 * calls pass ids straight to the portal API. Answers are converted to entity types through
 * CommunityRepository.into. Attachments are first copied into the cache directory and then
 * uploaded, with the caller's index echoed back so the answer can be matched to its slot.
 */
package com.zoho.desk.asap.asap_community.viewmodels;

import android.app.Activity;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalCommunityAPI;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.ASAPAttachment;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.api.response.DeskTopicsList;
import com.zoho.desk.asap.asap_community.entities.CommunityTopicEntity;
import com.zoho.desk.asap.asap_community.repositories.CommunityRepository;
import com.zoho.desk.asap.common.utils.DeskAttachmentModelWrapper;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The topic editor's portal work: save (create or update, as draft or published), move, delete,
 * upload attachments and page the user's drafts.
 */
public class AddEditTopicViewModel extends ViewModel {
    /**
     * Must be set before any method is called; every request and the cache copy use it.
     */
    public Activity activity;

    public LiveData<DeskModelWrapper<CommunityTopicEntity>> saveTopic(String topicId, String subject, String content, String type, String categoryId,
                                                                      boolean isDraft, ArrayList<String> tags, ArrayList<String> attachmentIds) {
        MutableLiveData<DeskModelWrapper<CommunityTopicEntity>> data = new MutableLiveData<>();
        JsonObject topic = new JsonObject();
        topic.addProperty("subject", subject);
        topic.addProperty("content", content);
        topic.addProperty("type", type);
        // Both states send the same fields; only status differs, e.g. isDraft true sends "DRAFT".
        topic.addProperty("status", isDraft ? "DRAFT" : "PUBLISHED");
        // Left out when null, so the portal gets no categoryId key rather than a null value.
        if (categoryId != null) {
            topic.addProperty("categoryId", categoryId);
        }
        JsonArray tagArray = new JsonArray();
        // tags and attachmentIds must not be null; an empty list sends an empty array.
        for (String tag : tags) {
            tagArray.add(tag);
        }
        topic.add("tags", tagArray);
        JsonArray ids = new JsonArray();
        for (String id : attachmentIds) {
            ids.add(id);
        }
        topic.add("attachmentIds", ids);
        ZDPortalCallback.CommunityCallback<CommunityTopic> callback = CommunityRepository.into(data, CommunityTopicEntity.class);
        // A null topicId creates a new topic; any other id updates that topic with the same body.
        if (topicId == null) {
            ZDPortalCommunityAPI.addTopic(activity, callback, topic);
        } else {
            ZDPortalCommunityAPI.updateTopic(activity, callback, topicId, topic);
        }
        return data;
    }

    /** params is not used. */
    public LiveData<DeskModelWrapper<CommunityTopicEntity>> moveTopic(String topicId, String categoryId, HashMap<String, String> params) {
        MutableLiveData<DeskModelWrapper<CommunityTopicEntity>> data = new MutableLiveData<>();
        // Only topicId and categoryId reach the portal; the answer is converted to a topic entity.
        ZDPortalCommunityAPI.moveTopic(activity, CommunityRepository.<CommunityTopic, CommunityTopicEntity>into(data, CommunityTopicEntity.class), topicId, categoryId);
        return data;
    }

    /** params is not used. */
    public LiveData<DeskModelWrapper<JsonElement>> deleteTopic(String topicId, HashMap<String, String> params) {
        MutableLiveData<DeskModelWrapper<JsonElement>> data = new MutableLiveData<>();
        ZDPortalCommunityAPI.deleteTopic(activity, CommunityRepository.<JsonElement, JsonElement>into(data, JsonElement.class), topicId);
        return data;
    }

    /** Copies the picked file under fileName into the cache, then uploads it. */
    public LiveData<DeskAttachmentModelWrapper> uploadAttachment(String fileName, Uri uri, final int index) {
        final MutableLiveData<DeskAttachmentModelWrapper> data = new MutableLiveData<>();
        // Only the last segment of fileName is used, so "docs/report.pdf" is written as report.pdf
        // in the cache directory, replacing any earlier file of that name.
        File file = new File(activity.getCacheDir(), new File(fileName).getName());
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports no more bytes.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            // Any error while opening or copying leaves file null; the upload below still runs and
            // is given that null.
            file = null;
        }
        ZDPortalCommunityAPI.uploadAttachment(activity, new ZDPortalCallback.CommunityCallback<ASAPAttachment>() {
            @Override
            public void onCommunityResponse(ASAPAttachment attachment) {
                // index is the position the caller gave, passed back with both the answer and the
                // exception.
                DeskAttachmentModelWrapper wrapper = new DeskAttachmentModelWrapper(index);
                wrapper.setData(attachment);
                data.postValue(wrapper);
            }

            @Override
            public void onException(ZDPortalException exception) {
                DeskAttachmentModelWrapper wrapper = new DeskAttachmentModelWrapper(index);
                wrapper.setException(exception);
                data.postValue(wrapper);
            }
        }, file);
        return data;
    }

    /** A page of 5 of the user's drafts from the 1-based index from; an empty page on failure. */
    public LiveData<DeskTopicsList> loadTopics(int from) {
        final MutableLiveData<DeskTopicsList> data = new MutableLiveData<>();
        ZDPortalCommunityAPI.getUserDrafts(activity, new ZDPortalCallback.CommunityCallback<DeskTopicsList>() {
            @Override
            public void onCommunityResponse(DeskTopicsList page) {
                data.postValue(page);
            }

            @Override
            public void onException(ZDPortalException exception) {
                // The exception itself is dropped; observers see only an empty result.
                data.postValue(new DeskTopicsList());
            }
        }, from, 5);
        return data;
    }
}
