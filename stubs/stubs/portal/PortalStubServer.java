// Stand-in: the help-desk portal server (not the real one). A StubHttpServer serving the paths HelpCenterApi and
// SessionApi declare under /portal/api/, answering from state kept in memory, loaded from stubs/portal/portal.json
// (apps with their desk key, sign-in tokens, portal users, help-centre preferences).
// Adding paths from another file: implement PortalStubServer.Routes; its register(s) adds routes with
// s.http.route(method, PortalStubServer.API + "...", handler), may load its own data with PortalStubServer.load("<part>")
// (stubs/portal/<part>.json) and keep state in its own fields; start with PortalStubServer.start(new XRoutes(), ...).
// For handlers: app(r) = the app whose desk key the request sends (portalId), user(r) = e-mail of the request's
// token, refuse(r, needUser) = the 403/401 answer when either is missing or unknown (null when fine), nextId().
package stubs.portal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class PortalStubServer {
    public static final String API = "/portal/api/";

    public interface Routes { void register(PortalStubServer s) throws IOException; }

    public final StubHttpServer http = new StubHttpServer();
    public final JsonObject data;
    private final Map<String, String> installations = new HashMap<>();
    private long lastId = 1000;

    private PortalStubServer(JsonObject data) { this.data = data; }

    public static PortalStubServer start(Routes... extra) throws IOException {
        PortalStubServer s = new PortalStubServer(load("portal"));
        s.http.route("GET", API + "deskKey", s::deskKey)
                .route("GET", API + "helpCenters/([^/]+)/preferences", s::hcPreferences)
                .route("GET", API + "myProfile", s::myProfile)
                .route("POST", API + "installations", s::installation);
        for (Routes r : extra) r.register(s);
        s.http.start();
        return s;
    }

    /** The portal domain to put in the "domain" setting. */
    public String domain() { return http.baseUrl() + "/"; }

    public void stop() { http.stop(); }

    public synchronized String nextId() { return String.valueOf(++lastId); }

    /** stubs/portal/<part>.json */
    public static JsonObject load(String part) throws IOException {
        return StubHttpServer.loadData("portal/" + part + ".json").getAsJsonObject();
    }

    public JsonObject app(Request r) {
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("deskKey").getAsString().equals(r.param("portalId"))
                    && a.get("orgId").getAsString().equals(r.header("orgId"))) return a;
        }
        return null;
    }

    public String user(Request r) {
        String auth = r.header("Authorization");
        if (auth == null) return null;
        JsonElement email = data.getAsJsonObject("tokens").get(auth.substring(auth.lastIndexOf(' ') + 1));
        return email == null ? null : email.getAsString();
    }

    public Response refuse(Request r, boolean needUser) {
        if (app(r) == null) return new Response(403, StubHttpServer.error("Unknown desk key"));
        if ((needUser || r.header("Authorization") != null) && user(r) == null)
            return new Response(401, StubHttpServer.error("Invalid token"));
        return null;
    }

    private Response deskKey(Request r) {
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("appId").getAsString().equals(r.param("appId")) && a.get("orgId").getAsString().equals(r.param("orgId"))) {
                JsonObject o = new JsonObject();
                o.add("deskKey", a.get("deskKey"));
                return StubHttpServer.ok(o);
            }
        }
        return new Response(400, StubHttpServer.error("Unknown app"));
    }

    private Response hcPreferences(Request r) {
        Response refused = refuse(r, false);
        if (refused != null) return refused;
        String hcId = r.groups.get(0);
        JsonElement prefs = data.getAsJsonObject("hcPreferences").get(hcId);
        if (prefs == null || !hcId.equals(app(r).get("hcId").getAsString()))
            return new Response(404, StubHttpServer.error("No help centre " + hcId));
        return StubHttpServer.ok(prefs);
    }

    private Response myProfile(Request r) {
        Response refused = refuse(r, true);
        if (refused != null) return refused;
        JsonObject o = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (u.get("deskKey").getAsString().equals(r.param("portalId")) && u.get("email").getAsString().equals(user(r))) {
                o.add("userDetails", u);
                return StubHttpServer.ok(o);
            }
        }
        o.addProperty("message", "No portal user for " + user(r));
        return StubHttpServer.ok(o);
    }

    private Response installation(Request r) {
        Response refused = refuse(r, true);
        if (refused != null) return refused;
        JsonObject o = new JsonObject();
        o.addProperty("installationId", installations.computeIfAbsent(r.param("portalId") + "/" + user(r), k -> "inst-" + nextId()));
        return StubHttpServer.ok(o);
    }
}
