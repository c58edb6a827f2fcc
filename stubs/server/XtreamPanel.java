/*
 * Stand-in for an Xtream panel, not a real one: an HTTP server on localhost answering
 * player_api.php under any path prefix. It checks username and password against those it was
 * started with; with no action it answers user_info (auth 1, or auth 0 for wrong credentials);
 * get_live_streams and get_vod_streams answer the "live" and "vod" streams of a catalogue JSON file,
 * filtered by category_id when that is given. Start it by hand (see README):
 *   mvn -q test-compile exec:java -Dexec.mainClass=server.XtreamPanel -Dexec.args="<user> <password> <catalogue.json> <port>"
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the catalogue file once in the constructor and starts serving on the loopback address
 * straight away, so later edits to the file go unseen until a restart. Each request's raw query is
 * decoded into a map, where a repeated key keeps its last value. The path and action then choose
 * the reply, and the exchange is always closed once it is sent.
 */
public final class XtreamPanel implements AutoCloseable {
    private final HttpServer http;
    private final String username, password;
    private final JSONObject catalogue;

    public XtreamPanel(String username, String password, File catalogue, int port) throws IOException, JSONException {
        this.username = username; this.password = password;
        this.catalogue = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String base() { return "http://localhost:" + http.getAddress().getPort(); }

    @Override public void close() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            boolean known = username.equals(query.get("username")) && password.equals(query.get("password"));
            String action = query.get("action"), category = query.get("category_id");
            int code = 200; String body;
            if (!exchange.getRequestURI().getPath().endsWith("/player_api.php")) { code = 404; body = "{\"error\":\"not found\"}"; }
            else if (!known || action == null) body = new JSONObject().put("user_info", new JSONObject()
                    .put("username", query.get("username")).put("auth", known ? 1 : 0).put("status", known ? "Active" : "Disabled")).toString();
            else if (action.equals("get_live_streams") || action.equals("get_vod_streams")) {
                JSONArray all = catalogue.optJSONArray(action.equals("get_live_streams") ? "live" : "vod"), chosen = new JSONArray();
                for (int i = 0; all != null && i < all.length(); i++)
                    if (category == null || category.equals(all.getJSONObject(i).optString("category_id"))) chosen.put(all.get(i));
                body = chosen.toString();
            } else { code = 400; body = "{\"error\":\"unknown action\"}"; }
            BrandingServer.send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally { exchange.close(); }
    }

    public static void main(String[] args) throws Exception {
        XtreamPanel panel = new XtreamPanel(args[0], args[1], new File(args[2]), Integer.parseInt(args[3]));
        System.out.println("Xtream panel stand-in at " + panel.base() + "/player_api.php");
        Thread.currentThread().join();
    }
}
