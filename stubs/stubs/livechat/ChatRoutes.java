// Stand-in: the live-chat server's chat-screen paths (a conversation's messages and files, the visitor's
// translation consent). Not the real server: routes added to LiveChatStubServer through its Routes extension point,
// keeping their state in the same in-memory data ("messages" of each conversation, "translationConsents").
package stubs.livechat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Map;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class ChatRoutes implements LiveChatStubServer.Routes {

    @Override
    public void register(LiveChatStubServer server) {
        server.http.route("POST", "/([^/]+)/conversations/([^/]+)/messages", r -> send(server, r))
                .route("GET", "/([^/]+)/conversations/([^/]+)/messages", r -> transcript(server, r))
                .route("POST", "/([^/]+)/visitors/([^/]+)/translationconsent", r -> consent(server, r));
    }

    /** The messages of the conversation with this chat id (null: no such conversation). */
    public static JsonArray messages(LiveChatStubServer server, String chatId) {
        JsonObject conversation = LiveChatStubServer.find(server.data.getAsJsonArray("conversations"), "chatId", chatId);
        if (conversation == null) return null;
        if (!conversation.has("messages")) conversation.add("messages", new JsonArray());
        return conversation.getAsJsonArray("messages");
    }

    /** A text message as a form, or a file as the body with the message's fields in the query. */
    private static Response send(LiveChatStubServer server, Request request) {
        synchronized (server) {
            if (server.app(request.groups.get(0)) == null) return LiveChatStubServer.error(404, LiveChatStubServer.UNKNOWN_APP, "Unknown app");
            JsonArray messages = messages(server, request.groups.get(1));
            if (messages == null) return LiveChatStubServer.error(404, LiveChatStubServer.NO_CONVERSATION, "No such conversation");
            String contentType = String.valueOf(request.header("Content-Type"));
            boolean isFile = !contentType.startsWith("application/x-www-form-urlencoded");
            Map<String, String> f = isFile ? request.query : request.form();
            if (f.get("visitorId") == null || (f.get("message") == null && !isFile)) {
                return LiveChatStubServer.error(400, LiveChatStubServer.INVALID_DATA, "Missing visitor or message");
            }
            JsonObject message = new JsonObject();
            message.addProperty("id", server.newId("msg"));
            message.addProperty("clientMessageId", f.get("clientMessageId"));
            message.addProperty("type", f.get("type"));
            message.addProperty("message", f.get("message"));
            message.addProperty("sender", "$" + f.get("visitorId"));
            if (isFile) {
                message.addProperty("fileName", f.get("fileName"));
                message.addProperty("size", request.body.length);
            }
            message.addProperty("time", System.currentTimeMillis());
            messages.add(message);
            return StubHttpServer.ok(message);
        }
    }

    private static Response transcript(LiveChatStubServer server, Request request) {
        synchronized (server) {
            if (server.app(request.groups.get(0)) == null) return LiveChatStubServer.error(404, LiveChatStubServer.UNKNOWN_APP, "Unknown app");
            JsonArray messages = messages(server, request.groups.get(1));
            if (messages == null) return LiveChatStubServer.error(404, LiveChatStubServer.NO_CONVERSATION, "No such conversation");
            return StubHttpServer.ok(messages);
        }
    }

    private static Response consent(LiveChatStubServer server, Request request) {
        synchronized (server) {
            if (server.app(request.groups.get(0)) == null) return LiveChatStubServer.error(404, LiveChatStubServer.UNKNOWN_APP, "Unknown app");
            Map<String, String> f = request.form();
            JsonObject consent = new JsonObject();
            consent.addProperty("visitorId", request.groups.get(1));
            consent.addProperty("lang", f.get("lang"));
            consent.addProperty("accepted", Boolean.parseBoolean(f.get("accepted")));
            if (!server.data.has("translationConsents")) server.data.add("translationConsents", new JsonArray());
            server.data.getAsJsonArray("translationConsents").add(consent);
            return StubHttpServer.ok(new JsonObject());
        }
    }
}
