/*
 * Stand-in for the signage server that the Android TV player pairs with and takes its commands from.
 * One JDK-only file: start it with `java stubs/server/SignageServer.java --port N --data DIR`, or use it
 * in-process (new SignageServer(port, dataDir).start(), port(), stop()). It binds to 127.0.0.1 only.
 *
 * Serves, from the data folder (files.json + files/, playlists.json, schedules.json) and from what the
 * devices sent:
 *   GET  /api/Android/Assign?deviceId=            a pairing code and the time left for that device
 *   POST /androidToken                            a token for a paired device's user and private code
 *   GET  /api/Client/ClientService/GetSynchDataAsync/{ctx}   machine, monitors and their playlist, schedules
 *   GET  /api/File/GetFile/{id}                   the bytes of a file of files.json
 *   GET  /rss/{fileName}                          an RSS file of files.json (for a ticker's Url "{server}/rss/...")
 *   POST the device's reports (GetMachineData, GetScheduleData, PostLocalData, ImageCache/Post, ...): recorded
 *   /signalr/{connect,poll,send,abort}            the hub over the long-polling transport of stubs/signalr
 *   /operator ...                                 pair a device by its code, assign a playlist, send hub commands,
 *                                                 list what devices posted (HTML page at /operator)
 * A string "{server}" in the data is replaced with the address the device used to reach this server.
 * The paired devices, the tokens issued to them and their screens are written to devices.json in the data folder
 * whenever they change and read back when a server is made on that folder, so a restarted server knows them.
 */
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class SignageServer {

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path data = Path.of("stubs/server/data");
        long codeTtl = 300;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--data": data = Path.of(value); break;
                case "--code-ttl": codeTtl = Long.parseLong(value); break;
                default: throw new IllegalArgumentException("options: --port N --data DIR [--code-ttl SECONDS]");
            }
        }
        SignageServer server = new SignageServer(port, data).codeTtl(codeTtl).start();
        System.out.println("Signage stand-in server at " + server.url() + " (data " + data.toAbsolutePath()
                + "), operator page " + server.url() + "/operator");
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- state

    static final class Monitor {
        String handler, title, screenId;
        Integer playlistId;
        boolean primary = true;
    }

    static final class Device {
        String id, code, user, location, key, userId, physicalAddress;
        long codeExpires, pairedAt, lastProbe;
        boolean paired;
        int category;
        Integer androidMode, rotation;
        List<Object> pendingConnect;
        Map<String, Object> machine = new LinkedHashMap<>();
        Object machineSchedule;
        List<String> tokens = new ArrayList<>();
        List<Monitor> monitors = new ArrayList<>();

        Device(String id) {
            this.id = id;
        }

        Monitor primary() {
            return monitors.get(0);
        }
    }

    static final class Conn {
        final String id = UUID.randomUUID().toString();
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
        String deviceId, base;
        boolean temporary;
        volatile long lastSeen = System.currentTimeMillis();
        volatile boolean closed;
    }

    private static final String CLOSED = "\u0000closed";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Path data;
    private int port;
    private long codeTtlSeconds = 300;
    private final long pollHoldMillis = 15_000;
    private HttpServer http;
    private ExecutorService pool;
    private final Object lock = new Object();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, String> codeOwners = new LinkedHashMap<>();
    private final Map<String, Conn> conns = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> posts = new ArrayList<>();

    public SignageServer(int port, Path dataDir) {
        this.port = port;
        this.data = dataDir;
        load();
    }

    /** How long a pairing code stays valid. */
    public SignageServer codeTtl(long seconds) {
        this.codeTtlSeconds = seconds;
        return this;
    }

    /** Starts; after stop() it starts again on the same port with the same devices (as a new server on the folder does). */
    public synchronized SignageServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "signage-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        port = http.getAddress().getPort();
        return this;
    }

    /** Stops serving; hub connections are forgotten as by a real restart, devices and tokens are kept. */
    public synchronized void stop() {
        if (http == null) return;
        for (Conn c : conns.values()) close(c);
        conns.clear();
        http.stop(0);
        pool.shutdownNow();
        http = null;
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    // ---------------------------------------------------------------- operator API (also behind /operator)

    /** Pairs the device showing this code; pushes ConnectAndroidDevice now, or when it registers temporarily. */
    public boolean pair(String code, String user, String location, String key, int category) {
        synchronized (lock) {
            Device d = code == null ? null : devices.get(codeOwners.get(code.trim().toUpperCase()));
            if (d == null || d.code == null || !d.code.equalsIgnoreCase(code.trim()) || d.codeExpires < now())
                throw new IllegalArgumentException("no device shows the code " + code + " (unknown, used or expired)");
            if (user == null || user.isBlank() || key == null || key.isBlank())
                throw new IllegalArgumentException("user and key are required");
            d.code = null;
            d.paired = true;
            d.pairedAt = now();
            d.user = user;
            d.userId = UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString();
            d.location = location;
            d.key = key;
            d.category = category;
            if (d.monitors.isEmpty()) {
                Monitor m = new Monitor();
                m.handler = UUID.randomUUID().toString();
                m.title = location;
                d.monitors.add(m);
            }
            d.pendingConnect = List.of(user, location == null ? "" : location, key, (long) category);
            boolean delivered = false;
            for (Conn c : liveConns(d.id, true)) {
                push(c, "ConnectAndroidDevice", d.pendingConnect);
                delivered = true;
            }
            if (delivered) d.pendingConnect = null;
            save();
            return delivered;
        }
    }

    /** Assigns a playlist (null: none) to the device's primary monitor and pushes ChangeScreen. */
    public int assign(String device, Integer playlistId) {
        synchronized (lock) {
            Device d = paired(device);
            Map<String, Object> playlist = playlistId == null ? null : findPlaylist(playlistId);
            if (playlistId != null && playlist == null)
                throw new IllegalArgumentException("no playlist " + playlistId + " in playlists.json");
            Monitor m = d.primary();
            m.playlistId = playlistId;
            save();
            return playlist == null ? pushScreen(d, m, "Playlist removed", "No playlist is assigned to " + m.title)
                    : pushScreen(d, m, "Playlist assigned", "Playlist " + ci(playlist, "PlaylistTitle") + " is assigned to " + m.title);
        }
    }

    /** Renames the device's primary monitor and pushes ChangeScreen. */
    public int renameScreen(String device, String title) {
        synchronized (lock) {
            Device d = paired(device);
            d.primary().title = title;
            save();
            return pushScreen(d, d.primary(), "Screen renamed to " + title, "The screen is now called " + title);
        }
    }

    /**
     * Sends a hub command to the device's live connections (or to one connection, by its id). argsJson is a
     * JSON array; an object {"$playlist": id} or {"$schedule": id} in it becomes that playlist or schedule as
     * the device reads it. Returns the number of connections it went to.
     */
    public int send(String deviceOrConnection, String method, String argsJson) {
        if (method == null || method.isBlank()) throw new IllegalArgumentException("method is required");
        Object parsed = argsJson == null || argsJson.isBlank() ? new ArrayList<>() : parseJson(argsJson);
        List<?> args = parsed instanceof List ? (List<?>) parsed : List.of(parsed);
        synchronized (lock) {
            Conn only = conns.get(String.valueOf(deviceOrConnection));
            Device d = only != null ? devices.get(only.deviceId) : resolve(deviceOrConnection);
            if (only == null && d == null) throw new IllegalArgumentException("unknown device " + deviceOrConnection);
            if (d != null) noteCommand(d, method, args);
            save();
            List<Conn> targets = only != null ? List.of(only) : commandConns(d);
            for (Conn c : targets) {
                List<Object> a = new ArrayList<>();
                for (Object o : args) a.add(expandRefs(o, d, c.base));
                push(c, method, a);
            }
            return targets.size();
        }
    }

    /** What devices posted (REST bodies and hub invokes), oldest first; device null: all devices. */
    public List<Map<String, Object>> posts(String device) {
        synchronized (lock) {
            Device d = device == null || device.isBlank() ? null : resolve(device);
            if (device != null && !device.isBlank() && d == null) return new ArrayList<>();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> p : posts) if (d == null || d.id.equals(p.get("Device"))) out.add(p);
            return out;
        }
    }

    /** The devices as the operator sees them. */
    public List<Map<String, Object>> devices() {
        synchronized (lock) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Device d : devices.values()) out.add(summary(d));
            return out;
        }
    }

    /** One device by its id, pairing code, physical address or user; null when none. */
    public Map<String, Object> device(String key) {
        synchronized (lock) {
            Device d = resolve(key);
            return d == null ? null : summary(d);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        Path file;

        static Reply of(Object jsonValue) {
            return text(SignageServer.json(jsonValue), "application/json; charset=utf-8");
        }

        static Reply text(String text, String type) {
            Reply r = new Reply();
            r.body = text.getBytes(StandardCharsets.UTF_8);
            r.type = type;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), form(ex.getRequestURI().getRawQuery()),
                    ex.getRequestBody().readAllBytes(), ex.getRequestHeaders(), "http://" + (host == null ? "127.0.0.1:" + port : host));
        } catch (Exception e) {
            int status = e instanceof HttpError ? ((HttpError) e).status : e instanceof IllegalArgumentException ? 400
                    : e instanceof IllegalStateException ? 409 : 500;
            if (status == 500) e.printStackTrace();
            reply = Reply.of(Map.of("error", String.valueOf(status == 500 ? e : e.getMessage())));
            reply.status = status;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        try (OutputStream out = ex.getResponseBody()) {
            if (reply.file != null) {
                ex.sendResponseHeaders(reply.status, Files.size(reply.file));
                Files.copy(reply.file, out);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
                out.write(reply.body);
            }
        }
    }

    private static final List<String> RECORDED = List.of(
            "/api/Client/ClientService/GetMachineData/", "/api/Client/ClientService/GetScheduleData/",
            "/api/Client/ClientService/rotate-screen", "/api/Client/ClientService/notify-web-client-with-connected-device",
            "/api/Monitor/add-actual-monitors", "/api/Machine/ReportMachineError", "/api/Machine/UpdateMachineTitle",
            "/api/Monitor/UpdateMonitorTitle", "/api/Monitor/Machine/PostLocalData/", "/api/Monitor/UpdateMonitorProfile",
            "/api/Machine/UpdatePhysicalAddress", "/ImageCache/Post");

    private Reply route(String method, String path, Map<String, String> q, byte[] body, Headers headers, String base) {
        if (path.matches("/signalr(/signalr)?/(connect|poll|send|abort)"))
            return hubRequest(path.substring(path.lastIndexOf('/') + 1), q, body, base);
        if (path.equals("/") || path.equals("/operator") || path.startsWith("/operator/")) return operator(method, path, q, body);
        if (method.equals("GET")) {
            if (path.equals("/api/Android/Assign")) return Reply.of(assignCode(q.get("deviceId")));
            if (path.startsWith("/api/Client/ClientService/GetSynchDataAsync/")) {
                synchronized (lock) {
                    return Reply.of(syncPackage(authorized(headers), base));
                }
            }
            if (path.startsWith("/api/File/GetFile/")) {
                authorized(headers);
                return fileReply(fileBy("Id", decode(path.substring("/api/File/GetFile/".length()))));
            }
            if (path.startsWith("/rss/")) return fileReply(fileBy("FileName", decode(path.substring("/rss/".length()))));
        }
        if (method.equals("POST")) {
            if (path.equals("/androidToken")) return token(form(new String(body, StandardCharsets.UTF_8)));
            if (RECORDED.stream().anyMatch(path::startsWith)) return record(path, q, body, headers);
        }
        throw new HttpError(404, "no such endpoint: " + method + " " + path);
    }

    // ---------------------------------------------------------------- REST

    private Map<String, Object> assignCode(String deviceId) {
        if (deviceId == null || deviceId.isBlank()) throw new IllegalArgumentException("deviceId is required");
        synchronized (lock) {
            Device d = devices.computeIfAbsent(deviceId, Device::new);
            if (d.code == null || d.codeExpires <= now()) {
                String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
                StringBuilder code = new StringBuilder();
                while (code.length() < 6 || codeOwners.containsKey(code.toString())) {
                    if (code.length() == 6) code.setLength(0);
                    code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
                }
                d.code = code.toString();
                d.codeExpires = now() + codeTtlSeconds * 1000;
                codeOwners.put(d.code, d.id);
            }
            long left = (d.codeExpires - now() + 999) / 1000;
            return obj("Code", d.code, "TimeLeft", String.format("%02d:%02d:%02d", left / 3600, left / 60 % 60, left % 60));
        }
    }

    private Reply token(Map<String, String> f) {
        if (!"password".equals(f.get("grant_type"))) throw new HttpError(400, "unsupported_grant_type");
        synchronized (lock) {
            Device found = null;
            for (Device d : devices.values()) {
                if (d.paired && d.user.equals(f.get("username")) && d.key.equals(f.get("private_code"))
                        && (found == null || d.pairedAt > found.pairedAt)) found = d;
            }
            if (found == null) throw new HttpError(400, "invalid_grant");
            String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            found.tokens.add(token);
            while (found.tokens.size() > 20) found.tokens.remove(0);
            save();
            ZonedDateTime issued = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
            return Reply.of(obj("access_token", token, "token_type", "bearer", "expires_in", 86399L,
                    "refresh_token", UUID.randomUUID().toString().replace("-", ""), "roles", "Android", "UserId", found.userId,
                    ".issued", DateTimeFormatter.RFC_1123_DATE_TIME.format(issued),
                    ".expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(issued.plusSeconds(86399))));
        }
    }

    private Device authorized(Headers headers) {
        String value = headers.getFirst("Authorization");
        Device d = value == null ? null : byToken(value.replaceFirst("(?i)^bearer\\s+", "").trim());
        if (d == null) throw new HttpError(401, "a valid bearer token is required");
        return d;
    }

    private Device byToken(String token) {
        synchronized (lock) {
            for (Device d : devices.values()) if (d.tokens.contains(token)) return d;
            return null;
        }
    }

    private Map<String, Object> syncPackage(Device d, String base) {
        List<Object> monitors = new ArrayList<>();
        for (Monitor m : d.monitors) monitors.add(monitorJson(d, m, base));
        return obj("MachinePhysicalAddress", d.physicalAddress, "LastUpdated", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                "ActiveSchedules", schedulesFor(d, base), "MonitorProfiles", monitors);
    }

    private Reply record(String path, Map<String, String> q, byte[] body, Headers headers) {
        String text = new String(body, StandardCharsets.UTF_8);
        Object parsed;
        try {
            parsed = text.isBlank() ? null : parseJson(text);
        } catch (RuntimeException e) {
            parsed = text;
        }
        Map<String, Object> b = parsed instanceof Map ? castMap(parsed) : Map.of();
        synchronized (lock) {
            // UpdateMonitorProfile is the one report the app sends without a token: its body names the machine.
            Device d = path.equals("/api/Monitor/UpdateMonitorProfile") && headers.getFirst("Authorization") == null
                    ? byAddress(str(ci(b, "MachinePhysicalAddress"))) : authorized(headers);
            if (d != null && path.equals("/api/Machine/UpdateMachineTitle") && ci(b, "NewTitle") != null)
                d.location = str(ci(b, "NewTitle"));
            if (d != null && path.equals("/api/Monitor/UpdateMonitorTitle"))
                for (Monitor m : d.monitors) if (m.handler.equals(ci(b, "MonitorHandler"))) m.title = str(ci(b, "Title"));
            if (d != null && path.startsWith("/api/Client/ClientService/GetScheduleData/")) d.machineSchedule = parsed;
            if (d != null && path.equals("/api/Machine/UpdatePhysicalAddress")) {
                if (d.physicalAddress != null && !d.physicalAddress.equals(ci(b, "OldPhysicalAddress")))
                    throw new HttpError(409, "the machine's address is " + d.physicalAddress);
                d.physicalAddress = str(ci(b, "NewPhysicalAddress"));
            }
            if (d != null && path.equals("/api/Client/ClientService/rotate-screen"))
                d.machine.put("ReportedRotationMode", q.get("screenRotationMode"));
            addPost(d, path, q, parsed);
            if (path.startsWith("/api/Machine/Update") || path.equals("/api/Monitor/UpdateMonitorTitle")) save();
        }
        return new Reply();
    }

    private Reply fileReply(Map<String, Object> meta) {
        if (meta == null) throw new HttpError(404, "no such file");
        Reply r = new Reply();
        r.file = data.resolve("files").resolve(str(meta.get("FileName")));
        if (!Files.isRegularFile(r.file)) throw new HttpError(404, "file missing on disk: " + r.file.getFileName());
        String name = r.file.getFileName().toString().toLowerCase();
        r.type = Map.of("png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
                "pdf", "application/pdf", "mp4", "video/mp4", "xml", "application/rss+xml; charset=utf-8",
                "html", "text/html; charset=utf-8").getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        return r;
    }

    // ---------------------------------------------------------------- hub

    private Reply hubRequest(String action, Map<String, String> q, byte[] body, String base) {
        sweep();
        String token = q.get("access_token");
        Device d = token == null || token.isEmpty() ? null : byToken(token);
        if (token != null && !token.isEmpty() && d == null) throw new HttpError(401, "unknown access token");
        if (action.equals("connect")) {
            Conn c = new Conn();
            c.deviceId = d == null ? null : d.id;
            c.base = base;
            conns.put(c.id, c);
            return Reply.of(Map.of("ConnectionId", c.id));
        }
        Conn c = conns.get(String.valueOf(q.get("connectionId")));
        if (c == null || c.closed) throw new HttpError(404, "unknown connection");
        c.lastSeen = System.currentTimeMillis();
        if (action.equals("poll")) {
            List<String> messages = new ArrayList<>();
            try {
                String first = c.queue.poll(pollHoldMillis, TimeUnit.MILLISECONDS);
                if (first != null) messages.add(first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            c.queue.drainTo(messages);
            c.lastSeen = System.currentTimeMillis();
            if (c.closed || messages.contains(CLOSED)) throw new HttpError(404, "connection closed");
            return Reply.text("[" + String.join(",", messages) + "]", "application/json; charset=utf-8");
        }
        if (action.equals("send")) {
            Map<String, Object> msg = castMap(parseJson(new String(body, StandardCharsets.UTF_8)));
            Map<String, Object> out = obj("I", msg.get("I"));
            try {
                out.put("R", invoke(c, str(msg.get("M")), castList(msg.get("A"))));
            } catch (RuntimeException e) {
                out.put("E", e.getMessage());
            }
            return Reply.of(out);
        }
        close(c);
        conns.remove(c.id);
        return new Reply();
    }

    private Object invoke(Conn c, String method, List<Object> args) {
        synchronized (lock) {
            Device d = c.deviceId == null ? null : devices.get(c.deviceId);
            switch (method) {
                case "CheckAndroidConnection":
                    if (d != null) d.lastProbe = now();
                    push(c, "ConnectionAlive", List.of(args.isEmpty() || args.get(0) == null ? "" : args.get(0)));
                    return null;
                case "TemporaryRegisterToAndroidGroup": {
                    Device owner = null;
                    for (Object a : args) {
                        // the code comes as an argument or as a field (PairingCode) of the machine argument
                        for (Object code : a instanceof Map ? castMap(a).values() : List.of(String.valueOf(a))) {
                            if (code instanceof String && codeOwners.containsKey(((String) code).toUpperCase()))
                                owner = devices.get(codeOwners.get(((String) code).toUpperCase()));
                        }
                    }
                    if (owner == null) throw new IllegalArgumentException("no device has this pairing code");
                    c.deviceId = owner.id;
                    c.temporary = true;
                    addPost(owner, "hub:" + method, Map.of(), args);
                    if (owner.pendingConnect != null) {
                        push(c, "ConnectAndroidDevice", owner.pendingConnect);
                        owner.pendingConnect = null;
                    }
                    return null;
                }
                case "RegisterToAndroidGroup":
                case "ReconnectToAndroidGroup":
                    if (d == null || c.temporary || !d.paired)
                        throw new IllegalStateException("register with the access token of a paired device");
                    if (!args.isEmpty() && args.get(0) instanceof Map) registerMachine(d, castMap(args.get(0)));
                    save();
                    addPost(d, "hub:" + method, Map.of(), args);
                    return null;
                default:
                    throw new IllegalArgumentException("'" + method + "' method could not be resolved");
            }
        }
    }

    /** Takes the machine a device registered: its address and details, and the monitors the server did not know. */
    private void registerMachine(Device d, Map<String, Object> machine) {
        for (Map.Entry<String, Object> e : machine.entrySet())
            if (!e.getKey().equalsIgnoreCase("Monitors")) d.machine.put(e.getKey(), e.getValue());
        if (ci(machine, "PhysicalAddress") != null) d.physicalAddress = str(ci(machine, "PhysicalAddress"));
        if (!(ci(machine, "Monitors") instanceof List)) return;
        for (Object o : castList(ci(machine, "Monitors"))) {
            Map<String, Object> reported = o instanceof Map ? castMap(o) : Map.of();
            String handler = str(ci(reported, "MonitorHandler"));
            if (handler == null) continue;
            Monitor m = d.monitors.stream().filter(x -> x.handler.equals(handler)).findFirst().orElse(null);
            if (m == null) {
                m = new Monitor();
                m.handler = handler;
                m.title = str(ci(reported, "MonitorTitle"));
                m.primary = d.monitors.isEmpty();
                d.monitors.add(m);
            }
            if (ci(reported, "ScreenUniqueId") != null) m.screenId = str(ci(reported, "ScreenUniqueId"));
        }
    }

    private void addPost(Device d, String path, Map<String, String> query, Object body) {
        posts.add(obj("Time", LocalDateTime.now().toString(), "Device", d == null ? null : d.id, "Path", path,
                "Query", query, "Body", body));
        while (posts.size() > 2000) posts.remove(0);
    }

    private void push(Conn c, String method, List<?> args) {
        c.queue.add(json(obj("H", "GatewayHub", "M", method, "A", args)));
    }

    private void close(Conn c) {
        c.closed = true;
        c.queue.add(CLOSED);
    }

    private void sweep() {
        long limit = System.currentTimeMillis() - Math.max(60_000, 4 * pollHoldMillis);
        conns.values().removeIf(c -> c.lastSeen < limit);
    }

    private List<Conn> liveConns(String deviceId, boolean temporary) {
        sweep();
        List<Conn> out = new ArrayList<>();
        for (Conn c : conns.values()) if (!c.closed && deviceId.equals(c.deviceId) && c.temporary == temporary) out.add(c);
        return out;
    }

    /** Commands go to the device's token connections; to its temporary ones only while it has no other. */
    private List<Conn> commandConns(Device d) {
        List<Conn> out = liveConns(d.id, false);
        return out.isEmpty() ? liveConns(d.id, true) : out;
    }

    private int pushAll(Device d, String method, Function<String, Object> argFor) {
        List<Conn> targets = liveConns(d.id, false);
        for (Conn c : targets) push(c, method, List.of(argFor.apply(c.base)));
        return targets.size();
    }

    private int pushScreen(Device d, Monitor m, String title, String text) {
        return pushAll(d, "ChangeScreen", base -> obj("ScreenId", m.screenId != null ? m.screenId : m.handler,
                "Screen", monitorJson(d, m, base), "NotifyIconTitle", title, "NotifyIconText", text));
    }

    /** Keeps the server's record in step with the settings commands the operator sends. */
    private void noteCommand(Device d, String method, List<?> args) {
        Object a = args.isEmpty() ? null : args.get(0);
        switch (method) {
            case "RenameLocationAsync": d.location = str(a); d.monitors.forEach(m -> m.title = str(a)); break;
            case "CategoryChanged": d.category = num(a, d.category); break;
            case "ChangeAndroidModeAsync": d.androidMode = num(a, 0); break;
            case "RotateScreenAsync": d.rotation = num(a, 0); break;
            default: break;
        }
    }

    // ---------------------------------------------------------------- data folder

    /** Writes what a restart must keep to devices.json: the paired devices, their tokens and screens. */
    private void save() {
        List<Object> out = new ArrayList<>();
        for (Device d : devices.values()) {
            if (!d.paired) continue;
            List<Object> monitors = new ArrayList<>();
            for (Monitor m : d.monitors)
                monitors.add(obj("MonitorHandler", m.handler, "MonitorTitle", m.title, "ScreenUniqueId", m.screenId,
                        "IdAssignedPlaylist", m.playlistId, "IsPrimary", m.primary));
            out.add(obj("DeviceId", d.id, "User", d.user, "UserId", d.userId, "Location", d.location, "Key", d.key,
                    "Category", d.category, "PairedAt", d.pairedAt, "PhysicalAddress", d.physicalAddress,
                    "Tokens", d.tokens, "Monitors", monitors));
        }
        try {
            Files.writeString(data.resolve("devices.json"), json(out));
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + data.resolve("devices.json"), e);
        }
    }

    /** Reads back what save() wrote. */
    private void load() {
        for (Object o : readList("devices.json")) {
            Map<String, Object> j = castMap(o);
            Device d = new Device(str(j.get("DeviceId")));
            d.paired = true;
            d.user = str(j.get("User"));
            d.userId = str(j.get("UserId"));
            d.location = str(j.get("Location"));
            d.key = str(j.get("Key"));
            d.category = num(j.get("Category"), 0);
            d.pairedAt = num(j.get("PairedAt"), 0L);
            d.physicalAddress = str(j.get("PhysicalAddress"));
            for (Object t : castList(j.get("Tokens"))) d.tokens.add(str(t));
            for (Object x : castList(j.get("Monitors"))) {
                Map<String, Object> mj = castMap(x);
                Monitor m = new Monitor();
                m.handler = str(mj.get("MonitorHandler"));
                m.title = str(mj.get("MonitorTitle"));
                m.screenId = str(mj.get("ScreenUniqueId"));
                m.playlistId = mj.get("IdAssignedPlaylist") == null ? null : num(mj.get("IdAssignedPlaylist"), 0);
                m.primary = Boolean.TRUE.equals(mj.get("IsPrimary"));
                d.monitors.add(m);
            }
            devices.put(d.id, d);
        }
    }

    private List<Object> readList(String name) {
        Path f = data.resolve(name);
        try {
            return Files.exists(f) ? castList(parseJson(Files.readString(f))) : new ArrayList<>();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + f, e);
        }
    }

    private Map<String, Object> fileBy(String key, String value) {
        for (Object o : readList("files.json")) if (value.equals(ci(castMap(o), key))) return castMap(o);
        return null;
    }

    /** A file as the app reads it; Size in kilobytes and DateCreated from the file on disk. */
    private Map<String, Object> fileJson(Map<String, Object> meta, String userId) {
        Path file = data.resolve("files").resolve(str(meta.get("FileName")));
        Object created = null;
        double size = 0;
        try {
            created = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault())
                    .truncatedTo(ChronoUnit.SECONDS).toString();
            size = Files.size(file) / 1024.0;
        } catch (IOException e) {
            // a file listed in files.json but missing on disk is served with size 0; GetFile answers 404
        }
        return obj("Id", meta.get("Id"), "FileName", meta.get("FileName"), "IsActive", true,
                "Title", meta.getOrDefault("Title", meta.get("FileName")), "DateCreated", created, "Size", size,
                "UserId", userId == null ? "" : userId, "Duration", meta.get("Duration"),
                "SharedDirectoryPath", meta.get("SharedDirectoryPath"));
    }

    private Map<String, Object> findPlaylist(int id) {
        for (Object o : readList("playlists.json")) if (num(ci(castMap(o), "Id"), -1) == id) return castMap(o);
        return null;
    }

    /** The playlist as the app reads it: files filled in from files.json, "{server}" replaced, ids completed. */
    private Object playlistJson(Integer id, Device d, String base) {
        Map<String, Object> p = id == null ? null : findPlaylist(id);
        if (p == null) return null;
        Map<String, Object> out = castMap(expand(p, d, base));
        out.put("UserId", d.userId);
        for (Object item : castList(out.get("PlaylistItems"))) {
            castMap(item).putIfAbsent("PlaylistId", (long) id);
            for (Object link : castList(castMap(item).get("PlaylistItemLinks"))) castMap(link).putIfAbsent("PlaylistItemId", castMap(item).get("Id"));
        }
        return out;
    }

    private Object expand(Object v, Device d, String base) {
        if (v instanceof String) return ((String) v).replace("{server}", base);
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(expand(o, d, base));
            return out;
        }
        if (!(v instanceof Map)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : castMap(v).entrySet()) {
            if (e.getKey().equals("PlaylistFolderFiles") && e.getValue() instanceof List) {
                List<Object> files = new ArrayList<>();
                for (Object f : castList(e.getValue())) {
                    Map<String, Object> meta = f instanceof String ? fileBy("Id", (String) f) : null;
                    files.add(meta != null ? fileJson(meta, d.userId) : expand(f, d, base));
                }
                out.put(e.getKey(), files);
            } else {
                out.put(e.getKey(), expand(e.getValue(), d, base));
            }
        }
        Object fileId = out.get("FileId");
        Map<String, Object> meta = fileId instanceof String && out.get("File") == null ? fileBy("Id", (String) fileId) : null;
        if (meta != null) out.put("File", fileJson(meta, d.userId));
        return out;
    }

    /** schedules.json by Id. */
    private Map<Integer, Map<String, Object>> allSchedules() {
        Map<Integer, Map<String, Object>> all = new LinkedHashMap<>();
        for (Object o : readList("schedules.json")) all.put(num(ci(castMap(o), "Id"), 0), castMap(o));
        return all;
    }

    /** The device's monitor a schedule is for: the one its MonitorHandler names, else the primary one. */
    private Monitor appliesTo(Map<String, Object> s, Device d) {
        Object handler = ci(s, "MonitorHandler");
        for (Monitor m : d.monitors) if (handler == null ? m.primary : m.handler.equals(handler)) return m;
        return null;
    }

    private List<Object> schedulesFor(Device d, String base) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : allSchedules().values())
            if (d.paired && Boolean.TRUE.equals(ci(s, "On")) && appliesTo(s, d) != null) out.add(scheduleJson(s, d, base));
        return out;
    }

    private Map<String, Object> scheduleJson(Map<String, Object> s, Device d, String base) {
        Map<String, Object> out = castMap(expand(s, d, base));
        Monitor m = appliesTo(s, d);
        out.put("MonitorHandler", m == null ? ci(s, "MonitorHandler") : m.handler);
        out.put("MachinePhysicalAddress", d.physicalAddress);
        out.put("Playlist", playlistJson(num(ci(s, "PlaylistId"), -1), d, base));
        out.putIfAbsent("ScheduleStatus", "None");
        return out;
    }

    private Map<String, Object> monitorJson(Device d, Monitor m, String base) {
        return obj("MonitorHandler", m.handler, "MonitorTitle", m.title,
                "IdAssignedPlaylist", m.playlistId == null ? null : (long) m.playlistId,
                "MachinePhysicalAddress", d.physicalAddress, "IsPrimary", m.primary,
                "StartOptions", m.playlistId == null ? "Default" : "Playlist", "ScreenUniqueId", m.screenId,
                "DuplicatedDeviceId", null, "DesktopVersion", d.machine.get("Version"), "BoundX", "0", "BoundY", "0",
                "AssignedPlaylist", playlistJson(m.playlistId, d, base), "Machine", machineJson(d), "MonitorTags", null);
    }

    private Map<String, Object> machineJson(Device d) {
        return obj("PhysicalAddress", d.physicalAddress, "Title", d.location, "Version", d.machine.get("Version"),
                "UserId", d.userId, "HostName", d.machine.getOrDefault("HostName", d.location),
                "IpAddress", d.machine.get("IpAddress"), "IsAndroid", true,
                "AndroidMode", d.androidMode != null ? d.androidMode : num(d.machine.get("AndroidMode"), 0),
                "CategoryId", d.category, "ShowPrimaryScreen", true,
                "RotationMode", d.rotation != null ? d.rotation : num(d.machine.get("RotationMode"), 0), "SnapshotInterval", 0);
    }

    private Object expandRefs(Object o, Device d, String base) {
        if (o instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object x : (List<?>) o) out.add(expandRefs(x, d, base));
            return out;
        }
        if (!(o instanceof Map)) return o;
        Map<String, Object> m = castMap(o);
        if (m.size() == 1 && m.containsKey("$playlist") && d != null) return playlistJson(num(m.get("$playlist"), -1), d, base);
        if (m.size() == 1 && m.containsKey("$schedule") && d != null) {
            Map<String, Object> s = allSchedules().get(num(m.get("$schedule"), -1));
            if (s == null) throw new IllegalArgumentException("no schedule " + m.get("$schedule"));
            return scheduleJson(s, d, base);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), expandRefs(e.getValue(), d, base));
        return out;
    }

    // ---------------------------------------------------------------- devices

    private Device resolve(String key) {
        if (key == null || key.isBlank()) return null;
        if (devices.containsKey(key)) return devices.get(key);
        if (codeOwners.containsKey(key.toUpperCase())) return devices.get(codeOwners.get(key.toUpperCase()));
        Device d = byAddress(key);
        if (d != null) return d;
        for (Device x : devices.values()) if (x.paired && key.equals(x.user)) d = x;
        return d;
    }

    private Device byAddress(String address) {
        for (Device d : devices.values()) if (address != null && address.equals(d.physicalAddress)) return d;
        return null;
    }

    private Device paired(String key) {
        Device d = resolve(key);
        if (d == null || !d.paired) throw new IllegalArgumentException("no paired device " + key);
        return d;
    }

    private Map<String, Object> summary(Device d) {
        boolean codeValid = d.code != null && d.codeExpires > now();
        List<Object> monitors = new ArrayList<>();
        for (Monitor m : d.monitors)
            monitors.add(obj("MonitorHandler", m.handler, "MonitorTitle", m.title, "ScreenUniqueId", m.screenId, "IdAssignedPlaylist", m.playlistId));
        List<Object> connections = new ArrayList<>();
        for (Conn c : conns.values()) {
            if (!c.closed && d.id.equals(c.deviceId))
                connections.add(obj("ConnectionId", c.id, "Temporary", c.temporary, "LastSeen", Instant.ofEpochMilli(c.lastSeen).toString()));
        }
        return obj("DeviceId", d.id, "Code", codeValid ? d.code : null, "SecondsLeft", codeValid ? (d.codeExpires - now()) / 1000 : 0,
                "Paired", d.paired, "User", d.user, "Location", d.location, "Key", d.key, "Category", d.category,
                "PhysicalAddress", d.physicalAddress, "PendingConnect", d.pendingConnect != null,
                "LastProbe", d.lastProbe == 0 ? null : Instant.ofEpochMilli(d.lastProbe).toString(), "Machine", machineJson(d),
                "MachineSchedule", d.machineSchedule, "Monitors", monitors, "Connections", connections,
                "Connected", !connections.isEmpty());
    }

    // ---------------------------------------------------------------- operator HTTP interface

    private Reply operator(String method, String path, Map<String, String> q, byte[] body) {
        Map<String, String> p = new LinkedHashMap<>(q);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            castMap(parseJson(text)).forEach((k, v) -> p.put(k, v instanceof String ? (String) v : json(v)));
        } else {
            p.putAll(form(text));
        }
        String op = path.replaceFirst("^/(operator/?)?", "");
        switch (method + " " + op) {
            case "GET ": return Reply.text(page(), "text/html; charset=utf-8");
            case "GET devices": return Reply.of(devices());
            case "GET posts": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (Map<String, Object> x : posts(p.get("device")))
                    if (p.get("path") == null || str(x.get("Path")).contains(p.get("path"))) out.add(x);
                return Reply.of(out);
            }
            case "GET playlists": return Reply.of(readList("playlists.json"));
            case "GET schedules": return Reply.of(readList("schedules.json"));
            case "POST pair":
                return Reply.of(Map.of("Delivered", pair(p.get("code"), p.get("user"), p.get("location"), p.get("key"),
                        num(p.getOrDefault("category", "0"), 0))));
            case "POST assign": {
                String pl = p.getOrDefault("playlist", "");
                return Reply.of(Map.of("Sent", assign(p.get("device"), pl.isBlank() || pl.equals("none") ? null : num(pl, -1))));
            }
            case "POST rename": return Reply.of(Map.of("Sent", renameScreen(p.get("device"), p.get("title"))));
            case "POST send": return Reply.of(Map.of("Sent", send(p.get("device"), p.get("method"), p.get("args"))));
            default: throw new HttpError(404, "no such operator endpoint: " + method + " " + path);
        }
    }

    private String page() {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Signage stand-in server"
                + "</title></head><body><h1>Signage stand-in server</h1><h2>Devices</h2><table border=\"1\" cellpadding=\"4\"><tr>");
        List<String> columns = List.of("DeviceId", "Code", "Paired", "User", "Location", "PhysicalAddress", "Monitors", "Connected");
        for (String k : columns) h.append("<th>").append(k).append("</th>");
        for (Map<String, Object> d : devices()) {
            h.append("</tr><tr>");
            for (String k : columns) h.append("<td>").append(esc(d.get(k) == null || d.get(k) instanceof String ? str(d.get(k)) : json(d.get(k)))).append("</td>");
        }
        h.append("</tr></table><h2>Playlists</h2><ul>");
        for (Object o : readList("playlists.json"))
            h.append("<li>").append(esc(ci(castMap(o), "Id") + ": " + ci(castMap(o), "PlaylistTitle"))).append("</li>");
        h.append("</ul>");
        form(h, "pair", "Pair a device by its code", "code", "user", "location", "key", "category");
        form(h, "assign", "Assign a playlist (empty: none)", "device", "playlist");
        form(h, "rename", "Rename the screen", "device", "title");
        form(h, "send", "Send a hub command (args: a JSON array; {\"$playlist\":1} and {\"$schedule\":1} are filled in)",
                "device", "method", "args");
        h.append("<h2>What devices posted (newest first)</h2><ul>");
        List<Map<String, Object>> all = posts(null);
        for (int i = all.size() - 1; i >= Math.max(0, all.size() - 100); i--) {
            Map<String, Object> x = all.get(i);
            String b = json(x.get("Body"));
            h.append("<li>").append(esc(x.get("Time") + " " + x.get("Device") + " " + x.get("Path") + " "
                    + (b.length() > 300 ? b.substring(0, 300) + "..." : b))).append("</li>");
        }
        return h.append("</ul><p>JSON: /operator/devices, /operator/posts?device=&amp;path=, /operator/playlists, "
                + "/operator/schedules</p></body></html>").toString();
    }

    private static void form(StringBuilder h, String action, String title, String... fields) {
        h.append("<h3>").append(esc(title)).append("</h3><form method=\"post\" action=\"/operator/").append(action).append("\">");
        for (String f : fields) h.append(f).append(" <input name=\"").append(f).append("\"> ");
        h.append("<button>").append(action).append("</button></form>");
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- small helpers

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    /** A JSON object from key, value pairs (values may be null). */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** A key of a JSON object, its case ignored (the app writes some bodies camelCase, some PascalCase). */
    static Object ci(Map<String, Object> m, String key) {
        if (m.containsKey(key)) return m.get(key);
        for (Map.Entry<String, Object> e : m.entrySet()) if (key.equalsIgnoreCase(e.getKey())) return e.getValue();
        return null;
    }

    static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    static int num(Object o, int fallback) {
        return (int) num(o, (long) fallback);
    }

    static long num(Object o, long fallback) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? fallback : (long) Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        if (o == null) return new LinkedHashMap<>();
        if (!(o instanceof Map)) throw new IllegalArgumentException("a JSON object was expected");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    static List<Object> castList(Object o) {
        if (o == null) return new ArrayList<>();
        if (!(o instanceof List)) throw new IllegalArgumentException("a JSON array was expected");
        return (List<Object>) o;
    }

    // ---------------------------------------------------------------- JSON

    /** JSON text to Map (in order), List, String, Long, Double, Boolean or null. */
    public static Object parseJson(String text) {
        int[] at = {0};
        Object v = readValue(text, at);
        skipSpace(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("trailing text in JSON at " + at[0]);
        return v;
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    private static boolean next(String s, int[] at, char c) {
        skipSpace(s, at);
        if (at[0] < s.length() && s.charAt(at[0]) == c) {
            at[0]++;
            return true;
        }
        return false;
    }

    private static void expect(String s, int[] at, char c) {
        if (!next(s, at, c)) throw new IllegalArgumentException("'" + c + "' expected in JSON at " + at[0]);
    }

    private static Object readValue(String s, int[] at) {
        skipSpace(s, at);
        if (next(s, at, '{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (next(s, at, '}')) return m;
            do {
                skipSpace(s, at);
                String key = readString(s, at);
                expect(s, at, ':');
                m.put(key, readValue(s, at));
            } while (next(s, at, ','));
            expect(s, at, '}');
            return m;
        }
        if (next(s, at, '[')) {
            List<Object> l = new ArrayList<>();
            if (next(s, at, ']')) return l;
            do l.add(readValue(s, at)); while (next(s, at, ','));
            expect(s, at, ']');
            return l;
        }
        if (at[0] < s.length() && s.charAt(at[0]) == '"') return readString(s, at);
        for (String word : List.of("true", "false", "null")) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        String n = s.substring(start, at[0]);
        if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
        return n.matches("-?\\d{1,18}") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
    }

    private static String readString(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder b = new StringBuilder();
        for (char c = s.charAt(at[0]++); c != '"'; c = s.charAt(at[0]++)) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            char e = s.charAt(at[0]++);
            if (e == 'u') {
                b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                at[0] += 4;
            } else {
                int i = "nrtbf".indexOf(e);
                b.append(i < 0 ? e : "\n\r\t\b\f".charAt(i));
            }
        }
        return b.toString();
    }

    /** Map, Collection, String, Number, Boolean or null to JSON text. */
    public static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray())
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            b.append('"');
        } else if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                write(b.append(sep), String.valueOf(e.getKey()));
                write(b.append(':'), e.getValue());
                sep = ",";
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof Collection) {
            String sep = "[";
            for (Object x : (Collection<?>) o) {
                write(b.append(sep), x);
                sep = ",";
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof Double && (((Double) o).isNaN() || ((Double) o).isInfinite())) {
            b.append("null");
        } else {
            b.append(o);
        }
    }
}
