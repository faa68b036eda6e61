// Stand-in: the community paths of the help-desk portal server (not the real one), added to PortalStubServer.
// Forums with lock and permission flags, topics (paged, filtered by type, searched), drafts of the signed-in user,
// comments and replies (paged), attachment uploads; starting data from stubs/portal/community.json, state kept in memory.
package stubs.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class CommunityRoutes implements PortalStubServer.Routes {
    private static final String T = PortalStubServer.API + "communityTopics";
    private PortalStubServer s;
    private JsonObject people;
    public final JsonArray forums = new JsonArray();
    public final Map<String, JsonObject> topics = new LinkedHashMap<>();
    public final Map<String, JsonArray> comments = new LinkedHashMap<>();
    private final Map<String, JsonObject> uploads = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    @Override
    public void register(PortalStubServer s) throws IOException {
        this.s = s;
        JsonObject data = PortalStubServer.load("community");
        people = data.getAsJsonObject("people");
        forums.addAll(data.getAsJsonArray("forums"));
        for (JsonElement e : data.getAsJsonArray("topics")) topics.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("comments").entrySet()) comments.put(e.getKey(), e.getValue().getAsJsonArray());
        s.http.route("GET", PortalStubServer.API + "communityCategory", this::forums)
                .route("GET", T, this::list)
                .route("GET", T + "/search", this::list)
                .route("GET", PortalStubServer.API + "user/communityDrafts", this::drafts)
                .route("POST", T, this::create)
                .route("GET", T + "/(\\d+)", this::topic)
                .route("PATCH", T + "/(\\d+)", this::update)
                .route("POST", T + "/(\\d+)/move", this::move)
                .route("DELETE", T + "/(\\d+)", this::delete)
                .route("GET", T + "/(\\d+)/comments", this::comments)
                .route("POST", T + "/(\\d+)/comments(?:/(\\d+)/replies)?", this::addComment)
                .route("PATCH", T + "/(\\d+)/comments/(\\d+)(?:/replies/(\\d+))?", this::editComment)
                .route("DELETE", T + "/(\\d+)/comments/(\\d+)(?:/replies/(\\d+))?", this::editComment)
                .route("POST", PortalStubServer.API + "uploads", this::upload)
                .route("GET", PortalStubServer.API + "uploads/(\\d+)", r -> files.containsKey(r.groups.get(0))
                        ? new Response(200, files.get(r.groups.get(0))) : fail(404, "No upload"));
    }

    private static Response fail(int status, String message) { return new Response(status, StubHttpServer.error(message)); }

    private static JsonObject list(List<JsonObject> items, int count) {
        JsonObject o = new JsonObject();
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        o.add("data", a);
        o.addProperty("count", count);
        return o;
    }

    /** The portal user id of the request's token, or null. */
    private String me(Request r) {
        String email = s.user(r);
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("email").getAsString().equals(email) && u.get("deskKey").getAsString().equals(r.param("portalId"))) {
                people.addProperty(u.get("id").getAsString(), u.get("name").getAsString());
                return u.get("id").getAsString();
            }
        }
        return null;
    }

    private JsonObject forum(String id) {
        for (JsonElement e : forums) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static boolean allows(JsonObject forum, String permission) {
        JsonElement p = forum.get("permissions");
        return !forum.get("isLocked").getAsBoolean() && (p == null || p.isJsonNull() || p.getAsJsonArray().contains(new com.google.gson.JsonPrimitive(permission)));
    }

    private JsonObject out(JsonObject stored) {
        JsonObject o = stored.deepCopy();
        String id = stored.get("creator").getAsString();
        JsonObject creator = new JsonObject();
        creator.addProperty("id", id);
        creator.add("name", people.get(id));
        o.add("creator", creator);
        if (!o.has("status")) o.addProperty("status", "PUBLISHED");
        if (!o.has("label") && o.has("subject")) o.addProperty("label", "NOSTATUS");
        if (!o.has("tags") && o.has("subject")) o.add("tags", new JsonArray());
        if (!o.has("attachments")) o.add("attachments", new JsonArray());
        o.remove("replies");
        return o;
    }

    private Response forums(Request r) {
        Response refused = s.refuse(r, false);
        return refused != null ? refused : StubHttpServer.ok(list(toList(forums), forums.size()));
    }

    private static List<JsonObject> toList(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    /** Published topics of a forum and its sub-forums, newest first, of one type if asked, or matching searchStr. */
    private Response list(Request r) {
        Response refused = s.refuse(r, false);
        if (refused != null) return refused;
        String cat = r.param("categoryId"), type = r.param("type"), search = r.param("searchStr");
        if (cat != null && forum(cat) == null) return fail(404, "No forum " + cat);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : topics.values()) {
            JsonObject f = forum(t.get("categoryId").getAsString());
            boolean inForum = cat == null || cat.equals(f.get("id").getAsString())
                    || (f.get("parentCategoryId").isJsonNull() ? false : cat.equals(f.get("parentCategoryId").getAsString()));
            if (inForum && !t.has("status") && (type == null || type.equals(t.get("type").getAsString()))
                    && (search == null || t.get("subject").getAsString().toLowerCase().contains(search.toLowerCase()))) found.add(out(t));
        }
        found.sort((a, b) -> b.get("createdTime").getAsString().compareTo(a.get("createdTime").getAsString()));
        return StubHttpServer.ok(page(found, r));
    }

    private static JsonObject page(List<JsonObject> all, Request r) {
        int from = Math.max(1, Integer.parseInt(r.query.getOrDefault("from", "1")));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "20"));
        return list(all.subList(Math.min(from - 1, all.size()), Math.min(from - 1 + limit, all.size())), all.size());
    }

    private Response drafts(Request r) {
        Response refused = s.refuse(r, true);
        if (refused != null) return refused;
        String me = me(r);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject t : topics.values()) {
            if (t.has("status") && t.get("creator").getAsString().equals(me)) found.add(0, out(t));
        }
        return StubHttpServer.ok(page(found, r));
    }

    /** The topic if the caller may see it (a draft only by its author), else an answer refusing it. */
    private Object find(Request r, boolean mine) {
        Response refused = s.refuse(r, mine);
        if (refused != null) return refused;
        JsonObject t = topics.get(r.groups.get(0));
        if (t == null || (t.has("status") && !t.get("creator").getAsString().equals(me(r)))) return fail(404, "No topic " + r.groups.get(0));
        if (mine && !t.get("creator").getAsString().equals(me(r))) return fail(403, "Not the author");
        return t;
    }

    private Response topic(Request r) {
        Object t = find(r, false);
        return t instanceof Response ? (Response) t : StubHttpServer.ok(out((JsonObject) t));
    }

    private Response create(Request r) {
        Response refused = s.refuse(r, true);
        if (refused != null) return refused;
        if (me(r) == null) return fail(403, "No portal user");
        JsonObject body = r.json(), t = new JsonObject();
        t.addProperty("id", s.nextId());
        t.addProperty("creator", me(r));
        t.addProperty("createdTime", java.time.Instant.now().toString());
        return save(t, body, true);
    }

    private Response update(Request r) {
        Object t = find(r, true);
        return t instanceof Response ? (Response) t : save((JsonObject) t, r.json(), false);
    }

    /** Checks and applies the body's fields: subject, content, type, status, categoryId (new topics), tags, attachmentIds. */
    private Response save(JsonObject t, JsonObject body, boolean isNew) {
        String subject = body.has("subject") ? body.get("subject").getAsString().trim() : "";
        if (subject.isEmpty() || subject.length() > 200) return fail(422, "Invalid subject");
        if (isNew) {
            JsonObject f = body.has("categoryId") ? forum(body.get("categoryId").getAsString()) : null;
            if (f == null) return fail(422, "No forum");
            if (!allows(f, "POST")) return fail(403, "Posting is not allowed in " + f.get("name").getAsString());
            t.add("categoryId", f.get("id"));
        }
        t.addProperty("subject", subject);
        t.add("content", body.get("content"));
        t.add("type", body.get("type"));
        if ("DRAFT".equals(body.get("status").getAsString())) t.addProperty("status", "DRAFT"); else t.remove("status");
        JsonArray tags = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("tags")) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", e.getAsString().trim());
            tags.add(tag);
        }
        t.add("tags", tags);
        JsonArray attachments = new JsonArray();
        for (JsonElement e : body.getAsJsonArray("attachmentIds")) {
            if (!uploads.containsKey(e.getAsString())) return fail(422, "No upload " + e.getAsString());
            attachments.add(uploads.get(e.getAsString()));
        }
        if (attachments.size() > 0 || isNew) t.add("attachments", attachments);
        topics.put(t.get("id").getAsString(), t);
        return StubHttpServer.ok(out(t));
    }

    private Response move(Request r) {
        Object t = find(r, true);
        if (t instanceof Response) return (Response) t;
        JsonObject f = forum(r.json().get("categoryId").getAsString());
        if (f == null || !allows(f, "POST")) return fail(403, "Cannot move there");
        ((JsonObject) t).add("categoryId", f.get("id"));
        return StubHttpServer.ok(out((JsonObject) t));
    }

    private Response delete(Request r) {
        Object t = find(r, true);
        if (t instanceof Response) return (Response) t;
        topics.remove(r.groups.get(0));
        comments.remove(r.groups.get(0));
        return new Response(200, new JsonObject());
    }

    /** Comments in order, each followed by its replies (isReply, commentId = the comment), paged by from and limit. */
    private Response comments(Request r) {
        Object t = find(r, false);
        if (t instanceof Response) return (Response) t;
        List<JsonObject> flat = new ArrayList<>();
        for (JsonElement e : comments.getOrDefault(r.groups.get(0), new JsonArray())) {
            flat.add(out(e.getAsJsonObject()));
            if (e.getAsJsonObject().has("replies")) {
                for (JsonElement re : e.getAsJsonObject().getAsJsonArray("replies")) {
                    JsonObject reply = out(re.getAsJsonObject());
                    reply.addProperty("isReply", true);
                    reply.add("commentId", e.getAsJsonObject().get("id"));
                    flat.add(reply);
                }
            }
        }
        return StubHttpServer.ok(page(flat, r));
    }

    private JsonObject comment(JsonArray in, String id) {
        for (JsonElement e : in) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    private Response addComment(Request r) {
        Object t = find(r, false);
        if (t instanceof Response) return (Response) t;
        if (me(r) == null) return fail(401, "Sign in to comment");
        if (!allows(forum(((JsonObject) t).get("categoryId").getAsString()), "RESPOND")) return fail(403, "Responding is not allowed");
        JsonArray in = comments.computeIfAbsent(r.groups.get(0), k -> new JsonArray());
        if (r.groups.get(1) != null) {
            JsonObject parent = comment(in, r.groups.get(1));
            if (parent == null) return fail(404, "No comment " + r.groups.get(1));
            if (!parent.has("replies")) parent.add("replies", new JsonArray());
            in = parent.getAsJsonArray("replies");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", s.nextId());
        c.add("content", r.json().get("content"));
        c.addProperty("createdTime", java.time.Instant.now().toString());
        c.addProperty("creator", me(r));
        in.add(c);
        return StubHttpServer.ok(out(c));
    }

    /** PATCH edits, DELETE removes a comment or reply of the caller. */
    private Response editComment(Request r) {
        Object t = find(r, false);
        if (t instanceof Response) return (Response) t;
        JsonArray in = comments.getOrDefault(r.groups.get(0), new JsonArray());
        JsonObject c = comment(in, r.groups.get(1));
        if (c != null && r.groups.get(2) != null) {
            in = c.has("replies") ? c.getAsJsonArray("replies") : new JsonArray();
            c = comment(in, r.groups.get(2));
        }
        if (c == null) return fail(404, "No comment");
        if (!c.get("creator").getAsString().equals(me(r))) return fail(403, "Not the author");
        if ("DELETE".equals(r.method)) {
            in.remove(c);
            return new Response(200, new JsonObject());
        }
        c.add("content", r.json().get("content"));
        return StubHttpServer.ok(out(c));
    }

    /** A multipart upload of one "file" part: kept by id for attachmentIds. */
    private Response upload(Request r) {
        Response refused = s.refuse(r, true);
        if (refused != null) return refused;
        String text = new String(r.body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("filename=\"");
        if (name < 0) return fail(422, "No file");
        int start = text.indexOf("\r\n\r\n", name) + 4;
        int end = text.indexOf("\r\n--", start);
        JsonObject a = new JsonObject();
        a.addProperty("id", s.nextId());
        a.addProperty("name", text.substring(name + 10, text.indexOf('"', name + 10)));
        a.addProperty("size", String.valueOf(end - start));
        a.addProperty("href", s.domain() + "portal/api/uploads/" + a.get("id").getAsString());
        files.put(a.get("id").getAsString(), java.util.Arrays.copyOfRange(r.body, start, end));
        uploads.put(a.get("id").getAsString(), a);
        return StubHttpServer.ok(a);
    }
}
