package com.zoho.desk.asap.asap_community.viewmodels;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalCommunityAPI;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.CommunityTopic;
import com.zoho.desk.asap.api.response.DeskTopicsList;
import com.zoho.desk.asap.asap_community.repositories.CommunityRepository;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The topics of a forum, fetched page by page from the portal. A first page (from 1) starts a new
 * list; later pages are added to it (a topic already listed is not added twice) and the whole list
 * is posted on the same live data; no topics at all is posted as the exception 104.
 */
public class TopicListViewModel extends AndroidViewModel {
    public MutableLiveData<DeskModelWrapper<List<CommunityTopic>>> topicsLiveData;
    private List<CommunityTopic> topics = new ArrayList<>();

    public TopicListViewModel(Application application) {
        super(application);
    }

    public MutableLiveData<DeskModelWrapper<List<CommunityTopic>>> getTopics(String categoryId, final int from, int limit, String type, boolean refresh) {
        // A first page replaces both the live data and the list. Observers of the old live data
        // get nothing more, so callers must observe the returned object.
        if (topicsLiveData == null || from <= 1) {
            topicsLiveData = new MutableLiveData<>();
            topics = new ArrayList<>();
        }
        // Captured here so a late answer for an older list fills that old list and live data, not
        // the new one.
        final MutableLiveData<DeskModelWrapper<List<CommunityTopic>>> target = topicsLiveData;
        final List<CommunityTopic> list = topics;
        ZDPortalCommunityAPI.getTopics(getApplication(), new ZDPortalCallback.CommunityCallback<DeskTopicsList>() {
            @Override
            public void onCommunityResponse(DeskTopicsList page) {
                // Locked so answers for two pages of the same list do not add to it at once.
                synchronized (list) {
                    for (CommunityTopic topic : page.getData()) {
                        boolean listed = false;
                        for (CommunityTopic old : list) {
                            // Duplicate check by id across the whole list. Every topic id must be
                            // non-null.
                            listed = listed || old.getId().equals(topic.getId());
                        }
                        if (!listed) {
                            list.add(topic);
                        }
                    }
                    // A forum without topics shows the empty page (code 104).
                    target.postValue(list.isEmpty() ? CommunityRepository.<List<CommunityTopic>>wrap(null, new ZDPortalException(104, "No data"))
                            : CommunityRepository.wrap((List<CommunityTopic>) new ArrayList<>(list), null));
                }
            }

            @Override
            public void onException(ZDPortalException exception) {
                // A failed first page posts null data. A later page keeps the topics gathered so
                // far.
                target.postValue(CommunityRepository.wrap(from <= 1 ? null : (List<CommunityTopic>) new ArrayList<>(list), exception));
            }
        }, categoryId, from, limit, type);
        return target;
    }
}
