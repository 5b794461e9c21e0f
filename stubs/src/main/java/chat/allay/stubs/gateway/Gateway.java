// Stands in for a self-hosted Allay gateway (reached with server.url and server.token), which cannot be had: a
// small HTTP server on 127.0.0.1 that serves the plugin's protocol (chat.allay.core.Protocol) and keeps everything
// in memory. Licences are always refused (LICENSE_INVALID) and billing answers unpaid; asks are played by Model.
// With --schematics DIR it serves that folder's files at /schematics/FILE, as the catalog's schematics.
// Start it alone with: java -cp allay-stubs.jar chat.allay.stubs.gateway.Gateway --port 8765 --token TOKEN
package chat.allay.stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/** The gateway stand-in: routes, token auth, the streamed asks and the per-user data. */
public final class Gateway implements AutoCloseable {
    private static final Pattern LICENSE = Pattern.compile("[^\\s.]+\\.\\S+");
    private static final int MAX_MEMORIES = 200;
    private static final int MAX_PINS = 10;

    private final HttpServer server;
    private final String token;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "gateway-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Ask> asks = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, List<Object>> agents = new ConcurrentHashMap<>();
    private final Map<String, String> exports = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> history = new ArrayList<>();
    /** The folder of the catalog's schematics, or null for none. */
    private Path schematics;
    private boolean panel;
    private long ids;

    /** A stand-in on 127.0.0.1:[port] (0 picks a free one) that takes [token] as Bearer. */
    public Gateway(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public Gateway start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What server.url is set to. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(option(args, "--port", System.getProperty("allay.gateway.port", "8765")));
        String token = option(args, "--token", System.getProperty("allay.gateway.token", "stand-in"));
        Gateway gateway = new Gateway(port, token).start();
        String schematics = option(args, "--schematics", null);
        if (schematics != null) gateway.schematics = Path.of(schematics).toAbsolutePath();
        System.out.println("Allay gateway stand-in on " + gateway.url() + " (server.token: " + token + ")");
        new CountDownLatch(1).await();
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return fallback;
    }

