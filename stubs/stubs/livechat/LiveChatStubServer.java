// Stand-in: the live-chat server (opening, joining and recording conversations, left messages, debug logs).
// Not the real server: a StubHttpServer on 127.0.0.1 whose state starts from stubs/livechat/livechat.json (apps with
// their screen name, departments, operators) and lives in memory. Other live-chat parts add their routes as Routes.
package stubs.livechat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.Map;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class LiveChatStubServer {
    /** Error codes of the answers' {error:{code,message}} bodies. */
    public static final int UNKNOWN_APP = 1001, INVALID_DATA = 1002, EMBED_ONLINE = 1051, NO_CONVERSATION = 1404;

    /** More routes on the same server (e.g. another part's paths, with its own data file). */
    public interface Routes {
        void register(LiveChatStubServer server) throws IOException;
    }

    public final StubHttpServer http = new StubHttpServer();
    public final JsonObject data;
    private int lastId;

    public LiveChatStubServer(JsonObject data) {
        this.data = data;
    }

    /** Loads stubs/livechat/livechat.json, registers the conversation routes and the extra ones, and starts. */
    public static LiveChatStubServer start(Routes... extra) throws IOException {
        LiveChatStubServer server = new LiveChatStubServer(StubHttpServer.loadData("livechat/livechat.json").getAsJsonObject());
        server.http.route("POST", "/([^/]+)/conversations", server::open)
                .route("POST", "/([^/]+)/conversations/([^/]+)/join", server::join)
                .route("POST", "/([^/]+)/leavemessage", server::leaveMessage)
                .route("POST", "/([^/]+)/debuglog", server::debugLog);
        for (Routes routes : extra) {
            routes.register(server);
        }
        server.http.start();
        return server;
    }

    /** The address to give the SDK's server-url setting (ends with "/"). */
    public String baseUrl() {
        return http.baseUrl() + "/";
    }

    public void stop() {
        http.stop();
    }

    public static Response error(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new Response(status, body);
    }

    /** The app with this screen name, or null. */
    public JsonObject app(String screenName) {
        return find(data.getAsJsonArray("apps"), "screenName", screenName);
    }

    public synchronized String newId(String prefix) {
        return prefix + "-" + (++lastId);
    }

    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && !v.isJsonNull() && v.getAsString().equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private JsonObject department(JsonObject app, String departmentId) {
        JsonArray departments = app.getAsJsonArray("departments");
        return blank(departmentId) ? departments.get(0).getAsJsonObject() : find(departments, "id", departmentId);
    }

    /** An online operator: the one with this email if given and online, else any of the department's. */
    private JsonObject onlineOperator(JsonObject app, String departmentId, String email) {
        for (JsonElement e : app.getAsJsonArray("operators")) {
            JsonObject op = e.getAsJsonObject();
            boolean wanted = blank(email) ? op.get("departmentId").getAsString().equals(departmentId) : op.get("email").getAsString().equals(email);
            if (wanted && op.get("online").getAsBoolean()) return op;
        }
        return null;
    }

    private static JsonObject answer(JsonObject conversation) {
        JsonObject r = new JsonObject();
        for (String key : new String[]{"chatId", "id", "wmsChatId", "referenceId", "startTime", "acknowledgementKey"}) {
            r.add(key, conversation.get(key));
        }
        JsonObject department = new JsonObject();
        department.add("id", conversation.get("departmentId"));
        r.add("department", department);
        return r;
    }

    private JsonObject newConversation(Map<String, String> f, JsonObject department, String status) {
        JsonObject c = new JsonObject();
        c.addProperty("id", f.get("questionId"));
        c.addProperty("chatId", newId("chat"));
        c.addProperty("wmsChatId", newId("wms"));
        c.addProperty("referenceId", newId("visit"));
        c.addProperty("startTime", String.valueOf(System.currentTimeMillis()));
        c.addProperty("acknowledgementKey", f.get("acknowledgementKey"));
        c.addProperty("departmentId", department.get("id").getAsString());
        c.addProperty("visitorWMSId", f.get("visitorWMSId"));
        c.addProperty("question", f.get("question"));
        c.addProperty("status", status);
        c.add("joinedBy", new JsonArray());
        data.getAsJsonArray("conversations").add(c);
        return c;
    }

    private synchronized Response open(Request request) {
        JsonObject app = app(request.groups.get(0));
        Map<String, String> f = request.form();
        if (app == null || !app.get("appId").getAsString().equals(f.get("appId"))) return error(404, UNKNOWN_APP, "Unknown app");
        JsonObject department = department(app, f.get("departmentId"));
        if (department == null || blank(f.get("visitorWMSId")) || blank(f.get("question")) || blank(f.get("questionId"))) {
            return error(400, INVALID_DATA, "Missing or unknown visitor, question or department");
        }
        String departmentId = department.get("id").getAsString();
        JsonObject operator = onlineOperator(app, departmentId, f.get("attenderEmail"));
        JsonObject conversation = newConversation(f, department, operator == null ? "waiting" : "open");
        JsonObject r = answer(conversation);
        if (operator != null) {
            conversation.addProperty("attenderId", operator.get("id").getAsString());
        } else {
            int position = 0;
            for (JsonElement e : data.getAsJsonArray("conversations")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("status").getAsString().equals("waiting") && c.get("departmentId").getAsString().equals(departmentId)) position++;
            }
            r.addProperty("queueType", "chat");
            r.addProperty("module", "chat_queue");
            r.addProperty("currentPosition", position);
            r.add("averageResponseTime", app.get("averageResponseTime"));
        }
        return StubHttpServer.ok(r);
    }

    /** The conversation known by this id, acknowledgement key or chat id. */
    private JsonObject conversation(String id) {
        JsonArray conversations = data.getAsJsonArray("conversations");
        for (String key : new String[]{"id", "acknowledgementKey", "chatId"}) {
            JsonObject c = find(conversations, key, id);
            if (c != null) return c;
        }
        return null;
    }

    private synchronized Response join(Request request) {
        Map<String, String> f = request.form();
        if (app(request.groups.get(0)) == null) return error(404, UNKNOWN_APP, "Unknown app");
        JsonObject conversation = conversation(request.groups.get(1));
        if (conversation == null) return error(404, NO_CONVERSATION, "No such conversation");
        if (blank(f.get("sessionId")) || blank(f.get("visitorWMSId"))) return error(400, INVALID_DATA, "Missing session");
        conversation.getAsJsonArray("joinedBy").add(f.get("visitorWMSId"));
        return StubHttpServer.ok(new JsonObject());
    }

    /** A message left while no operator answers; refused while one of the department's operators is online. */
    private synchronized Response leaveMessage(Request request) {
        JsonObject app = app(request.groups.get(0));
        Map<String, String> f = request.form();
        if (app == null) return error(404, UNKNOWN_APP, "Unknown app");
        JsonObject department = department(app, f.get("departmentId"));
        if (department == null || blank(f.get("questionId")) || blank(f.get("visitorWMSId"))) {
            return error(400, INVALID_DATA, "Missing or unknown question or department");
        }
        if (onlineOperator(app, department.get("id").getAsString(), null) != null) {
            return error(400, EMBED_ONLINE, "An operator is online: open a conversation");
        }
        data.getAsJsonArray("leftMessages").add(StubHttpServer.GSON.toJsonTree(f));
        JsonObject conversation = blank(f.get("acknowledgementKey")) ? null : conversation(f.get("acknowledgementKey"));
        if (conversation == null) {
            conversation = newConversation(f, department, "missed");
        }
        conversation.addProperty("status", "missed");
        return StubHttpServer.ok(answer(conversation));
    }

    private synchronized Response debugLog(Request request) {
        if (app(request.groups.get(0)) == null) return error(404, UNKNOWN_APP, "Unknown app");
        JsonObject log = StubHttpServer.GSON.toJsonTree(request.form()).getAsJsonObject();
        log.addProperty("screenName", request.groups.get(0));
        data.getAsJsonArray("debugLogs").add(log);
        return StubHttpServer.ok(new JsonObject());
    }
}
