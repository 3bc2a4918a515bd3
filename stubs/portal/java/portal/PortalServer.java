// Stand-in for the portal's HTTPS hosts www.news-portal.example, www.photo-portal.example,
// www.portal.example and media-host.example, which can't be reached here.
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    private static final String KEY = "portal.server";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Path DATA = Paths.get("stubs/portal/data");

    /** Form fields of every accepted post. */
    public static final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<>());
    /** Path and query of every request received, in order. */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Set<String>> likes = new HashMap<>();
    private static final Map<String, byte[]> uploads = Collections.synchronizedMap(new HashMap<>());

    private PortalServer() {
    }

    /** (Re)starts the server on 127.0.0.1:443, stopping any earlier one and resetting all state. */
    public static synchronized void start() {
        Object old = System.getProperties().get(KEY);
        if (old instanceof HttpServer) {
            ((HttpServer) old).stop(0);
            System.getProperties().remove(KEY);
        }
        posts.clear();
        requests.clear();
        uploads.clear();
        synchronized (likes) {
            likes.clear();
        }
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "portal-server");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", PortalServer::handle);
            server.start();
            System.getProperties().put(KEY, server);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start portal stand-in", e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs/portal/server.p12"))) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt")
                : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query));
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals("/app/get_galleries_new.php")) {
                String gals = new String(Files.readAllBytes(DATA.resolve("galleries.json")), StandardCharsets.UTF_8);
                json(ex, "{\"galleries\":" + gals.trim() + "}");
            } else if (method.equals("GET") && path.equals("/app/likes.php")) {
                like(ex, form(query));
            } else if (method.equals("POST") && path.equals("/app/add_usersPosts.php")) {
                Map<String, String> post = form(new String(body, StandardCharsets.UTF_8));
                boolean ok = !post.getOrDefault("frmName", "").isEmpty()
                        && !post.getOrDefault("frmEmail", "").isEmpty()
                        && !post.getOrDefault("frmText", "").isEmpty();
                if (ok) {
                    posts.add(post);
                }
                json(ex, "{\"success\":" + (ok ? 1 : 0) + "}");
            } else if (method.equals("POST") && path.equals("/upload.php")) {
                upload(ex, form(query), body);
            } else if (method.equals("GET")) {
                file(ex, path);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void like(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = q.getOrDefault("username", "");
        int num;
        boolean liked;
        synchronized (likes) {
            Set<String> users = likes.computeIfAbsent(q.getOrDefault("pic", ""), k -> new HashSet<>());
            if ("add".equals(q.get("do"))) {
                users.add(user);
            } else if ("delete".equals(q.get("do"))) {
                users.remove(user);
            }
            liked = users.contains(user);
            num = users.size();
        }
        json(ex, "{\"success\":" + (liked ? 1 : 0) + ",\"num\":" + num + "}");
    }

    private static void upload(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        String folder = q.get("folder_name");
        String name = q.get("file_name");
        if (b < 0 || folder == null || name == null) {
            send(ex, 400, "text/plain", "bad upload".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String boundary = type.substring(b + "boundary=".length()).replace("\"", "").trim();
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int end = start < 0 ? -1
                : indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start + 4);
        if (end < 0) {
            send(ex, 400, "text/plain", "bad multipart".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Asia/Jerusalem"));
        String link = String.format("/%s/%04d/%02d/%s", folder, now.getYear(), now.getMonthValue(), name);
        uploads.put(link, Arrays.copyOfRange(body, start + 4, end));
        send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    private static void file(HttpExchange ex, String path) throws IOException {
        byte[] data = uploads.get(path);
        Path file = DATA.resolve(path.replaceFirst("^/+", ""));
        if (data == null && !path.contains("..") && Files.isRegularFile(file)) {
            data = Files.readAllBytes(file);
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = path.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".gif") ? "image/gif"
                : "image/jpeg";
        send(ex, 200, type, data);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (var out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
