/*
 * A small working stand-in of the app's backend, which can't be had here (JDK only, run as it is):
 *   java stubs/SimBackend.java PORT KEYSTORE.p12 PASSWORD BIND_CODE TEMPLATE.json UPLOADS_DIR
 * HTTPS on localhost (PORT 0 takes a free port; the first line printed tells it). It serves the paths of
 * SimApi: api/bind trades BIND_CODE for a device token, api/sync answers the template envelope computed at
 * each call from TEMPLATE.json (the template's data) and the files of UPLOADS_DIR (304 while If-None-Match
 * is the current etag, 403 for an unknown or revoked token), api/receipt prints each receipt, and
 * uploads/<file> sends a file. Typing "revoke" on its console revokes every bound device.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Stream;
import javax.net.ssl.*;

public class SimBackend {
    static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    static String bindCode;
    static Path template, uploads;

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        bindCode = args[3]; template = Path.of(args[4]); uploads = Path.of(args[5]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", SimBackend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening https://localhost:" + server.getAddress().getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.trim().equals("revoke")) { tokens.clear(); System.out.println("revoked every device"); }
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            boolean known = auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
            if (path.equals("/api/bind")) {
                Matcher code = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
                if (!code.find() || !code.group(1).equals(bindCode)) { send(exchange, 400, error("BIND_CODE", "绑定码无效或已过期")); return; }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                System.out.println("bound " + body);
                send(exchange, 200, "{\"token\":\"" + token + "\"}");
            } else if (path.startsWith("/api/") && !known) {
                send(exchange, 403, error("DEVICE_REVOKED", "设备授权已撤销"));
            } else if (path.equals("/api/sync")) {
                sync(exchange);
            } else if (path.equals("/api/receipt")) {
                System.out.println("receipt " + body);
                send(exchange, 200, "{\"ok\":true}");
            } else if (path.matches("/uploads/[a-z0-9]+\\.[a-z0-9]+") && Files.isRegularFile(uploads.resolve(path.substring(9)))) {
                byte[] file = Files.readAllBytes(uploads.resolve(path.substring(9)));
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            } else {
                send(exchange, 404, error("NOT_FOUND", path));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void sync(HttpExchange exchange) throws Exception {
        String data = Files.readString(template);
        StringBuilder assets = new StringBuilder(), content = new StringBuilder(data);
        try (Stream<Path> files = Files.list(uploads).sorted()) {
            for (Path file : (Iterable<Path>) files::iterator) {
                byte[] bytes = Files.readAllBytes(file);
                String sha = hex(bytes), name = file.getFileName().toString();
                assets.append(assets.length() == 0 ? "" : ",").append("{\"path\":\"uploads/").append(name)
                        .append("\",\"sha256\":\"").append(sha).append("\",\"size\":").append(bytes.length).append('}');
                content.append(name).append(sha);
            }
        }
        String etag = hex(content.toString().getBytes(StandardCharsets.UTF_8));
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        String name = template.getFileName().toString().replaceFirst("\\.json$", "");
        send(exchange, 200, "{\"name\":\"" + name + "\",\"revision\":\"" + etag.substring(0, 8) + "\",\"etag\":\"" + etag
                + "\",\"data\":" + data + ",\"assets\":[" + assets + "]}");
    }

    static String hex(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}";
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
