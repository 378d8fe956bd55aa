/*
 * Stand-in for the shop's back end (it can't be had here): a small working server on loopback,
 * with its own data in stubs/server/data. It answers the API under /api/root/ (login, session
 * check, logout, light accounts, the bookshelf, reading progress and visibility), the web pages
 * on the web host (/settings.do, /store.do, /statusping.do), covers, and book files behind
 * download tokens. Users, sessions, shelves and progress are real state, kept while it runs.
 *
 * The setting "ebokus.server" (http://127.0.0.1:PORT) names where it listens; main() starts it
 * alone, and the tests' runner starts it for the tests and the start.
 */
package stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Answers every path through one context on the loopback address, routing each request in handle()
 * by path and method. The user comes from the session cookie, or else from the remember-me cookie.
 * Users and books are read once from shop.json when the server is built. Logins, new accounts,
 * shelf updates and download tokens change only the maps in memory, never that file, so a new
 * server starts again from the file's state.
 */
public class ShopServer {
    public static final String SESSION_COOKIE = "JSESSIONID";
    public static final String REMEMBER_ME_COOKIE = "SPRING_SECURITY_REMEMBER_ME_COOKIE";
    static final String OPERATION_COMPLETED = "\"Operation completed successfully\"";
    /** How long a download token in the shelf's URLs stays valid. */
    static final long TOKEN_MILLIS = 10 * 60 * 1000;
    private static final int CHUNK = 4096;

    private static ShopServer sRunning;

    private final ObjectMapper json = new ObjectMapper();
    private final File data;
    private final String base;
    private final HttpServer server;
    private final Map<String, ObjectNode> users = new ConcurrentHashMap<String, ObjectNode>();
    private final Map<Long, ObjectNode> books = new ConcurrentHashMap<Long, ObjectNode>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final Map<String, String> rememberMe = new ConcurrentHashMap<String, String>();
    /** Download token: user, book id and expiry. */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<String, Object[]>();
    private final JsonNode statusPing;
    private final List<String> requests = java.util.Collections.synchronizedList(new ArrayList<String>());

    /**
     * Starts the server where the setting "ebokus.server" points, once for the whole JVM.
     */
    public static synchronized ShopServer ensureStarted() throws IOException {
        if (sRunning == null) {
            URI where = URI.create(System.getProperty("ebokus.server", "http://127.0.0.1:8080"));
            sRunning = new ShopServer(new File(System.getProperty("ebokus.server.data", "stubs/server/data")), where.getPort());
        }
        return sRunning;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Shop stand-in listening on " + ensureStarted().base);
    }

