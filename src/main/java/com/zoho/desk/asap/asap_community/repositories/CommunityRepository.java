/*
 * Fetches forums from the portal, stores them through the category DAO and posts results into live
 * data, wrapped with any exception. Answers reach the app's entity classes by a Gson round trip:
 * each answer is written to JSON, then read back as the target type, so fields match by their JSON
 * names. into builds a portal callback that does this conversion and posting for any request, and
 * the view models use it for their portal calls.
 */
package com.zoho.desk.asap.asap_community.repositories;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalCommunityAPI;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.response.CommunityCategory;
import com.zoho.desk.asap.asap_community.entities.CommunityCategoryEntity;
import com.zoho.desk.asap.asap_community.localdata.CategoryDao;
import com.zoho.desk.asap.asap_community.localdata.DeskCommunityDatabase;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The community data of the app: forums from the portal kept in the local database, and the
 * conversion of portal answers into the wrappers the screens observe.
 */
public class CommunityRepository {
    private static CommunityRepository instance;
    private static final Gson gson = new Gson();
    public CategoryDao categoryDao;
    public Context context;

    private CommunityRepository(Context context) {
        this.context = context;
        // The DAO comes from the shared database, so every user of the repository reads the same
        // stored forums.
        this.categoryDao = DeskCommunityDatabase.getInstance(context).categoryDao();
    }

    public static CommunityRepository getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, since the instance stays in a static field.
            instance = new CommunityRepository(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Fetches all forums and sub-forums, stores them, then posts the top-level forums; on failure
     * the stored forums are posted with the exception.
     */
    public void getCategories(final MutableLiveData<DeskModelWrapper<ArrayList<CommunityCategoryEntity>>> target) {
        ZDPortalCommunityAPI.getForums(context, new ZDPortalCallback.CommunityCallback<List<CommunityCategory>>() {
            @Override
            public void onCommunityResponse(List<CommunityCategory> forums) {
                List<CommunityCategoryEntity> all = convert(forums, CommunityCategoryEntity.class);
                // Stored before reading back, so the posted list comes from the database and
                // matches what later local reads see.
                categoryDao.replaceAll(all);
                target.postValue(wrap(new ArrayList<>(categoryDao.getCategories()), null));
            }

            @Override
            public void onException(ZDPortalException exception) {
                // On failure, whatever the database held before is posted together with the
                // exception, so the list can still show earlier forums.
                target.postValue(wrap(new ArrayList<>(categoryDao.getCategories()), exception));
            }
        });
    }

    public static <T> T convert(Object from, Type type) {
        // A null answer gives null, not an empty object.
        return from == null ? null : gson.<T>fromJson(gson.toJson(from), type);
    }

    public static <T> List<T> convert(List<?> from, Class<T> type) {
        List<T> list = new ArrayList<>();
        // A null list gives an empty list; each item is converted on its own, e.g. two portal
        // forums give two entities in the same order.
        if (from != null) {
            for (Object item : from) {
                list.add(gson.fromJson(gson.toJson(item), type));
            }
        }
        return list;
    }

    public static <T> DeskModelWrapper<T> wrap(T data, ZDPortalException exception) {
        DeskModelWrapper<T> wrapper = new DeskModelWrapper<>();
        wrapper.setData(data);
        wrapper.setException(exception);
        return wrapper;
    }

    /** Posts the answer (converted to type) or the exception into target. */
    public static <S, T> ZDPortalCallback.CommunityCallback<S> into(final MutableLiveData<DeskModelWrapper<T>> target, final Type type) {
        return new ZDPortalCallback.CommunityCallback<S>() {
            @Override
            public void onCommunityResponse(S response) {
                target.postValue(wrap(CommunityRepository.<T>convert(response, type), null));
            }

            @Override
            public void onException(ZDPortalException exception) {
                // No data is posted on failure, so observers must check the exception before using
                // the data.
                target.postValue(wrap((T) null, exception));
            }
        };
    }
}
