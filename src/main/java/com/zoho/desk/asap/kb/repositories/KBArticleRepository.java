/*
 * Loads knowledge-base lists into a LiveData in two phases. getCategoriesAndArticles first sets
 * the sections and articles stored on the device, then requests categories and after that the
 * first page of articles from the portal, storing both. It then posts the portal's map, or the
 * device's map with the error if a request fails or returns nothing. Article requests go through
 * ArticlesStoringCallback, so each downloaded page is saved before it is used. loadMoreArticles
 * appends later pages, and getArticle and submitVote each return a new LiveData that one portal
 * answer fills.
 */
package com.zoho.desk.asap.kb.repositories;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zoho.desk.asap.api.ZDPortalCallback;
import com.zoho.desk.asap.api.ZDPortalException;
import com.zoho.desk.asap.api.ZDPortalKBAPI;
import com.zoho.desk.asap.api.response.KBArticle;
import com.zoho.desk.asap.api.response.KBArticlesList;
import com.zoho.desk.asap.api.response.KBCategoriesList;
import com.zoho.desk.asap.api.util.ZohoDeskPrefUtil;
import com.zoho.desk.asap.common.utils.DeskModelWrapper;
import com.zoho.desk.asap.kb.entities.KBArticleEntity;
import com.zoho.desk.asap.kb.entities.KBCategoryEntitiy;
import com.zoho.desk.asap.kb.localdata.DeskKBDatabase;
import com.zoho.desk.asap.kb.utils.KBSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Knowledge-base data for the screens: what the device holds first (marked "isBgRunning"), then
 * the portal's answer, which is also stored.
 */
public class KBArticleRepository {

    /**
     * A page of exactly this size sets isLoadMoreAvail. For example, a category with exactly 10
     * articles offers one more load, which comes back empty and turns the flag off.
     */
    static final int PAGE_SIZE = 10;
    private static KBArticleRepository instance;
    private final Gson gson = new Gson();

    public Context context;
    public ZohoDeskPrefUtil prefUtil;
    public DeskKBDatabase database;
    /**
     * database and kbDatabase hold the same helper instance.
     */
    public DeskKBDatabase kbDatabase;

    private KBArticleRepository(Context context) {
        this.context = context;
        this.prefUtil = ZohoDeskPrefUtil.getInstance(context);
        this.kbDatabase = DeskKBDatabase.getInstance(context);
        this.database = kbDatabase;
    }

    public static KBArticleRepository getInstance(Context context) {
        // This compares the context passed in, not its application context, so a call with another
        // context builds a new repository; the database helper is still shared per application
        // context.
        if (instance == null || instance.context != context)
            instance = new KBArticleRepository(context);
        return instance;
    }

