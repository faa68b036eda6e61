// Stand-in: the live-chat server's knowledge-base paths (article categories with counts per language, articles
// paged and searched, one article, votes). Not the real server: routes on LiveChatStubServer whose articles and
// categories start from stubs/livechat/articles.json (texts per language) and live in memory.
package stubs.livechat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Objects;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class ArticlesRoutes implements LiveChatStubServer.Routes {
    /** Error codes of the knowledge-base answers. */
    public static final int LANGUAGE_NOT_ENABLED = 1201, INVALID_LANGUAGE_CODE = 1204, INVALID_RESOURCE = 1205;

    private JsonObject data;
    private LiveChatStubServer server;

    @Override
    public void register(LiveChatStubServer server) throws IOException {
        this.server = server;
        data = StubHttpServer.loadData("livechat/articles.json").getAsJsonObject();
        server.http.route("GET", "/([^/]+)/resources/categories", this::categories)
                .route("GET", "/([^/]+)/resources/articles", this::articles)
                .route("GET", "/([^/]+)/resources/articles/([^/]+)", this::article)
                .route("POST", "/([^/]+)/resources/articles/([^/]+)/([^/]+)", this::vote);
    }

    /** The article data, to read or change what the server holds. */
    public JsonObject data() {
        return data;
    }

    private static String text(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v == null || v.isJsonNull() ? null : v.getAsString();
    }

    /** Null when the app and key match, else the error. */
    private Response checkApp(Request request, String key, String value) {
        JsonObject app = server.app(request.groups.get(0));
        boolean known = app != null && request.groups.get(0).equals(text(data, "screenName"));
        String expected = key.equals("lsid") ? text(data, "lsid") : known ? text(app, "appId") : null;
        return known && Objects.equals(expected, value) ? null : LiveChatStubServer.error(404, LiveChatStubServer.UNKNOWN_APP, "Unknown app");
    }

    /** Null when the language is one the app's articles are written in, else the error. */
    private Response checkLanguage(String language) {
        if (language == null || !language.matches("[a-z]{2}")) {
            return LiveChatStubServer.error(400, INVALID_LANGUAGE_CODE, "Invalid language code");
        }
        for (JsonElement l : data.getAsJsonArray("languages")) {
            if (l.getAsString().equals(language)) return null;
        }
        return LiveChatStubServer.error(400, LANGUAGE_NOT_ENABLED, "Language not enabled");
    }

    /** The article's title and content in this language, or null. */
    private static JsonObject translation(JsonObject article, String language) {
        JsonElement t = article.getAsJsonObject("text").get(language);
        return t == null ? null : t.getAsJsonObject();
    }

    private boolean inCategory(String categoryId, String wanted, boolean withChildren) {
        if (Objects.equals(categoryId, wanted)) return true;
        if (!withChildren || categoryId == null) return false;
        JsonObject category = LiveChatStubServer.find(data.getAsJsonArray("categories"), "id", categoryId);
        return category != null && inCategory(text(category, "parentCategoryId"), wanted, true);
    }

    private synchronized Response categories(Request request) {
        Response error = checkApp(request, "lsid", request.param("appId"));
        if (error == null) error = checkLanguage(request.param("language"));
        if (error != null) return error;
        String language = request.param("language");
        JsonArray result = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            JsonElement name = c.getAsJsonObject("name").get(language);
            String departmentId = request.param("departmentId");
            if (name == null || (departmentId != null && !departmentId.equals(text(c, "departmentId")))
                    || !Objects.equals(text(c, "parentCategoryId"), request.param("parentCategoryId"))) continue;
            int articles = 0, children = 0;
            for (JsonElement a : data.getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject();
                if (c.get("id").getAsString().equals(text(article, "categoryId")) && article.get("enabled").getAsBoolean()
                        && translation(article, language) != null) articles++;
            }
            for (JsonElement other : data.getAsJsonArray("categories")) {
                if (c.get("id").getAsString().equals(text(other.getAsJsonObject(), "parentCategoryId"))) children++;
            }
            JsonObject r = new JsonObject();
            r.add("id", c.get("id"));
            r.add("name", name);
            r.add("departmentId", c.get("departmentId"));
            r.add("parentCategoryId", c.get("parentCategoryId"));
            r.addProperty("articlesCount", articles);
            r.addProperty("childrenCount", children);
            result.add(r);
        }
        return StubHttpServer.ok(result);
    }

    /** The article as the SDK gets it, in this language; a listing leaves the content out. */
    private JsonObject answer(JsonObject article, String language, boolean withContent) {
        JsonObject t = translation(article, language);
        JsonObject r = new JsonObject();
        for (String key : new String[]{"id", "departmentId", "enabled", "author", "createdTime"}) {
            if (article.has(key)) r.add(key, article.get(key));
        }
        r.addProperty("title", text(t, "title"));
        if (withContent) r.addProperty("content", text(t, "content"));
        r.addProperty("language", language);
        r.add("modifiedTime", article.has("modifiedTime") ? article.get("modifiedTime") : article.get("createdTime"));
        r.add("stats", stats(article));
        JsonObject category = new JsonObject();
        category.add("id", article.get("categoryId"));
        JsonObject c = LiveChatStubServer.find(data.getAsJsonArray("categories"), "id", text(article, "categoryId"));
        if (c != null) category.add("name", c.getAsJsonObject("name").get(language));
        r.add("category", category);
        return r;
    }

    private static JsonObject stats(JsonObject article) {
        if (!article.has("stats")) {
            JsonObject stats = new JsonObject();
            for (String key : new String[]{"viewed", "liked", "disliked"}) stats.addProperty(key, 0);
            article.add("stats", stats);
        }
        return article.getAsJsonObject("stats");
    }

    private synchronized Response articles(Request request) {
        Response error = checkApp(request, "appId", request.param("appId"));
        if (error == null) error = checkLanguage(request.param("language"));
        if (error != null) return error;
        String language = request.param("language"), search = request.param("search");
        String departmentId = request.param("departmentId"), categoryId = request.param("categoryId");
        boolean withChildren = "true".equals(request.param("includeChildCategoryResources"));
        int page = Integer.parseInt(Objects.requireNonNullElse(request.param("page"), "1"));
        int limit = Integer.parseInt(Objects.requireNonNullElse(request.param("limit"), "99"));
        JsonArray matching = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject article = e.getAsJsonObject();
            JsonObject t = translation(article, language);
            if (t == null || (departmentId != null && !departmentId.equals(text(article, "departmentId")))
                    || (categoryId != null && !inCategory(text(article, "categoryId"), categoryId, withChildren))) continue;
            if (search != null && !(text(t, "title") + " " + text(t, "content")).toLowerCase().contains(search.toLowerCase())) continue;
            matching.add(answer(article, language, false));
        }
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(matching.size(), page * limit); i++) result.add(matching.get(i));
        return StubHttpServer.ok(result);
    }

    /** The article by id and its text in this language, or an InvalidResource error. */
    private Object find(String id, String language) {
        JsonObject article = LiveChatStubServer.find(data.getAsJsonArray("articles"), "id", id);
        return article != null && translation(article, language) != null ? article
                : LiveChatStubServer.error(404, INVALID_RESOURCE, "No such article in this language");
    }

    private synchronized Response article(Request request) {
        Response error = checkApp(request, "appId", request.param("appId"));
        if (error == null) error = checkLanguage(request.param("language"));
        if (error != null) return error;
        Object article = find(request.groups.get(1), request.param("language"));
        return article instanceof Response ? (Response) article
                : StubHttpServer.ok(answer((JsonObject) article, request.param("language"), true));
    }

    /** A like, dislike or view: the article's count for it goes up by one. */
    private synchronized Response vote(Request request) {
        if (server.app(request.groups.get(0)) == null) return LiveChatStubServer.error(404, LiveChatStubServer.UNKNOWN_APP, "Unknown app");
        Response error = checkLanguage(request.param("language"));
        if (error != null) return error;
        Object article = find(request.groups.get(1), request.param("language"));
        if (article instanceof Response) return (Response) article;
        JsonObject stats = stats((JsonObject) article);
        String action = request.groups.get(2);
        if (!stats.has(action)) return LiveChatStubServer.error(400, LiveChatStubServer.INVALID_DATA, "Unknown action");
        stats.addProperty(action, stats.get(action).getAsInt() + 1);
        return StubHttpServer.ok(new JsonObject());
    }
}
