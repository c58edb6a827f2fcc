/*
 * Stand-in for the branding server, not the real one: an HTTPS server on localhost that serves the
 * files of a folder (config.json, APKs) under /branding-server/. Its key is target/stubs.p12, which
 * the build makes and the test JVM trusts. Start it by hand (see README):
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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BrandingServer implements AutoCloseable {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private final HttpsServer http;
    private final File folder;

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
            File file = new File(folder, name);
            if (!file.isFile()) send(exchange, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, name.endsWith(".json") ? "application/json" : "application/octet-stream", Files.readAllBytes(file.toPath()));
        } finally { exchange.close(); }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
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
