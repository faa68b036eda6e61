// Stand-in: the help-desk portal server's knowledge-base paths (not the real server), added to PortalStubServer.
// Data from stubs/portal/kb.json: locales, a category tree (roots carry a departmentId; names per locale) and
// articles with a text per locale, like counts and attachments. Votes (one per user and article; guests share one)
// and feedback are kept in memory. Every answer is computed from that state and the request's locale and filters.
package stubs.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class KBRoutes implements PortalStubServer.Routes {
    public JsonObject data;
    public final Map<String, String> votes = new HashMap<>();
    public final JsonArray feedback = new JsonArray();
    private PortalStubServer server;

    @Override
    public void register(PortalStubServer s) throws IOException {
        server = s;
        data = PortalStubServer.load("kb");
        String a = PortalStubServer.API;
        s.http.route("GET", a + "kbLocales", r -> answer(r, () -> list(data.getAsJsonArray("locales"))))
                .route("GET", a + "kbCategories", r -> answer(r, () -> categories(r)))
                .route("GET", a + "kbArticles", r -> answer(r, () -> articles(r)))
                .route("GET", a + "kbSearch", r -> answer(r, () -> search(r)))
                .route("GET", a + "kbArticleDetails", r -> answer(r, () -> details(r)))
                .route("GET", a + "kbArticles/([^/]+)/related", r -> answer(r, () -> related(r)))
                .route("GET", a + "kbArticles/([^/]+)/attachments", r -> answer(r, () -> attachments(r)))
                .route("GET", a + "kbArticles/([^/]+)/attachments/([^/]+)/content", this::download)
                .route("POST", a + "kbArticles/([^/]+)/(like|dislike)", r -> answer(r, () -> vote(r)))
                .route("POST", a + "kbArticles/([^/]+)/feedback", r -> answer(r, () -> feedback(r)));
    }

    interface Answer { Response get() throws Exception; }

    private synchronized Response answer(Request r, Answer answer) throws Exception {
        Response refused = server.refuse(r, false);
        return refused != null ? refused : answer.get();
    }

    private static Response list(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("data", items);
        return StubHttpServer.ok(o);
    }

    private static Response notFound(String what) { return new Response(404, StubHttpServer.error(what + " not found")); }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String locale(Request r) { return r.param("locale") == null ? "en-us" : r.param("locale"); }

    private JsonObject find(String array, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(array))
            if (value != null && value.equals(str(e.getAsJsonObject(), key))) return e.getAsJsonObject();
        return null;
    }

    private JsonObject root(JsonObject category) {
        while (str(category, "parentCategoryId") != null) category = find("categories", "id", str(category, "parentCategoryId"));
        return category;
    }

    private boolean inLocale(JsonObject item, String field, String locale) { return item.getAsJsonObject(field).has(locale); }

    private List<JsonObject> articlesIn(String locale, String categoryId, boolean wholeTree) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("articles")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject c = find("categories", "id", str(a, "categoryId"));
            if (inLocale(a, "translations", locale) && (categoryId == null || categoryId.equals(c.get("id").getAsString())
                    || wholeTree && categoryId.equals(root(c).get("id").getAsString()))) out.add(a);
        }
        return out;
    }

    private JsonObject category(JsonObject c, String locale) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("name", c.getAsJsonObject("name").get(locale));
        o.add("permalink", c.get("permalink"));
        o.add("parentCategoryId", c.get("parentCategoryId"));
        o.add("rootCategoryId", root(c).get("id"));
        o.addProperty("locale", locale);
        o.addProperty("articlesCount", articlesIn(locale, c.get("id").getAsString(), false).size());
        int sections = 0;
        for (JsonElement e : data.getAsJsonArray("categories"))
            if (c.get("id").getAsString().equals(str(e.getAsJsonObject(), "parentCategoryId")) && inLocale(e.getAsJsonObject(), "name", locale)) sections++;
        o.addProperty("sectionsCount", sections);
        return o;
    }

    private JsonObject article(JsonObject a, String locale, Request r) {
        JsonObject o = a.getAsJsonObject("translations").getAsJsonObject(locale).deepCopy();
        for (String key : new String[]{"id", "categoryId", "permalink", "likeCount", "createdTime", "modifiedTime"}) o.add(key, a.get(key));
        o.addProperty("locale", locale);
        o.addProperty("myVote", votes.get(a.get("id").getAsString() + "/" + server.user(r)));
        return o;
    }

    /** Categories of the locale: with parentId its sections, else the whole tree (of the department, if given). */
    private Response categories(Request r) {
        String locale = locale(r), parentId = r.param("parentId"), department = r.param("departmentId");
        if (parentId != null && find("categories", "id", parentId) == null) return notFound("Category " + parentId);
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            boolean wanted = parentId != null ? parentId.equals(str(c, "parentCategoryId"))
                    : department == null || department.equals(str(root(c), "departmentId"));
            if (wanted && inLocale(c, "name", locale)) out.add(category(c, locale));
        }
        return list(out);
    }

    private JsonArray page(List<JsonObject> items, Request r) {
        int from = r.param("from") == null ? 1 : Integer.parseInt(r.param("from"));
        int limit = r.param("limit") == null ? 50 : Integer.parseInt(r.param("limit"));
        JsonArray out = new JsonArray();
        for (int i = from - 1; i >= 0 && i < items.size() && i < from - 1 + limit; i++) out.add(article(items.get(i), locale(r), r));
        return out;
    }

    private Response articles(Request r) {
        String categoryId = r.param("categoryId");
        if (find("categories", "id", categoryId) == null) return notFound("Category " + categoryId);
        return list(page(articlesIn(locale(r), categoryId, false), r));
    }

    /** Title or text holding searchStr, within categoryId (a section or a root's tree) and departmentId. */
    private Response search(Request r) {
        String locale = locale(r), text = String.valueOf(r.param("searchStr")).toLowerCase(Locale.ROOT), department = r.param("departmentId");
        String categoryId = r.param("categoryId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject a : articlesIn(locale, categoryId, true)) {
            JsonObject t = a.getAsJsonObject("translations").getAsJsonObject(locale);
            JsonObject root = root(find("categories", "id", str(a, "categoryId")));
            if ((department == null || department.equals(str(root, "departmentId")))
                    && (t.get("title").getAsString() + " " + t.get("answer").getAsString()).toLowerCase(Locale.ROOT).contains(text)) found.add(a);
        }
        JsonObject o = new JsonObject();
        o.add("data", page(found, r));
        if ("true".equals(r.param("searchSections"))) {
            JsonArray sections = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("categories")) {
                JsonObject c = e.getAsJsonObject(), root = root(c);
                if (str(c, "parentCategoryId") != null && inLocale(c, "name", locale)
                        && (categoryId == null || categoryId.equals(str(c, "id")) || categoryId.equals(str(root, "id")))
                        && (department == null || department.equals(str(root, "departmentId")))
                        && c.getAsJsonObject("name").get(locale).getAsString().toLowerCase(Locale.ROOT).contains(text)) sections.add(category(c, locale));
            }
            o.add("sections", sections);
        }
        return StubHttpServer.ok(o);
    }

    private JsonObject articleOf(Request r) {
        return r.param("permalink") != null ? find("articles", "permalink", r.param("permalink"))
                : find("articles", "id", r.groups.isEmpty() ? r.param("articleId") : r.groups.get(0));
    }

    private Response details(Request r) {
        JsonObject a = articleOf(r);
        if (a == null || !inLocale(a, "translations", locale(r))) return notFound("Article");
        return StubHttpServer.ok(article(a, locale(r), r));
    }

    /** Up to 5 other articles of the locale in categoryId (a root's tree or a section). */
    private Response related(Request r) {
        JsonObject a = articleOf(r);
        if (a == null) return notFound("Article");
        JsonArray out = new JsonArray();
        for (JsonObject other : articlesIn(locale(r), r.param("categoryId"), true))
            if (other != a && out.size() < 5) out.add(article(other, locale(r), r));
        return list(out);
    }

    private Response attachments(Request r) {
        JsonObject a = articleOf(r);
        if (a == null) return notFound("Article");
        JsonArray out = new JsonArray();
        if (a.has("attachments")) for (JsonElement e : a.getAsJsonArray("attachments")) {
            JsonObject f = e.getAsJsonObject(), o = new JsonObject();
            o.add("id", f.get("id"));
            o.add("name", f.get("name"));
            o.addProperty("size", String.valueOf(f.get("content").getAsString().getBytes(StandardCharsets.UTF_8).length));
            o.addProperty("href", server.domain() + "portal/api/kbArticles/" + a.get("id").getAsString() + "/attachments/" + f.get("id").getAsString() + "/content");
            out.add(o);
        }
        return list(out);
    }

    /** The file behind an attachment's href, open to whoever has the link. */
    private synchronized Response download(Request r) {
        JsonObject a = articleOf(r);
        if (a != null && a.has("attachments")) for (JsonElement e : a.getAsJsonArray("attachments"))
            if (e.getAsJsonObject().get("id").getAsString().equals(r.groups.get(1)))
                return StubHttpServer.ok(e.getAsJsonObject().get("content").getAsString().getBytes(StandardCharsets.UTF_8));
        return notFound("Attachment");
    }

    /** One vote per user (guests share one); a like counts. */
    private Response vote(Request r) {
        JsonObject a = articleOf(r);
        if (a == null) return notFound("Article");
        String key = a.get("id").getAsString() + "/" + server.user(r);
        if (votes.containsKey(key)) return new Response(409, StubHttpServer.error("Already voted"));
        votes.put(key, r.groups.get(1));
        if ("like".equals(r.groups.get(1))) a.addProperty("likeCount", a.get("likeCount").getAsLong() + 1);
        return StubHttpServer.ok(article(a, locale(r), r));
    }

    private Response feedback(Request r) {
        JsonObject a = articleOf(r);
        String text = r.param("feedback");
        if (a == null) return notFound("Article");
        if (text == null || text.trim().isEmpty()) return new Response(422, StubHttpServer.error("Feedback is empty"));
        JsonObject f = new JsonObject();
        f.addProperty("id", server.nextId());
        f.add("articleId", a.get("id"));
        f.addProperty("feedback", text);
        f.addProperty("user", server.user(r));
        feedback.add(f);
        return StubHttpServer.ok(f);
    }
}
