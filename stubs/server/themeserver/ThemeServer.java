// Replacement of the theme maker's servers (SNS list, shop, connect, upload, version, shorteners,
// android-api8.jar), for the tests and the start. It listens on 127.0.0.1 on the code's ports; the
// hosts file stubs/hosts points the code's host names here. The connect server is a sign-in
// service: a plain stand-in that signs in any account with a password. State lives as long as the
// JVM: uploaded themes, sessions, points (0 until a test grants some), short links.
package themeserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ThemeServer {

    private static final String STUBS = "stubs/server";
    private static final String PKG = "com.telredex.packet.pts.";
    private static final String BOUNDARY = "--***boundary***";

    private static boolean sStarted;
    private static final List<JsonObject> sThemes = new ArrayList<JsonObject>();
    private static final Map<String, byte[]> sFiles = new ConcurrentHashMap<String, byte[]>();
    private static final Map<String, String> sSessions = new ConcurrentHashMap<String, String>();
    private static final Map<String, Integer> sPoints = new ConcurrentHashMap<String, Integer>();
    private static final List<String> sShortLinks = new ArrayList<String>();
    private static final Map<String, Integer> sDownloadCounts = new ConcurrentHashMap<String, Integer>();
    private static String sVersion = "1.0,com.telredex.app.themebot";
    private static volatile boolean sCutFiles;

    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer web = HttpServer.create(new InetSocketAddress(local, 80), 0);
        web.createContext("/getshortenurl.php", ThemeServer::shorten);
        web.createContext("/s/", ThemeServer::resolveShort);
        web.createContext("/img/maker/android-api8.jar", ThemeServer::androidJar);
        HttpServer api = HttpServer.create(new InetSocketAddress(local, 201), 0);
        api.createContext("/pts_sns/sns", ThemeServer::sns);
        api.createContext("/pts/server", ThemeServer::shop);
        api.createContext("/api/server", ThemeServer::shop);
        api.createContext("/app/server", ThemeServer::shop);
        api.createContext("/file", ThemeServer::file);
        api.createContext("/files/", ThemeServer::uploadedFile);
        api.createContext("/catalogue/", ThemeServer::catalogueFile);
        HttpServer maker = HttpServer.create(new InetSocketAddress(local, 702), 0);
        maker.createContext("/pts_maker/pts_kt_maker_version", ex -> reply(ex, 200, sVersion));
        maker.createContext("/maker/upload", ThemeServer::upload);
        HttpsServer connect = HttpsServer.create(new InetSocketAddress(local, 8443), 0);
        connect.setHttpsConfigurator(new HttpsConfigurator(tls()));
        connect.createContext("/connect", ThemeServer::connect);
        for (HttpServer s : new HttpServer[] { web, api, maker, connect }) {
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        sStarted = true;
    }

    /** Forgets all the state a test left: themes, sessions, points, links, version. */
    public static synchronized void reset() {
        sThemes.clear();
        sFiles.clear();
        sSessions.clear();
        sPoints.clear();
        sShortLinks.clear();
        sDownloadCounts.clear();
        sVersion = "1.0,com.telredex.app.themebot";
        sCutFiles = false;
    }

    /** A test's own call: while set, each file sent breaks off halfway, as a dropped connection does. */
    public static void cutFiles(boolean cut) {
        sCutFiles = cut;
    }

    /** The version text the update check reads: "version,package". */
    public static void setVersion(String version) {
        sVersion = version;
    }

    /** A test's own call: gives the account points to spend in the shop. */
    public static void grantPoints(String account, int points) {
        sPoints.merge(account, points, Integer::sum);
    }

    public static int points(String account) {
        return sPoints.getOrDefault(account, 0);
    }

    public static int downloadCount(String id) {
        return sDownloadCounts.getOrDefault(id, 0);
    }

    // ---- SNS: request_maker_kt lists the themes a user uploaded

    private static void sns(HttpExchange ex) throws IOException {
        JsonObject params = data(ex).getAsJsonObject().getAsJsonObject("getParams");
        String req = str(params, "req");
        if (!"request_maker_kt".equals(req)) {
            packet(ex, "java.lang.String", new Gson().toJsonTree("-1"));
            return;
        }
        List<JsonObject> mine = new ArrayList<JsonObject>();
        synchronized (ThemeServer.class) {
            for (JsonObject theme : sThemes) {
                if (String.valueOf(theme.get("makerId").getAsInt()).equals(str(params, "user_idx"))) {
                    mine.add(theme);
                }
            }
        }
        JsonObject list = new JsonObject();
        list.addProperty("result_set", "0");
        list.add("theme_item", new Gson().toJsonTree(mine));
        packet(ex, PKG + "SnsResponse$ResponseThemeList", list);
    }

    // ---- upload: multipart apk, image1..5 and fields -> "code,idx"

    private static void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(readAll(ex.getRequestBody()));
        byte[] userIdx = parts.get("user_idx");
        if (parts.get("apk") == null || userIdx == null) {
            reply(ex, 200, "-1,0");
            return;
        }
        JsonObject theme = new JsonObject();
        int idx;
        synchronized (ThemeServer.class) {
            idx = sThemes.size() + 1;
            sThemes.add(theme);
        }
        String code = String.format("TB%05d", idx);
        theme.addProperty("id", idx);
        theme.addProperty("makerId", Integer.parseInt(text(userIdx)));
        theme.addProperty("title", URLDecoder.decode(text(parts.get("title")), "utf-8"));
        theme.addProperty("themekey", code);
        theme.addProperty("pkgName", text(parts.get("pkgName")));
        theme.addProperty("vname", text(parts.get("vname")));
        theme.addProperty("visible", "1".equals(text(parts.get("visible"))) || "true".equals(text(parts.get("visible"))));
        sFiles.put(idx + "/signed.apk", parts.get("apk"));
        for (int i = 1; i <= 5; i++) {
            if (parts.get("image" + i) != null) {
                sFiles.put(idx + "/image" + i + ".jpg", parts.get("image" + i));
                theme.addProperty("image" + i + "Url", "http://app.server.example:201/files/" + idx + "/image" + i + ".jpg");
            }
        }
        theme.addProperty("thumbUrl", "http://app.server.example:201/files/" + idx + "/image1.jpg");
        reply(ex, 200, code + "," + idx);
    }

    private static void uploadedFile(HttpExchange ex) throws IOException {
        replyFile(ex, sFiles.get(ex.getRequestURI().getPath().substring("/files/".length())));
    }

    private static void catalogueFile(HttpExchange ex) throws IOException {
        replyFile(ex, Catalogue.file(ex.getRequestURI().getPath().substring("/catalogue/".length())));
    }

    private static Map<String, byte[]> multipart(byte[] body) {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        byte[] delimiter = BOUNDARY.getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = new byte[Math.max(0, end - headerEnd - 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- connect: Login, checkSession, logout (sign-in stand-in)

    private static void connect(HttpExchange ex) throws IOException {
        JsonObject packet = JsonParser.parseString(text(readAll(ex.getRequestBody()))).getAsJsonObject();
        String type = packet.get("type").getAsString();
        String sid = cookie(ex);
        if ("java.lang.String".equals(type)) {
            String request = packet.get("data").getAsString();
            if ("checkSession".equals(request)) {
                packet(ex, "java.lang.String", new Gson().toJsonTree(sid != null && sSessions.containsKey(sid) ? sid : "-1"));
            } else if ("logout".equals(request)) {
                if (sid != null) {
                    sSessions.remove(sid);
                }
                packet(ex, "java.lang.String", new Gson().toJsonTree("0"));
            } else {
                packet(ex, "java.lang.String", new Gson().toJsonTree("-1"));
            }
            return;
        }
        JsonObject login = packet.getAsJsonObject("data");
        String id = str(login, "id");
        boolean pts = "pts".equals(str(login, "user_type"));
        if (id == null || (pts && (str(login, "pw") == null || str(login, "pw").isEmpty()))) {
            packet(ex, "java.lang.String", new Gson().toJsonTree("500"));
            return;
        }
        String session = UUID.randomUUID().toString();
        sSessions.put(session, id);
        JsonObject account = new JsonObject();
        account.addProperty("result", "0");
        account.addProperty("sessionId", session);
        account.addProperty("nick", str(login, "user_name"));
        account.addProperty("point", points(id));
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + session + "; Path=/");
        packet(ex, "com.telredex.packet.iad.Packet$AccountInfo", account);
    }

    private static String cookie(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    if (c.trim().startsWith("SID=")) {
                        return c.trim().substring(4);
                    }
                }
            }
        }
        return null;
    }

    private static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STUBS + "/connect.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---- shop: the catalogue in stubs/server/catalogue/<id>/ (item.json and its files)

    private static void shop(HttpExchange ex) throws IOException {
        JsonObject params = data(ex).getAsJsonObject().getAsJsonObject("params");
        String req = str(params, "req");
        if ("category_item_list_recent".equals(req)) {
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject item : Catalogue.items()) {
                if (String.valueOf(item.get("categoryId").getAsInt()).equals(str(params, "categoryId"))) {
                    items.add(item);
                }
            }
            packet(ex, "[L" + PKG + "ThemeItem;", new Gson().toJsonTree(items));
        } else if ("item_detail_info".equals(req)) {
            JsonObject item = Catalogue.item(str(params, "id"));
            if (item == null) {
                packet(ex, "java.lang.String", new Gson().toJsonTree("-1"));
                return;
            }
            JsonObject detail = new JsonObject();
            detail.add("themeItem", item);
            detail.addProperty("like_ck", false);
            detail.addProperty("like_count", "0");
            packet(ex, PKG + "Result$ThemeDetailInfo", detail);
        } else if ("download_item".equals(req)) {
            packet(ex, PKG + "DownloadItem", downloadItem(str(params, "id"), str(params, "sid")));
        } else if ("update_download_count".equals(req)) {
            sDownloadCounts.merge(str(params, "id"), 1, Integer::sum);
            packet(ex, "java.lang.String", new Gson().toJsonTree("0"));
        } else {
            packet(ex, "java.lang.String", new Gson().toJsonTree("-1"));
        }
    }

    private static JsonObject downloadItem(String id, String sid) {
        JsonObject reply = new JsonObject();
        JsonObject item = Catalogue.item(id);
        if (item == null) {
            reply.addProperty("result", "-1");
            return reply;
        }
        int price = item.has("point") ? item.get("point").getAsInt() : 0;
        if (price > 0) {
            String account = sid == null ? null : sSessions.get(sid);
            if (account == null) {
                reply.addProperty("result", "400");
                return reply;
            }
            synchronized (ThemeServer.class) {
                if (points(account) < price) {
                    reply.addProperty("result", "2001");
                    return reply;
                }
                sPoints.put(account, points(account) - price);
            }
            reply.addProperty("point", price);
        }
        reply.addProperty("result", "0");
        reply.addProperty("path", id);
        reply.addProperty("url", "http://store.example:201/file");
        return reply;
    }

    private static void file(HttpExchange ex) throws IOException {
        replyFile(ex, Catalogue.zip(str(data(ex).getAsJsonObject().getAsJsonObject("params"), "path")));
    }

    // ---- shorteners and the api jar

    private static void shorten(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String url = URLDecoder.decode(query.substring(query.indexOf("url=") + 4), "utf-8");
        String host = ex.getRequestHeaders().getFirst("Host");
        int n;
        synchronized (sShortLinks) {
            sShortLinks.add(url);
            n = sShortLinks.size();
        }
        reply(ex, 200, "http://" + (host == null ? "shorten.example" : host.split(":")[0]) + "/s/" + n);
    }

    private static void resolveShort(HttpExchange ex) throws IOException {
        int n = Integer.parseInt(ex.getRequestURI().getPath().substring(3));
        String url;
        synchronized (sShortLinks) {
            url = n >= 1 && n <= sShortLinks.size() ? sShortLinks.get(n - 1) : null;
        }
        if (url == null) {
            reply(ex, 404, "not found");
            return;
        }
        ex.getResponseHeaders().add("Location", url);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /**
     * The Android API classes and resources.arsc of com.google.android:android:4.1.1.4 (copied
     * to target/server by the build) with the java.* classes of this JDK: what aapt -I and
     * ecj -bootclasspath read.
     */
    private static void androidJar(HttpExchange ex) throws IOException {
        replyFile(ex, Files.readAllBytes(androidJar().toPath()));
    }

    private static synchronized File androidJar() throws IOException {
        File jar = new File("target/server/android-api8.jar");
        if (!jar.exists()) {
            File temp = new File(jar.getPath() + ".tmp");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(temp.toPath()))) {
                copyEntries(new File("target/server/android-4.1.1.4.jar"), out);
                Path javaBase = FileSystems.getFileSystem(URI.create("jrt:/")).getPath("modules", "java.base");
                try (Stream<Path> classes = Files.walk(javaBase.resolve("java"))) {
                    for (Path p : (Iterable<Path>) classes.filter(Files::isRegularFile)::iterator) {
                        out.putNextEntry(new ZipEntry(javaBase.relativize(p).toString()));
                        out.write(Files.readAllBytes(p));
                        out.closeEntry();
                    }
                }
            }
            Files.move(temp.toPath(), jar.toPath());
        }
        return jar;
    }

    private static void copyEntries(File from, ZipOutputStream out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(from))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.isDirectory()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(e.getName()));
                in.transferTo(out);
                out.closeEntry();
            }
        }
    }

    // ---- helpers

    private static JsonElement data(HttpExchange ex) throws IOException {
        return JsonParser.parseString(text(readAll(ex.getRequestBody()))).getAsJsonObject().get("data");
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static void packet(HttpExchange ex, String type, JsonElement data) throws IOException {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", type);
        packet.add("data", data);
        reply(ex, 200, packet.toString());
    }

    private static void replyFile(HttpExchange ex, byte[] body) throws IOException {
        if (body == null) {
            reply(ex, 404, "not found");
        } else if (sCutFiles) {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(body, 0, body.length / 2);
            ex.getResponseBody().flush();
            throw new IOException("connection dropped");
        } else {
            reply(ex, 200, body);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        reply(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
