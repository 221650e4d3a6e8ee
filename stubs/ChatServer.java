// Stand-in for the 群聊 chat server, which can't be had here: a small working one on the JDK alone.
// Users, conversations, messages and uploaded files live in memory. Run: java stubs/ChatServer.java [port] [page file]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

public class ChatServer {
    record User(String id, String name) {}
    record Upload(String id, String name, String mime, byte[] data) {}
    record Msg(String id, String convId, User from, String text, List<Upload> files) {}
    static final class Conv {
        final String id; final String name; final List<Msg> msgs = new ArrayList<>();
        Conv(String id, String name) { this.id = id; this.name = name; }
    }

    private final HttpServer http;
    private final Path page;
    private final Map<String, User> users = new HashMap<>();          // name → user
    private final Map<String, User> tokens = new HashMap<>();         // token → user
    private final Map<String, Conv> convs = new LinkedHashMap<>();
    private final Map<String, Integer> readUpTo = new HashMap<>();    // userId|convId → messages read
    private final Map<String, Upload> files = new HashMap<>();
    private final List<BlockingQueue<String>> listeners = new CopyOnWriteArrayList<>();
    private int seq = 0;

    public ChatServer(int port, Path page) throws IOException {
        this.page = page;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
    }

    public int start() { http.start(); return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public static void main(String[] a) throws IOException {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 8080;
        Path page = Path.of(a.length > 1 ? a[1] : "src/main/assets/www/index.html");
        System.out.println("ChatServer on http://127.0.0.1:" + new ChatServer(port, page).start() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex);
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (path) {
                case "/", "/index.html", "/api/page" -> { send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(page)); return; }
                case "/api/version" -> { json(ex, 200, "{\"ok\":true,\"v\":" + q(sha1Hex16(Files.readAllBytes(page))) + "}"); return; }
                case "/api/login" -> { json(ex, 200, login(q.getOrDefault("name", "").trim())); return; }
            }
            String tok = Optional.ofNullable(ex.getRequestHeaders().getFirst("x-session")).orElse(q.getOrDefault("s", ""));
            User me;
            synchronized (this) { me = tokens.get(tok); }
            if (me == null) { json(ex, 401, "{\"ok\":false,\"error\":\"未登录\"}"); return; }
            switch (path) {
                case "/api/events" -> events(ex, me);
                case "/api/conversations" -> json(ex, 200, conversations(me));
                case "/api/messages" -> json(ex, 200, messages(me, q.getOrDefault("conv", "")));
                case "/api/send" -> json(ex, 200, post(me, q, new String(body, StandardCharsets.UTF_8)));
                case "/api/upload" -> json(ex, 200, upload(q, body));
                case "/api/file" -> {
                    Upload f;
                    synchronized (this) { f = files.get(q.getOrDefault("id", "")); }
                    if (f == null) json(ex, 404, "{\"ok\":false,\"error\":\"没有这个文件\"}");
                    else send(ex, 200, f.mime(), f.data());
                }
                default -> json(ex, 404, "{\"ok\":false,\"error\":\"没有这个接口\"}");
            }
        } catch (Exception e) {
            json(ex, 500, "{\"ok\":false,\"error\":" + q(String.valueOf(e)) + "}");
        }
    }

    private synchronized String login(String name) {
        if (name.isEmpty()) return "{\"ok\":false,\"error\":\"名字不能为空\"}";
        User u = users.computeIfAbsent(name, n -> new User("u" + (users.size() + 1), n));
        String tok = UUID.randomUUID().toString();
        tokens.put(tok, u);
        return "{\"ok\":true,\"token\":" + q(tok) + ",\"me\":" + user(u) + "}";
    }

    private synchronized String conversations(User me) {
        StringJoiner out = new StringJoiner(",", "{\"conversations\":[", "]}");
        for (Conv c : convs.values()) {
            int unread = 0;
            for (Msg m : c.msgs.subList(readUpTo.getOrDefault(me.id() + "|" + c.id, 0), c.msgs.size()))
                if (!m.from().id().equals(me.id())) unread++;
            Msg last = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
            out.add("{\"id\":" + q(c.id) + ",\"name\":" + q(c.name) + ",\"unread\":" + unread + ",\"last\":"
                + (last == null ? "null" : "{\"text\":" + q(last.text()) + ",\"hasFiles\":" + !last.files().isEmpty() + "}") + "}");
        }
        return out.toString();
    }

    private synchronized String messages(User me, String convId) {
        Conv c = convs.get(convId);
        if (c == null) return "{\"ok\":false,\"error\":\"没有这个会话\"}";
        readUpTo.put(me.id() + "|" + c.id, c.msgs.size());
        StringJoiner out = new StringJoiner(",", "{\"ok\":true,\"name\":" + q(c.name) + ",\"messages\":[", "]}");
        for (Msg m : c.msgs) out.add(message(m));
        return out.toString();
    }

    private String post(User me, Map<String, String> q, String text) {
        String convId = q.getOrDefault("conv", "").trim();
        List<Upload> fs = new ArrayList<>();
        String m;
        synchronized (this) {
            for (String id : q.getOrDefault("file", "").split(",")) if (files.containsKey(id)) fs.add(files.get(id));
            if (convId.isEmpty() || (text.isBlank() && fs.isEmpty())) return "{\"ok\":false,\"error\":\"会话或内容为空\"}";
            Conv c = convs.computeIfAbsent(convId, id -> new Conv(id, q.getOrDefault("name", id)));
            Msg msg = new Msg("m" + (++seq), c.id, me, text, fs);
            c.msgs.add(msg);
            readUpTo.put(me.id() + "|" + c.id, c.msgs.size());
            m = message(msg);
        }
        for (BlockingQueue<String> l : listeners) l.offer("event: message\ndata: " + m + "\n\n");
        return "{\"ok\":true,\"message\":" + m + "}";
    }

    private synchronized String upload(Map<String, String> q, byte[] body) {
        if (body.length == 0) return "{\"ok\":false,\"error\":\"文件是空的\"}";
        Upload f = new Upload("f" + (files.size() + 1), q.getOrDefault("name", "file"),
            q.getOrDefault("mime", "application/octet-stream"), body);
        files.put(f.id(), f);
        return "{\"ok\":true,\"file\":" + file(f) + "}";
    }

    // SSE: hello, then every new message; a comment line keeps the connection alive.
    private void events(HttpExchange ex, User me) throws IOException {
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        listeners.add(queue);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            String next = "event: hello\ndata: {\"me\":" + user(me) + "}\n\n";
            while (true) {
                out.write(next.getBytes(StandardCharsets.UTF_8));
                out.flush();
                String e = queue.poll(25, TimeUnit.SECONDS);
                next = e != null ? e : ": keep-alive\n\n";
            }
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            listeners.remove(queue);
        }
    }

    private static String user(User u) { return "{\"id\":" + q(u.id()) + ",\"name\":" + q(u.name()) + "}"; }
    private static String file(Upload f) {
        return "{\"id\":" + q(f.id()) + ",\"name\":" + q(f.name()) + ",\"mime\":" + q(f.mime()) + ",\"size\":" + f.data().length + "}";
    }
    private static String message(Msg m) {
        StringJoiner fs = new StringJoiner(",", "[", "]");
        for (Upload f : m.files()) fs.add(file(f));
        return "{\"id\":" + q(m.id()) + ",\"convId\":" + q(m.convId()) + ",\"from\":" + user(m.from())
            + ",\"text\":" + q(m.text()) + ",\"files\":" + fs + "}";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String sha1Hex16(byte[] data) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(data)) b.append(String.format("%02x", x & 0xff));
        return b.substring(0, 16);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }
}
