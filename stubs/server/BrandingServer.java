/*
 * Stand-in for the branding server, not the real one: an HTTPS server on localhost that serves the
 * files of a folder (config.json, APKs) under /branding-server/, and api-trusted-recovery.php:
 * enroll stores a device's installation token and public key, challenge hands out a one-use nonce,
 * redeem checks the signature of that nonce and answers the token. Devices live in memory. Its key
 * is target/stubs.p12, which the build makes and the test JVM trusts. Start it by hand (see README):
 *   mvn -q test-compile exec:java -Dexec.mainClass=server.BrandingServer -Dexec.args="<folder> <port>"
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class BrandingServer implements AutoCloseable {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private final HttpsServer http;
    private final File folder;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();   // by native_id
    private final Map<String, String> nonces = new ConcurrentHashMap<>();    // nonce -> native_id
    private final SecureRandom random = new SecureRandom();

    private static final class Device {
        final String id, token;
        final PublicKey key;
        Device(String id, String token, PublicKey key) { this.id = id; this.token = token; this.key = key; }
    }

    /** A request the server refuses, with its HTTP code. */
    private static final class Refused extends Exception {
        final int code;
        Refused(int code, String message) { super(message); this.code = code; }
    }

    public BrandingServer(File folder, int port) throws Exception {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs.p12")) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/branding-server/", this::handle);
        http.start();
    }

    public String base() { return "https://localhost:" + http.getAddress().getPort() + "/branding-server/"; }

    @Override public void close() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/branding-server/".length());
            if (name.equals("api-trusted-recovery.php")) {
                int code = 200; String answer;
                try { answer = trustedRecovery(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))).toString(); }
                catch (Exception e) { code = e instanceof Refused ? ((Refused) e).code : 400; answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"; }
                send(exchange, code, "application/json", answer.getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, name);
            if (!file.isFile()) send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, name.endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } finally { exchange.close(); }
    }

    private JSONObject trustedRecovery(JSONObject body) throws Exception {
        String nativeId = body.getString("native_id");
        switch (body.getString("action")) {
            case "enroll": {
                byte[] der = Base64.getDecoder().decode(body.getString("public_key").replaceAll("-----[A-Z ]+-----|\\s", ""));
                Device device = new Device(hex(16), body.getString("installation_token"),
                        KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)));
                devices.put(nativeId, device);
                return new JSONObject().put("ok", true).put("device_id", device.id);
            }
            case "challenge": {
                Device device = device(nativeId);
                String nonce = hex(32);
                nonces.put(nonce, nativeId);
                return new JSONObject().put("challenge", nonce).put("device_id", device.id);
            }
            case "redeem": {
                Device device = device(nativeId);
                String nonce = body.getString("challenge");
                if (!nonces.remove(nonce, nativeId)) throw new Refused(403, "Desafio desconhecido ou já usado");
                Signature check = Signature.getInstance("SHA256withRSA");
                check.initVerify(device.key);
                check.update(("myplayer-trust-v1|" + device.id + "|" + nonce).getBytes(StandardCharsets.UTF_8));
                if (!check.verify(Base64.getDecoder().decode(body.getString("signature")))) throw new Refused(403, "Assinatura inválida");
                return new JSONObject().put("installation_token", device.token);
            }
            default: throw new Refused(400, "Ação desconhecida");
        }
    }

    private Device device(String nativeId) throws Refused {
        Device device = devices.get(nativeId);
        if (device == null) throw new Refused(404, "Dispositivo não registrado");
        return device;
    }

    private String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return String.format("%0" + 2 * bytes + "x", new BigInteger(1, data));
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws Exception {
        BrandingServer server = new BrandingServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Branding server stand-in at " + server.base());
        Thread.currentThread().join();
    }
}
