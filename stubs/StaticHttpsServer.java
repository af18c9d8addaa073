/*
 * Stand-in for the two servers that can't be had here: the update listing host (dl.updates.example) and
 * the game patch host (downloads.example). A small static HTTPS file server on 127.0.0.1:443 that answers
 * https://HOST/PATH with the file FOLDER/HOST/PATH, or 404 when there is none. It uses the certificate
 * build.sh makes for those names; stubs/hosts points them here.
 * Run: java stubs/StaticHttpsServer.java FOLDER target/stub.p12
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StaticHttpsServer {
    public static HttpsServer start(Path folder, Path keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        Path root = folder.toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path file = root.resolve(host + exchange.getRequestURI().getPath()).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + args[0] + " on https://127.0.0.1:443/");
    }

    private StaticHttpsServer() {}
}