    /**
     * The portal's models as stored entities (same field names).
     */
    <T> ArrayList<T> toEntities(List<?> models, Class<T> type) {
        // Converts via Gson's JSON tree, so only fields whose names match the entity carry over.
        return gson.fromJson(gson.toJsonTree(models), TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    static <T> DeskModelWrapper<T> wrap(T data, ZDPortalException exception) {
        DeskModelWrapper<T> wrapper = new DeskModelWrapper<>();
        wrapper.setData(data);
        wrapper.setException(exception);
        return wrapper;
    }

    /**
     * The same locale is used for the device lookups and for the portal request parameters.
     */
    String locale() {
        return KBSettings.getInstance().getCurrentLocale(context);
    }

    /**
     * Without a category: the root categories ("categoryList"). With one: its sections
     * ("categoryList" for a root category, else "subcategoryList") when it has any, and the first
     * page of its articles ("solutionList", "isLoadMoreAvail") when it has any.
     */
    public void getCategoriesAndArticles(final String categoryId, boolean isTopLevel, final int articlesCount, int sectionsCount,
                                         final MutableLiveData<DeskModelWrapper<HashMap>> target) {
        final String locale = locale();
        final boolean isRoot = TextUtils.isEmpty(categoryId);
        // For example, the root screen or a top-level category uses "categoryList", and a section
        // opened below one uses "subcategoryList".
        final String sectionsKey = isRoot || isTopLevel ? "categoryList" : "subcategoryList";
        final HashMap local = new HashMap();
        ArrayList<KBCategoryEntitiy> sections = kbDatabase.getCategories(categoryId, locale, prefUtil.getDepartmentId());
        if (!sections.isEmpty())
            local.put(sectionsKey, sections);
        // The root screen lists no articles, so the device is not asked for any.
        ArrayList<KBArticleEntity> articles = isRoot ? new ArrayList<KBArticleEntity>() : kbDatabase.getArticles(categoryId, locale);
        if (!articles.isEmpty())
            local.put("solutionList", articles);
        local.put("isBgRunning", true);
        // setValue must run on the main thread. It shows the device's data at once, and
        // isBgRunning marks it as provisional until the portal answers.
        target.setValue(wrap(local, null));

        final HashMap remote = new HashMap();
        final Runnable fetchArticles = new Runnable() {
            @Override
            public void run() {
                // An articlesCount of 0 skips the article request, so the result rests on the
                // sections alone; the root screen never fetches articles.
                if (isRoot || articlesCount == 0) {
                    postResult(target, remote, local);
                    return;
                }
                fetchArticles(categoryId, 1, locale, new ZDPortalCallback.KBArticlesCallback() {
                    @Override
                    public void onArticlesDownloaded(KBArticlesList list) {
                        ArrayList<KBArticleEntity> page = toEntities(list.getData(), KBArticleEntity.class);
                        if (!page.isEmpty())
                            remote.put("solutionList", page);
                        // The flag is set even for an empty page; it is true only when the page is
                        // full.
                        remote.put("isLoadMoreAvail", page.size() == PAGE_SIZE);
                        postResult(target, remote, local);
                    }

                    @Override
                    public void onException(ZDPortalException exception) {
                        postError(target, local, exception);
                    }
                });
            }
        };
        // A sectionsCount of 0 skips the category request. For example, a section with no
        // subsections and 5 articles makes a single articles request.
        if (!isRoot && sectionsCount == 0) {
            fetchArticles.run();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("locale", locale);
        // A category asks for its children by parentId; the root screen is filtered by department
        // only when one is set.
        if (!isRoot)
            params.put("parentId", categoryId);
        else if (!TextUtils.isEmpty(prefUtil.getDepartmentId()))
            params.put("departmentId", prefUtil.getDepartmentId());
        ZDPortalKBAPI.getCategories(new ZDPortalCallback.KBCategoriesCallback() {
            @Override
            public void onCategoriesDownloaded(KBCategoriesList list) {
                ArrayList<KBCategoryEntitiy> all = toEntities(list.getData(), KBCategoryEntitiy.class);
                // Stored under the current department id, so the root queries in getCategories
                // find these rows later.
                kbDatabase.insertCategories(all, prefUtil.getDepartmentId());
                ArrayList<KBCategoryEntitiy> shown = new ArrayList<>();
                for (KBCategoryEntitiy category : all) {
                    // On the root screen only parentless categories are shown, even if the portal
                    // also returns nested ones; for a category, every returned row is shown.
                    if (!isRoot || TextUtils.isEmpty(category.getParentCategoryId()))
                        shown.add(category);
                }
                if (!shown.isEmpty())
                    remote.put(sectionsKey, shown);
                fetchArticles.run();
            }

            @Override
            public void onException(ZDPortalException exception) {
                // If the category request fails, articles are not requested, and the device's data
                // is posted again with the exception.
                postError(target, local, exception);
            }
        }, params);
    }

    private void postResult(MutableLiveData<DeskModelWrapper<HashMap>> target, HashMap remote, HashMap local) {
        // If the portal returned no sections and no articles, error 104 is posted with the
        // device's data. For example, this happens on the root screen when the portal sends no
        // categories.
        if (remote.containsKey("categoryList") || remote.containsKey("subcategoryList") || remote.containsKey("solutionList"))
            target.postValue(wrap(remote, null));
        else
            postError(target, local, new ZDPortalException(104, "No data"));
    }

    private void postError(MutableLiveData<DeskModelWrapper<HashMap>> target, HashMap data, ZDPortalException exception) {
        HashMap map = new HashMap(data);
        // Removing isBgRunning marks the error result as final. The copy leaves the map already
        // delivered unchanged.
        map.remove("isBgRunning");
        target.postValue(wrap(map, exception));
    }

    private void fetchArticles(String categoryId, int from, String locale, ZDPortalCallback.KBArticlesCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("categoryId", categoryId);
        // from is sent as given; the first page uses 1, and loadMoreArticles passes its caller's
        // value.
        params.put("from", String.valueOf(from));
        params.put("limit", String.valueOf(PAGE_SIZE));
        params.put("locale", locale);
        ZDPortalKBAPI.getArticles(new ArticlesStoringCallback(callback), params);
    }

    /**
     * The next page of the category's articles, added to the list target holds.
     */
    public void loadMoreArticles(String categoryId, int from, final MutableLiveData<DeskModelWrapper<HashMap>> target) {
        // A snapshot taken when the request starts. Anything target receives before the answer
        // arrives is not merged into the result.
        final HashMap current = target.getValue() != null && target.getValue().getData() != null ? target.getValue().getData() : new HashMap();
        fetchArticles(categoryId, from, locale(), new ZDPortalCallback.KBArticlesCallback() {
            @Override
            public void onArticlesDownloaded(KBArticlesList list) {
                HashMap map = new HashMap(current);
                ArrayList<KBArticleEntity> articles = new ArrayList<>();
                if (current.get("solutionList") != null)
                    articles.addAll((List<KBArticleEntity>) current.get("solutionList"));
                articles.addAll(toEntities(list.getData(), KBArticleEntity.class));
                map.put("solutionList", articles);
                // For example, with 10 per page, a response of 10 articles keeps load-more on and
                // a response of 7 turns it off.
                map.put("isLoadMoreAvail", list.getData().size() == PAGE_SIZE);
                target.postValue(wrap(map, null));
            }

            @Override
            public void onException(ZDPortalException exception) {
                // On failure the snapshot is posted again with the exception, including its
                // previous isLoadMoreAvail.
                postError(target, current, exception);
            }
        });
    }

    /**
     * Stores the articles the portal sends before handing them on.
     */
    final class ArticlesStoringCallback implements ZDPortalCallback.KBArticlesCallback {
        private final ZDPortalCallback.KBArticlesCallback callback;

        ArticlesStoringCallback(ZDPortalCallback.KBArticlesCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onArticlesDownloaded(KBArticlesList list) {
            // The write runs on the callback's thread, before the wrapped callback sees the list.
            kbDatabase.insertArticles(toEntities(list.getData(), KBArticleEntity.class));
            callback.onArticlesDownloaded(list);
        }

        @Override
        public void onException(ZDPortalException exception) {
            callback.onException(exception);
        }
    }

    public MutableLiveData<DeskModelWrapper<KBArticleEntity>> getArticle(String idOrPermalink, boolean isPermalink) {
        final MutableLiveData<DeskModelWrapper<KBArticleEntity>> articleData = new MutableLiveData<>();
        HashMap<String, String> params = new HashMap<>();
        // Uses KBSettings.getLocaleId, while the list requests use getCurrentLocale.
        params.put("locale", KBSettings.getLocaleId(context));
        ZDPortalKBAPI.getArticle(new ZDPortalCallback.KBArticleCallback() {
            @Override
            public void onArticleDownloaded(KBArticle article) {
                ArrayList<KBArticle> list = new ArrayList<>();
                list.add(article);
                ArrayList<KBArticleEntity> entities = toEntities(list, KBArticleEntity.class);
                kbDatabase.insertArticles(entities);
                // The list holds exactly one article, so entities has one element; it is stored
                // first, then posted.
                articleData.postValue(wrap(entities.get(0), null));
            }

            @Override
            public void onException(ZDPortalException exception) {
                // The cast fixes the type parameter of wrap for a null article.
                articleData.postValue(wrap((KBArticleEntity) null, exception));
            }
        }, idOrPermalink, isPermalink, params);
        return articleData;
    }

    /**
     * A like or dislike; once the portal has it, the stored article shows it too.
     */
    public MutableLiveData<DeskModelWrapper<Object>> submitVote(final String articleId, final boolean isLike, final String localeId) {
        final MutableLiveData<DeskModelWrapper<Object>> result = new MutableLiveData<>();
        ZDPortalKBAPI.voteArticle(new ZDPortalCallback.KBActionCallback() {
            @Override
            public void onActionDone() {
                // The stored article changes only after the portal confirms the vote; the posted
                // data is the article id.
                kbDatabase.updateArticleVote(articleId, isLike, localeId);
                result.postValue(wrap((Object) articleId, null));
            }

            @Override
            public void onException(ZDPortalException exception) {
                result.postValue(wrap(null, exception));
            }
        }, articleId, isLike, localeId);
        return result;
    }
}
