/*
 * Sends a JSON body by POST to an endpoint under the server base, with a bearer token when one is
 * given. It returns the parsed JSON answer on HTTP 200 and throws otherwise. Every call opens its
 * own connection and always disconnects it, even when it throws.
 */
package br.com.zalmevik.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON POSTs to the branding server, whose base is the system property myplayer.server. */
final class Api {
    private Api() {}

    /**
     * call appends the endpoint straight onto this base, so the base must end with a slash: a base
     * ending in /branding-server/ plus api-trusted-recovery.php gives
     * /branding-server/api-trusted-recovery.php.
     */
    static String server() { return System.getProperty("myplayer.server", "https://updates.example/branding-server/"); }

    /** Throws on a non-200 answer, with the server's "error" text when it gave one. */
    static JSONObject call(String endpoint, JSONObject body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server() + endpoint).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(16000); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // A non-200 body comes from the error stream, which can be null when the answer has no
            // body; the loop then reads nothing and the text stays empty.
            try (InputStream in = code == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream()) {
                byte[] buffer = new byte[8192]; int n;
                while (in != null && (n = in.read(buffer)) != -1) raw.write(buffer, 0, n);
            }
            String text = raw.toString("UTF-8");
            if (code == HttpURLConnection.HTTP_OK) return new JSONObject(text);
            String error = null;
            // A body that is not JSON, or that has no error field, falls back to the message HTTP
            // plus the code, for example HTTP 502.
            try { error = new JSONObject(text).optString("error", null); } catch (JSONException ignored) { }
            throw new IOException(error != null ? error : "HTTP " + code);
        } finally { c.disconnect(); }
    }
}