    public ShopServer(File data, int port) throws IOException {
        this.data = data;
        JsonNode shop = json.readTree(new File(data, "shop.json"));
        for (JsonNode user : shop.get("users")) {
            users.put(user.get("username").asText(), (ObjectNode) user);
        }
        for (JsonNode book : shop.get("books")) {
            books.put(book.get("id").asLong(), (ObjectNode) book);
        }
        statusPing = shop.get("statusping");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The user of a live session, by either session cookie, or null. */
    public String userOf(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** The server's record of a shelf entry. */
    private JsonNode shelfEntry(String username, String customerBookId) {
        for (JsonNode entry : users.get(username).get("shelf")) {
            if (entry.get("customerBookId").asText().equals(customerBookId)) {
                return entry;
            }
        }
        return null;
    }

    public boolean hasUser(String username) {
        return users.containsKey(username);
    }

    /** Puts a book on a user's shelf, as a purchase in the shop does. */
    public void addToShelf(String username, String customerBookId, long bookId) {
        ObjectNode entry = ((ArrayNode) users.get(username).get("shelf")).addObject();
        entry.put("customerBookId", customerBookId);
        entry.put("bookId", bookId);
        entry.put("readingProgress", 0);
    }

    /** A reading progress set on the server, as another device reports it. */
    public void setReadingProgress(String username, String customerBookId, double percent, Date updated) {
        ((ObjectNode) shelfEntry(username, customerBookId)).put("readingProgress", percent)
                .put("readingProgressUpdated", gmt(updated));
    }

    public double readingProgress(String username, String customerBookId) {
        return shelfEntry(username, customerBookId).path("readingProgress").asDouble();
    }

    /** Lets every download token handed out so far expire, as time does. */
    public void expireDownloadTokens() {
        for (Object[] grant : tokens.values()) {
            grant[2] = 0L;
        }
    }

    /** The requests answered so far, as method and path. */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Thrown past the closing of the exchange, so that the server closes the connection. */
    private static class LineDrops extends IOException {
    }

    private void handle(HttpExchange ex) throws IOException {
        boolean drops = false;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String user = currentUser(ex);
            requests.add(method + " " + path);
            Matcher shelf = Pattern.compile("/api/root/bookshelf/([^/]+)/(setreadingprogress|setstatus)").matcher(path);
            if (path.equals("/api/root/login") && method.equals("POST")) {
                login(ex);
            } else if (path.equals("/api/root/isauthenticated")) {
                send(ex, 200, "application/json", String.valueOf(user != null));
            } else if (path.equals("/api/root/logout") && method.equals("POST")) {
                logout(ex);
            } else if (path.equals("/api/root/createaccount") && method.equals("POST")) {
                createAccount(ex);
            } else if (path.equals("/api/root/bookshelf/fetch")) {
                if (user == null) {
                    send(ex, 401, "application/json", "{}");
                } else {
                    send(ex, 200, "application/json", json.writeValueAsString(shelfOf(user)));
                }
            } else if (shelf.matches() && method.equals("POST")) {
                updateShelf(ex, user, shelf.group(1), shelf.group(2));
            } else if (path.equals("/api/root/") || path.equals("/api/root")) {
                send(ex, 200, "text/html; charset=utf-8", page("api.html"));
            } else if (path.equals("/app/reader/help/index.html")) {
                send(ex, 200, "text/html; charset=utf-8", page("help.html"));
            } else if (path.equals("/createaccount.do")) {
                send(ex, 200, "text/html; charset=utf-8", page("createaccount.html"));
            } else if (path.equals("/settings.do")) {
                send(ex, 200, "text/html; charset=utf-8", page("settings.html"));
            } else if (path.equals("/store.do")) {
                send(ex, 200, "text/html; charset=utf-8", page("store.html").replace("{{books}}", storeList()));
            } else if (path.equals("/statusping.do")) {
                send(ex, 200, "application/json", json.writeValueAsString(statusPing));
            } else if (path.startsWith("/covers/")) {
                File cover = new File(new File(data, "covers"), new File(path).getName());
                sendBytes(ex, cover.isFile() ? 200 : 404, path.endsWith(".png") ? "image/png" : "image/jpeg",
                        cover.isFile() ? Files.readAllBytes(cover.toPath()) : new byte[0], null);
            } else if (path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (LineDrops e) {
            drops = true;
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            if (!drops) {
                ex.close();
            }
        }
    }

    private String page(String name) throws IOException {
        return new String(Files.readAllBytes(new File(new File(data, "pages"), name).toPath()), StandardCharsets.UTF_8);
    }

    private String storeList() {
        StringBuilder sb = new StringBuilder();
        for (ObjectNode book : books.values()) {
            sb.append("<li>").append(book.get("title").asText()).append(" – ")
                    .append(book.get("authors").get(0).asText()).append("</li>\n");
        }
        return sb.toString();
    }

    private String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1].replace("\"", "");
                }
            }
        }
        return null;
    }

    private String currentUser(HttpExchange ex) {
        String user = userOf(cookie(ex, SESSION_COOKIE));
        if (user == null) {
            String token = cookie(ex, REMEMBER_ME_COOKIE);
            user = token == null ? null : rememberMe.get(token);
        }
        return user;
    }

    private void startSession(HttpExchange ex, String username) {
        String session = UUID.randomUUID().toString().replace("-", "");
        String remember = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, username);
        rememberMe.put(remember, username);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        ex.getResponseHeaders().add("Set-Cookie", REMEMBER_ME_COOKIE + "=" + remember + "; Path=/");
    }

    private void login(HttpExchange ex) throws IOException {
        JsonNode body = json.readTree(read(ex));
        ObjectNode user = users.get(body.path("username").asText());
        if (user != null && user.get("password").asText().equals(body.path("password").asText())) {
            startSession(ex, user.get("username").asText());
            send(ex, 200, "application/json", OPERATION_COMPLETED);
        } else {
            send(ex, 401, "application/json", "\"Bad credentials\"");
        }
    }

    private void logout(HttpExchange ex) throws IOException {
        String session = cookie(ex, SESSION_COOKIE);
        String remember = cookie(ex, REMEMBER_ME_COOKIE);
        if (session != null) {
            sessions.remove(session);
        }
        if (remember != null) {
            rememberMe.remove(remember);
        }
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        ex.getResponseHeaders().add("Set-Cookie", REMEMBER_ME_COOKIE + "=; Path=/; Max-Age=0");
        send(ex, 200, "application/json", OPERATION_COMPLETED);
    }

    private void createAccount(HttpExchange ex) throws IOException {
        JsonNode body = json.readTree(read(ex));
        String username = body.path("username").asText();
        if (username.isEmpty() || body.path("password").asText().isEmpty() || users.containsKey(username)) {
            send(ex, 400, "application/json", "\"Account could not be created\"");
            return;
        }
        ObjectNode user = json.createObjectNode();
        user.put("username", username);
        user.put("password", body.path("password").asText());
        user.put("email", body.path("email").asText());
        user.putArray("shelf");
        users.put(username, user);
        startSession(ex, username);
        send(ex, 200, "application/json", OPERATION_COMPLETED);
    }

    private void updateShelf(HttpExchange ex, String user, String customerBookId, String what) throws IOException {
        ObjectNode entry = user == null ? null : (ObjectNode) shelfEntry(user, customerBookId);
        if (entry == null) {
            send(ex, user == null ? 401 : 404, "application/json", "{}");
            return;
        }
        String body = read(ex).trim();
        if (what.equals("setreadingprogress")) {
            entry.put("readingProgress", Double.parseDouble(body));
            entry.put("readingProgressUpdated", gmt(new Date()));
        } else {
            entry.put("bookStatus", json.readTree(body).path("status").asText("normal"));
        }
        send(ex, 200, "application/json", OPERATION_COMPLETED);
    }

    static String gmt(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** The user's shelf in the shape of the app's CustomerBook, with fresh download tokens. */
    private ObjectNode shelfOf(String username) {
        ObjectNode response = json.createObjectNode();
        ArrayNode list = response.putArray("books");
        for (JsonNode entry : users.get(username).get("shelf")) {
            ObjectNode book = books.get(entry.get("bookId").asLong());
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new Object[] {username, book.get("id").asLong(), System.currentTimeMillis() + TOKEN_MILLIS});
            ObjectNode cb = list.addObject();
            cb.put("customerBookId", entry.get("customerBookId").asText());
            cb.put("bookStatus", entry.path("bookStatus").asText("normal"));
            cb.put("readingProgress", entry.path("readingProgress").asDouble(0));
            if (entry.has("readingProgressUpdated")) {
                cb.put("readingProgressUpdated", entry.get("readingProgressUpdated").asText());
            }
            cb.put("rating", 0);
            cb.put("remoteBookURI", base + "/download/" + token + "/" + book.get("file").asText());
            ObjectNode b = cb.putObject("book");
            b.put("id", book.get("id").asLong());
            for (String field : new String[] {"title", "description", "publisher", "format", "supplierId"}) {
                if (book.has(field)) {
                    b.put(field, book.get(field).asText());
                }
            }
            b.put("year", book.path("year").asInt());
            b.set("authors", book.get("authors"));
            String cover = base + "/covers/" + book.get("cover").asText();
            b.put("imageURL", cover);
            b.put("smallImageURL", cover);
            b.put("largeImageURL", cover);
            b.put("extraLargeImageURL", cover);
            ObjectNode format = b.putObject("defaultDownloadableFormat");
            format.put("name", book.get("formatName").asText());
            format.put("drm", book.path("drm").asText(""));
        }
        return response;
    }

    private void download(HttpExchange ex, String rest) throws IOException {
        Object[] grant = tokens.get(rest.split("/")[0]);
        if (grant == null || (Long) grant[2] < System.currentTimeMillis()) {
            send(ex, 200, "text/html; charset=utf-8", "Download token has expired");
            return;
        }
        ObjectNode book = books.get((Long) grant[1]);
        if (book.has("problem")) {
            send(ex, 200, "text/html; charset=utf-8", book.get("problem").asText());
            return;
        }
        if (book.path("gone").asBoolean()) {
            send(ex, 410, "text/html; charset=utf-8", "<html><body><h1>Boken finns inte längre</h1></body></html>");
            return;
        }
        String file = book.get("file").asText();
        byte[] bytes;
        String type;
        if (file.endsWith(".epub")) {
            bytes = epub(new File(data, book.get("source").asText()));
            type = "application/epub+zip";
        } else if (file.endsWith(".zip")) {
            bytes = audiobook(book.get("chapters"));
            type = "application/zip";
        } else {
            bytes = Files.readAllBytes(new File(data, book.get("source").asText()).toPath());
            type = "application/vnd.adobe.adept+xml";
        }
        if (book.path("dropsFirstConnection").asBoolean() && book.remove("dropsFirstConnection") != null) {
            // The line drops the first time, after half of the book has come. The answer is
            // chunked, so the client sees that it ends before its last chunk.
            ex.getResponseHeaders().set("Content-Type", type);
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + file);
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            out.write(bytes, 0, bytes.length / 2);
            out.flush();
            pause(500);
            throw new LineDrops();
        }
        sendBytes(ex, 200, type, bytes, file);
    }

    /** Packs a book's source folder as an EPUB: the mimetype first and stored, the rest deflated. */
    static byte[] epub(File folder) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            putStored(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
            List<File> files = new ArrayList<File>();
            collect(folder, files);
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(folder.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        java.util.Arrays.sort(children);
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, files);
            } else {
                files.add(f);
            }
        }
    }

    /**
     * A zip of MP3 files, one a chapter, each that many seconds of silence: MPEG-1 layer III
     * frames at 128 kbit/s and 44.1 kHz, 417 bytes and about 26 ms each.
     */
    static byte[] audiobook(JsonNode chapters) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            frame[3] = (byte) 0x64;
            for (JsonNode chapter : chapters) {
                int frames = (int) Math.ceil(chapter.get("seconds").asDouble() * 44100 / 1152);
                ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
                for (int i = 0; i < frames; i++) {
                    mp3.write(frame);
                }
                // MP3s are stored, not deflated, as they would not shrink.
                putStored(zip, chapter.get("name").asText(), mp3.toByteArray());
            }
        }
        return out.toByteArray();
    }

    /** Adds an entry whose bytes are stored as they are, not deflated. */
    private static void putStored(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(bytes.length);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(bytes);
        entry.setCrc(crc.getValue());
        zip.putNextEntry(entry);
        zip.write(bytes);
        zip.closeEntry();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String read(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        sendBytes(ex, status, type, body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] body, String attachment) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (attachment != null) {
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + attachment);
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                // Book files go out at about 80 kB/s, as over a slow phone connection.
                for (int i = 0; i < body.length; i += CHUNK) {
                    out.write(body, i, Math.min(CHUNK, body.length - i));
                    if (attachment != null) {
                        pause(50);
                    }
                }
            }
        }
    }
}
