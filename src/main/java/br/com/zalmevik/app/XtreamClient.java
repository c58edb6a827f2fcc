/*
 * Talks to an Xtream-style player API found through a playlist URL. fromPlaylist takes the scheme,
 * authority and username/password query parameters from a get.php link, and keeps any path before
 * it as the API base. object and array issue player_api.php GET requests through request, which
 * requires HTTP 200, refuses redirects, caps the body at 16 MiB and picks the JSON type from the
 * first character. streamUrl builds playback URLs from the same base and credentials.
 */
package br.com.zalmevik.app;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class XtreamClient {
    private final String base, username, password;
    private XtreamClient(String b, String u, String p) { base = b; username = u; password = p; }

    /**
     * Any parse failure, a non-http(s) scheme or missing credentials returns null rather than
     * throwing.
     */
    static XtreamClient fromPlaylist(String value) {
        try {
            Uri u = Uri.parse(value);
            String scheme = u.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return null;
            String user = u.getQueryParameter("username"), pass = u.getQueryParameter("password");
            if (user == null || user.isEmpty() || pass == null || pass.isEmpty()) return null;
            // Não aceita credenciais no authority.
            String authority = u.getEncodedAuthority();
            if (authority == null || authority.contains("@")) return null;
            String path = u.getPath() == null ? "" : u.getPath();
            int getPhp = path.toLowerCase(Locale.ROOT).lastIndexOf("/get.php");
            String prefix = getPhp > 0 ? path.substring(0, getPhp) : "";
            return new XtreamClient(scheme + "://" + authority + prefix, user, pass);
        } catch (Exception ignored) { return null; }
    }

    JSONObject object(String action, String extra, String value) throws Exception {
        Object r = request(action, extra, value);
        // A response of the wrong shape becomes an IOException instead of a ClassCastException at
        // the caller.
        if (!(r instanceof JSONObject)) throw new IOException("Resposta Xtream inesperada");
        return (JSONObject) r;
    }
    JSONArray array(String action, String extra, String value) throws Exception {
        Object r = request(action, extra, value);
        if (!(r instanceof JSONArray)) throw new IOException("Resposta Xtream inesperada");
        return (JSONArray) r;
    }
    private Object request(String action, String extra, String value) throws Exception {
        Uri.Builder b = Uri.parse(base + "/player_api.php").buildUpon()
                .appendQueryParameter("username", username).appendQueryParameter("password", password);
        if (action != null && !action.isEmpty()) b.appendQueryParameter("action", action);
        // The extra parameter is added only when both its name and value are non-null.
        if (extra != null && value != null) b.appendQueryParameter(extra, value);
        URL url = new URL(b.build().toString());
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so any 3xx status fails the 200 check below.
        c.setConnectTimeout(10000); c.setReadTimeout(16000); c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept", "application/json");
        try {
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("API Xtream HTTP " + code);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) != -1) {
                    // The size is checked before each write, so the buffer never exceeds 16777216
                    // bytes.
                    if (out.size() + n > 16777216) throw new IOException("Resposta muito grande");
                    out.write(buffer, 0, n);
                }
            }
            String raw = out.toString("UTF-8").trim();
            // A leading '[' selects JSONArray; anything else, including empty text, goes to
            // JSONObject, which throws if the text is not an object.
            return raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);
        } finally { c.disconnect(); }
    }
    String streamUrl(String type, int id, String extension) {
        // Any type other than live or series maps to movie.
        String part = "live".equals(type) ? "live" : ("series".equals(type) ? "series" : "movie");
        String ext;
        if ("live".equals(type)) {
            ext = "ts".equals(extension) ? "ts" : "m3u8";
        } else {
            // A live stream accepts only ts and otherwise uses m3u8. Other types keep an extension
            // of 2 to 5 alphanumerics, such as mkv, and otherwise use mp4, as "tar.gz" would.
            ext = extension != null && extension.matches("[a-zA-Z0-9]{2,5}") ? extension : "mp4";
        }
        // The credentials are encoded as path segments, so a character such as '/' cannot split
        // the path.
        return base + "/" + part + "/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + id + "." + ext;
    }
}
