// Stand-in: the help-desk portal server's ticket-form paths (not the real server), added to PortalStubServer:
// departments, a department's ticket templates / fields with sections / products / layout rules / validation
// rules (?departmentId=), template details, attachment upload (multipart), ticket creation for signed-in users
// (tickets) and guests (guestTickets). Starting data: stubs/portal/tickets.json; uploads and created tickets are
// kept in memory (created tickets hold the fields sent, plus id, number, status, time and the user's e-mail).
package stubs.portal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubs.server.StubHttpServer;
import stubs.server.StubHttpServer.Request;
import stubs.server.StubHttpServer.Response;

public class TicketsRoutes implements PortalStubServer.Routes {
    private PortalStubServer s;
    private JsonObject data;
    public final Map<String, JsonObject> uploads = new LinkedHashMap<>();
    public final List<JsonObject> tickets = new ArrayList<>();

    @Override
    public void register(PortalStubServer s) throws IOException {
        this.s = s;
        data = PortalStubServer.load("tickets");
        String api = PortalStubServer.API;
        s.http.route("GET", api + "departments", r -> list(r, data.getAsJsonArray("departments")))
                .route("GET", api + "ticketTemplates", this::templates)
                .route("GET", api + "ticketTemplates/([^/]+)", this::template)
                .route("GET", api + "(ticketForm|layoutRules|validationRules)", this::byDepartment)
                .route("GET", api + "products", this::products)
                .route("POST", api + "uploads", this::upload)
                .route("POST", api + "(tickets|guestTickets)", this::create);
    }

    private Response list(Request r, JsonArray items) {
        Response refused = s.refuse(r, false);
        if (refused != null) return refused;
        JsonObject o = new JsonObject();
        o.add("data", items);
        return StubHttpServer.ok(o);
    }

    private boolean knownDepartment(String id) {
        for (JsonElement e : data.getAsJsonArray("departments"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return true;
        return false;
    }

    private Response unknownDepartment(Request r) {
        return new Response(404, StubHttpServer.error("No department " + r.param("departmentId")));
    }

    private Response templates(Request r) {
        if (!knownDepartment(r.param("departmentId"))) return unknownDepartment(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("ticketTemplates")) {
            JsonObject t = e.getAsJsonObject();
            if (!t.get("departmentId").getAsString().equals(r.param("departmentId"))) continue;
            JsonObject item = new JsonObject();
            item.add("id", t.get("id"));
            item.add("ticketTemplateName", t.get("ticketTemplateName"));
            out.add(item);
        }
        return list(r, out);
    }

    private Response template(Request r) {
        Response refused = s.refuse(r, false);
        if (refused != null) return refused;
        for (JsonElement e : data.getAsJsonArray("ticketTemplates"))
            if (e.getAsJsonObject().get("id").getAsString().equals(r.groups.get(0))) return StubHttpServer.ok(e);
        return new Response(404, StubHttpServer.error("No template " + r.groups.get(0)));
    }

    private Response byDepartment(Request r) {
        if (!knownDepartment(r.param("departmentId"))) return unknownDepartment(r);
        JsonElement items = data.getAsJsonObject(r.groups.get(0)).get(r.param("departmentId"));
        return list(r, items == null ? new JsonArray() : items.getAsJsonArray());
    }

    private Response products(Request r) {
        if (!knownDepartment(r.param("departmentId"))) return unknownDepartment(r);
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement d : p.getAsJsonArray("departmentIds"))
                if (d.getAsString().equals(r.param("departmentId"))) out.add(p);
        }
        return list(r, out);
    }

    /** The first file part of a multipart body: its file name and size. */
    private synchronized Response upload(Request r) {
        Response refused = s.refuse(r, false);
        if (refused != null) return refused;
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        int name = body.indexOf("filename=\"");
        int start = body.indexOf("\r\n\r\n", name);
        if (name < 0 || start < 0) return new Response(400, StubHttpServer.error("No file"));
        int end = body.indexOf("\r\n--", start + 4);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("id", s.nextId());
        attachment.addProperty("name", body.substring(name + 10, body.indexOf('"', name + 10)));
        attachment.addProperty("size", String.valueOf(end - start - 4));
        uploads.put(attachment.get("id").getAsString(), attachment);
        return StubHttpServer.ok(attachment);
    }

    private synchronized Response create(Request r) {
        boolean guest = r.groups.get(0).equals("guestTickets");
        Response refused = s.refuse(r, !guest);
        if (refused != null) return refused;
        JsonObject ticket = r.json();
        if (!ticket.has("departmentId") || !knownDepartment(ticket.get("departmentId").getAsString()))
            return new Response(422, StubHttpServer.error("Unknown department"));
        if (!ticket.has("subject")) return new Response(422, StubHttpServer.error("The subject is missing"));
        if (guest && !ticket.has("email")) return new Response(422, StubHttpServer.error("The email is missing"));
        if (ticket.has("uploads"))
            for (JsonElement id : ticket.getAsJsonArray("uploads"))
                if (!uploads.containsKey(id.getAsString())) return new Response(422, StubHttpServer.error("Unknown upload " + id));
        ticket.addProperty("id", s.nextId());
        ticket.addProperty("ticketNumber", String.valueOf(data.get("ticketNumberStart").getAsInt() + tickets.size()));
        ticket.addProperty("status", "Open");
        ticket.addProperty("createdTime", Instant.now().toString());
        if (!guest) ticket.addProperty("email", s.user(r));
        tickets.add(ticket);
        return StubHttpServer.ok(ticket);
    }
}
