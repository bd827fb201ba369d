/*
 * Stand-in for the shop's server (https://shop.example), which can't be had here. It serves only
 * what the app's own code fetches over the network: the merchant backlog workbook,
 * GET /api/merchant/downloads/backlog/<uuid>/file, answered from <uuid>.xlsx in the folder it is
 * given. It listens with TLS on 127.0.0.1:443 using the shop.example key that the build makes
 * with keytool (target/shop-stub.p12); the app's JVM finds shop.example here through
 * jdk.net.hosts.file and trusts the key through javax.net.ssl.trustStore.
 *
 * By hand: java -cp target/test-classes cn.melvaria.stubs.ShopStubServer <folder of workbooks>
 */
package cn.melvaria.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ShopStubServer {
    private static final Pattern FILE_PATH = Pattern.compile(
        "/api/merchant/downloads/backlog/([0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12})/file");
    private static final String MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private ShopStubServer() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ShopStubServer <folder of <uuid>.xlsx workbooks>");
            System.exit(2);
        }
        start(Paths.get(args[0]));
        System.out.println("shop stub serving " + args[0] + " on https://shop.example (127.0.0.1:443)");
    }

    /** Starts serving the folder; the key comes from -Dshop.stub.keystore and -Dshop.stub.storepass. */
    public static HttpsServer start(Path folder) throws Exception {
        char[] password = System.getProperty("shop.stub.storepass", "shopstub").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(
            Paths.get(System.getProperty("shop.stub.keystore", "target/shop-stub.p12")))) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(folder, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        Matcher file = FILE_PATH.matcher(exchange.getRequestURI().getRawPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !file.matches()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        if (exchange.getRequestHeaders().getFirst("Cookie") == null) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        Path workbook = folder.resolve(file.group(1) + ".xlsx");
        if (!Files.isRegularFile(workbook)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(workbook);
        exchange.getResponseHeaders().set("Content-Type", MIME);
        exchange.getResponseHeaders().set("X-Content-SHA256", sha256Hex(bytes));
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