    // ---- routing ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("GET") && path.startsWith("/v1/exports/")) {
                String user = exports.get(path.substring("/v1/exports/".length()));
                if (user == null) error(exchange, 404, "NOT_FOUND", "this link has expired");
                else json(exchange, 200, user(user).export());
                return;
            }
            if (method.equals("GET") && path.startsWith("/schematics/")) {
                Path file = schematic(path.substring("/schematics/".length()));
                if (file == null) error(exchange, 404, "NOT_FOUND", "no such schematic");
                else {
                    byte[] bytes = Files.readAllBytes(file);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                return;
            }
            if (!path.startsWith("/v1/")) {
                error(exchange, 404, "NOT_FOUND", "no such route");
                return;
            }
            String refused = refused(exchange.getRequestHeaders().getFirst("Authorization"));
            if (refused != null) {
                error(exchange, 401, refused, refused.equals("LICENSE_INVALID") ? "licence refused (local stand-in)"
                    : refused.equals("LICENSE_REQUIRED") ? "a licence or server.token is needed" : "server.token is wrong");
                return;
            }
            String[] p = path.substring(4).split("/");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A call without a body (a DELETE, a POST with nothing to say) comes with an empty one.
            Map<String, Object> body = method.equals("GET") || text.isBlank() ? Map.of() : Json.object(text);
            route(exchange, method, p, body);
        } catch (IllegalArgumentException | ClassCastException e) {
            error(exchange, 400, "BAD_REQUEST", String.valueOf(e.getMessage()));
        } catch (IOException e) {
            // The client went away mid-answer.
        } catch (Exception e) {
            error(exchange, 500, "INTERNAL", e.toString());
        } finally {
            // Closed after the catches, so their error answers go out first.
            exchange.close();
        }
    }

    /** Why the Bearer is refused, or null for the token. A licence is never taken. */
    private String refused(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return "LICENSE_REQUIRED";
        String key = authorization.substring(7).trim();
        if (!token.isEmpty() && key.equals(token)) return null;
        return LICENSE.matcher(key).matches() ? "LICENSE_INVALID" : "TOKEN_INVALID";
    }

    @SuppressWarnings("unchecked")
    private void route(HttpExchange exchange, String method, String[] p, Map<String, Object> body) throws Exception {
        String route = method + " " + p[0] + "/" + p.length;
        switch (route) {
            case "POST chat/1" -> chat(exchange, body);
            case "GET runs/3" -> resume(exchange, p[1]);
            case "POST runs/4" -> {
                Ask ask = asks.get(p[1]);
                if (ask == null) error(exchange, 404, "RUN_NOT_FOUND", "no such run");
                else {
                    ask.result(p[3], body);
                    json(exchange, 204, null);
                }
            }
            case "POST runs/3" -> {
                Ask ask = asks.get(p[1]);
                if (ask != null) ask.cancel();
                json(exchange, 204, null);
            }
            case "GET billing/2" -> json(exchange, 200, unpaid());
            case "POST billing/2" -> error(exchange, 403, "PAYMENT_UNAVAILABLE", "this stand-in gateway takes no payments");
            case "POST admin/2" -> json(exchange, 200, init());
            case "POST history/1" -> {
                synchronized (history) {
                    history.addAll((List<Map<String, Object>>) body.getOrDefault("lines", List.of()));
                }
                json(exchange, 204, null);
            }
            case "DELETE history/1" -> {
                int deleted;
                synchronized (history) {
                    deleted = history.size();
                    history.clear();
                }
                json(exchange, 200, Map.of("deleted", deleted));
            }
            case "GET servers/5", "PUT servers/5" -> {
                String key = p[1] + "/" + p[3];
                if (method.equals("PUT")) {
                    agents.put(key, new ArrayList<>((List<Object>) body.getOrDefault("agents", List.of())));
                    json(exchange, 204, null);
                } else json(exchange, 200, Map.of("agents", agents.getOrDefault(key, List.of())));
            }
            default -> {
                if (p[0].equals("users") && p.length >= 2) user(exchange, method, p, body);
                else error(exchange, 404, "NOT_FOUND", "no such route");
            }
        }
    }

    // ---- asks ----

    private void chat(HttpExchange exchange, Map<String, Object> request) throws IOException {
        @SuppressWarnings("unchecked") Map<String, Object> from = (Map<String, Object>) request.get("user");
        if (from == null || request.get("message") == null) throw new IllegalArgumentException("user and message are needed");
        User user = user(String.valueOf(from.get("id")));
        Ask ask = new Ask(UUID.randomUUID().toString());
        // "break …" cuts the first stream after a few frames, as a lost connection would; the run goes on.
        if (String.valueOf(request.get("message")).startsWith("break ")) ask.cut = 4;
        asks.put(ask.id, ask);
        ask.frame("run", Map.of("run_id", ask.id, "resumable", true));
        int turn = user.turn(String.valueOf(request.get("message")));
        pool.submit(() -> {
            try {
                Model.play(ask, request, turn, this::catalog);
                if (!ask.failed && !ask.cancelled) ask.frame("done", Map.of());
            } catch (Exception e) {
                if (!ask.cancelled) ask.frame("error", Map.of("error", Map.of("code", "AI_REQUEST_FAILED", "message", String.valueOf(e.getMessage()))));
            } finally {
                ask.end();
            }
        });
        stream(exchange, ask, 0);
    }

    private void resume(HttpExchange exchange, String id) throws IOException {
        Ask ask = asks.get(id);
        if (ask == null) {
            error(exchange, 404, "RUN_NOT_FOUND", "no such run");
            return;
        }
        String last = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        stream(exchange, ask, last == null ? 0 : Integer.parseInt(last.trim()));
    }

    /** Writes the frames of [ask] from index [from] as they come. */
    private void stream(HttpExchange exchange, Ask ask, int from) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        int sent = 0;
        try {
            for (int i = from; ; ) {
                String frame = ask.next(i);
                if (frame == null) break;
                if (frame.isEmpty()) frame = ": waiting\n\n";
                else i++;
                out.write(frame.getBytes(StandardCharsets.UTF_8));
                out.flush();
                if (ask.cut > 0 && ++sent >= ask.cut) {
                    ask.cut = 0;
                    break;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.close();
    }

    /** One ask: its frames, kept for a resume, and the tool calls waiting for results. */
    static final class Ask {
        final String id;
        private final List<String> frames = new ArrayList<>();
        private final Map<String, CompletableFuture<Map<String, Object>>> results = new ConcurrentHashMap<>();
        private boolean over;
        volatile boolean failed;
        volatile boolean cancelled;
        /** Frames after which the next stream is cut; 0 for never. */
        volatile int cut;

        Ask(String id) {
            this.id = id;
        }

        synchronized void frame(String event, Object data) {
            if (event.equals("error")) failed = true;
            frames.add("id: " + (frames.size() + 1) + "\nevent: " + event + "\ndata: " + Json.write(data) + "\n\n");
            notifyAll();
        }

        synchronized void end() {
            over = true;
            notifyAll();
        }

        /** Frame [index], waiting for it; "" after a quiet while, null once the ask is over. */
        synchronized String next(int index) throws InterruptedException {
            if (index >= frames.size() && !over) wait(15_000);
            if (index < frames.size()) return frames.get(index);
            return over ? null : "";
        }

        /** Calls a client tool and waits for what it returns. */
        Map<String, Object> call(String call, String name, Map<String, Object> args) throws InterruptedException {
            CompletableFuture<Map<String, Object>> result = results.computeIfAbsent(call, k -> new CompletableFuture<>());
            frame("tool_call", Map.of("id", call, "name", name, "arguments", args));
            try {
                return result.get(120, TimeUnit.SECONDS);
            } catch (ExecutionException | TimeoutException e) {
                throw new IllegalStateException("no result for " + name);
            }
        }

        void result(String call, Map<String, Object> body) {
            results.computeIfAbsent(call, k -> new CompletableFuture<>()).complete(body);
        }

        void cancel() {
            cancelled = true;
            results.values().forEach(r -> r.cancel(true));
            end();
        }
    }

    // ---- the catalog's schematics ----

    /** The file called [name] in the schematics folder, or null. */
    private Path schematic(String name) {
        if (schematics == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        Path file = schematics.resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    /** What the catalog says of the schematic file [name] (id, url, sha256, bytes), or null when there is none. */
    private Map<String, Object> catalog(String name) {
        try {
            Path file = schematic(name);
            if (file == null) return null;
            byte[] bytes = Files.readAllBytes(file);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
            return Map.of("id", name.replaceFirst("\\.[^.]*$", ""), "url", url() + "/schematics/" + name, "sha256", sha.toString(), "bytes", bytes.length);
        } catch (IOException | java.security.NoSuchAlgorithmException e) {
            return null;
        }
    }

    // ---- billing and the panel ----

    private static Map<String, Object> unpaid() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("billing", true);
        status.put("license_id", null);
        status.put("linked", false);
        status.put("active", false);
        status.put("paid_until", null);
        status.put("plan", null);
        status.put("renews", false);
        status.put("quota", null);
        status.put("last_payment_at", null);
        return status;
    }

    private synchronized Map<String, Object> init() {
        // The first link sets the panel up; once it has an account, each link sets a new password.
        String state = panel ? "recovery" : "link";
        panel = true;
        return Map.of("state", state, "url", url() + "/panel/" + UUID.randomUUID());
    }

    // ---- per user ----

    private User user(String id) {
        return users.computeIfAbsent(id, User::new);
    }

    @SuppressWarnings("unchecked")
    private void user(HttpExchange exchange, String method, String[] p, Map<String, Object> body) throws IOException {
        String id = p[1];
        String what = p.length > 2 ? p[2] : "";
        if (p.length == 2 && method.equals("DELETE")) {
            users.remove(id);
            agents.keySet().removeIf(key -> key.endsWith("/" + id));
            synchronized (history) {
                history.removeIf(line -> id.equals(line.get("user")));
            }
            json(exchange, 204, null);
            return;
        }
        User user = user(id);
        synchronized (user) {
            switch (method + " " + what + "/" + p.length) {
                case "GET memories/3" -> json(exchange, 200, Map.of("memories", user.memories));
                case "POST memories/3" -> {
                    if (user.memories.size() >= MAX_MEMORIES) error(exchange, 409, "MEMORY_FULL", "too many memories");
                    else json(exchange, 200, user.remember(body, "m" + nextId()));
                }
                case "DELETE memories/3" -> {
                    user.memories.clear();
                    json(exchange, 204, null);
                }
                case "PATCH memories/4", "DELETE memories/4" -> {
                    Map<String, Object> memory = user.memory(p[3]);
                    if (memory == null) error(exchange, 404, "NOT_FOUND", "no such memory");
                    else if (method.equals("DELETE")) {
                        user.memories.remove(memory);
                        json(exchange, 204, null);
                    } else if (Boolean.TRUE.equals(body.get("pinned")) && !Boolean.TRUE.equals(memory.get("pinned"))
                        && user.memories.stream().filter(m -> Boolean.TRUE.equals(m.get("pinned"))).count() >= MAX_PINS) {
                        error(exchange, 409, "MEMORY_PINS_FULL", "too many pinned memories");
                    } else {
                        for (String key : List.of("pinned", "text", "title", "tags")) if (body.containsKey(key)) memory.put(key, body.get(key));
                        json(exchange, 200, memory);
                    }
                }
                case "DELETE session/3" -> {
                    user.turns.clear();
                    json(exchange, 204, null);
                }
                case "GET state/3" -> json(exchange, 200, java.util.Collections.singletonMap("state", user.state));
                case "PUT state/3" -> {
                    user.state = (Map<String, Object>) body.get("state");
                    json(exchange, 204, null);
                }
                case "POST deaths/3" -> {
                    user.deaths.add(body);
                    json(exchange, 204, null);
                }
                case "GET consent/3" -> json(exchange, 200, Map.of("state", user.consent));
                case "PUT consent/3" -> {
                    user.consent = String.valueOf(body.getOrDefault("state", "missing"));
                    if (body.get("age") != null) user.age = ((Number) body.get("age")).intValue();
                    json(exchange, 204, null);
                }
                case "PUT privacy/3" -> {
                    user.full = Boolean.TRUE.equals(body.get("full"));
                    json(exchange, 204, null);
                }
                case "POST export/3" -> {
                    String code = UUID.randomUUID().toString();
                    exports.put(code, id);
                    json(exchange, 200, Map.of("url", url() + "/v1/exports/" + code,
                        "expires_at", Instant.now().plus(24, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()));
                }
                default -> error(exchange, 404, "NOT_FOUND", "no such route");
            }
        }
    }

    private synchronized long nextId() {
        return ++ids;
    }

    /** What is kept about one user. */
    private static final class User {
        final String id;
        final List<Map<String, Object>> memories = new ArrayList<>();
        final List<Object> deaths = new ArrayList<>();
        final List<String> turns = new ArrayList<>();
        Map<String, Object> state;
        String consent = "missing";
        Integer age;
        boolean full;

        User(String id) {
            this.id = id;
        }

        /** Adds one message to the conversation; its number in it. */
        synchronized int turn(String message) {
            turns.add(message);
            return turns.size();
        }

        Map<String, Object> remember(Map<String, Object> body, String id) {
            Map<String, Object> memory = new LinkedHashMap<>();
            memory.put("id", id);
            memory.put("text", body.getOrDefault("text", ""));
            memory.put("title", body.get("title"));
            memory.put("tags", body.getOrDefault("tags", List.of()));
            memory.put("pinned", false);
            memory.put("place", body.get("place"));
            memory.put("kind", body.get("place") == null ? "fact" : "place");
            memories.add(memory);
            return memory;
        }

        Map<String, Object> memory(String id) {
            return memories.stream().filter(m -> id.equals(m.get("id"))).findFirst().orElse(null);
        }

        synchronized Map<String, Object> export() {
            Map<String, Object> all = new LinkedHashMap<>();
            all.put("user", id);
            all.put("memories", memories);
            all.put("state", state);
            all.put("deaths", deaths);
            all.put("conversation", turns);
            all.put("consent", consent);
            all.put("age", age);
            all.put("full_privacy", full);
            return all;
        }
    }

    // ---- answers ----

    private static void json(HttpExchange exchange, int status, Object body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void error(HttpExchange exchange, int status, String code, String message) {
        try {
            json(exchange, status, Map.of("error", Map.of("code", code, "message", message)));
        } catch (IOException | RuntimeException e) {
            // Headers already went out: nothing more to say.
        }
    }
}
