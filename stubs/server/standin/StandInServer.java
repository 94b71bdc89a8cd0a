// Stand-in for the app's server (which can't be had here): a small working server on the JDK's HttpServer, state in
// memory, seeded from seed.json. It speaks the protocol of the README's "Protocol": POST {base}api/<method> with form
// fields (multipart for uploads), answer {"data": ...} or {"error": "..."} with a 4xx status; files at GET {base}files/<name>.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StandInServer {
    /** The port of the app's setting R.string.server_url. */
    public static final int DEFAULT_PORT = 8089;
    private static StandInServer last;

    private final int port;
    private HttpServer http;
    private java.util.concurrent.ExecutorService pool;
    final World world;
    final Map<String, Api.Handler> routes;

    public StandInServer(int port) {
        this.port = port;
        this.world = new World(readSeed());
        this.routes = Api.routes(world);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(port);
        s.start();
        return s;
    }

    public synchronized StandInServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
        last = this;
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
        }
        http = null;
    }

    /** The server started last in this JVM (for tests that reach it through the static hooks). */
    public static StandInServer current() {
        return last;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stand-in server listening on http://localhost:" + port + "/");
    }

    // ---- hooks for tests ----

    /** Creates an account directly (as sign-up would) and returns its id. */
    public int createAccount(String email, String password, String firstName, String lastName) {
        synchronized (world) {
            return world.signUp(email, password, firstName, lastName).id;
        }
    }

    /** Signs in directly and returns a session token (for requests a test makes itself). */
    public String tokenFor(String emailOrUserId) {
        synchronized (world) {
            return world.session(world.find(emailOrUserId));
        }
    }

    /** Adds a photo for a user as a market upload would (png/jpeg bytes), its sizes at the default prices; the photo id. */
    public int addPhoto(String emailOrUserId, String title, byte[] image) throws IOException {
        synchronized (world) {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("cp_gallerybundle_galleryitem[title]", title);
            BufferedImage img = Gateways.decode(image);
            for (Map.Entry<String, Integer> e : world.defaultOffer(img.getWidth(), img.getHeight()).entrySet()) {
                params.put("cp_gallerybundle_galleryitem[price_" + e.getKey().toLowerCase() + "]", String.valueOf(e.getValue()));
            }
            return world.upload(world.find(emailOrUserId), 3, params, image).id;
        }
    }

    /** A test's own call may set a balance; otherwise only the app's actions change it. */
    public void setTokens(String emailOrUserId, int tokens) {
        synchronized (world) {
            world.find(emailOrUserId).tokens = tokens;
        }
    }

    public int tokens(String emailOrUserId) {
        synchronized (world) {
            return world.find(emailOrUserId).tokens;
        }
    }

    /** The push token the app last registered for the account (sendFCMToken), or null. */
    public String fcmToken(String emailOrUserId) {
        synchronized (world) {
            return world.find(emailOrUserId).fcmToken;
        }
    }

    /** The code the SMS gateway stand-in last "sent" to that number (as typed, or with the country code before it). */
    public static String lastSmsCode(String phone) {
        return Gateways.lastSmsCode(phone);
    }

    /** The text of the last e-mail the mail stand-in "sent" to that address. */
    public static String lastMail(String email) {
        return Gateways.lastMail(email);
    }

    // ---- HTTP ----

    static final class Req {
        String path, base, token;
        final Map<String, List<String>> fields = new LinkedHashMap<>();
        byte[] image;
        World.Account me;

        String field(String name) {
            List<String> v = fields.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        String field(String name, String dflt) {
            String v = field(name);
            return v == null ? dflt : v;
        }

        int intField(String name, int dflt) {
            try {
                return Integer.parseInt(field(name).trim());
            } catch (RuntimeException e) {
                return dflt;
            }
        }

        void add(String k, String v) {
            fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** An answer with an error status; the text is shown to the user. */
    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("files/")) {
                byte[] bytes;
                synchronized (world) {
                    bytes = world.files.get(path.substring(6));
                }
                if (bytes == null) throw new Fail(404, "No such file");
                out = bytes;
                type = bytes.length > 1 && (bytes[0] & 0xff) == 0xff ? "image/jpeg" : "image/png";
            } else {
                Req r = new Req();
                r.path = path;
                r.base = "http://" + (host != null ? host : "localhost:" + port) + "/";
                parseForm(r, ex.getRequestURI().getRawQuery());
                readBody(r, ex);
                r.token = ex.getRequestHeaders().getFirst("X-Auth-Token");
                if (r.token == null || r.token.isEmpty()) r.token = r.field("authToken");
                Api.Handler h = routes.get(path);
                if (h == null && path.startsWith("threads/")) h = routes.get("threads/");
                if (h == null) throw new Fail(404, "Unknown request: " + path);
                Object payload;
                synchronized (world) {
                    world.base = r.base;
                    r.me = world.sessionUser(r.token);
                    if (r.me == null && !Api.OPEN.contains(path)) throw new Fail(401, "Please sign in first.");
                    payload = h.run(r);
                }
                JsonObject answer = new JsonObject();
                answer.add("data", payload instanceof JsonElement ? (JsonElement) payload : new Gson().toJsonTree(payload));
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = error("Server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] error(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", text);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void parseForm(Req r, String raw) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            r.add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void readBody(Req r, HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("multipart/form-data")) {
            parseMultipart(r, body, ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            parseForm(r, new String(body, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body; text parts become fields, the part named "image" (or any file part) the upload. */
    private static void parseMultipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4, dataEnd = next - 2; // CRLF before the delimiter
            String name = headers.replaceFirst("(?s).*?name=\"([^\"]*)\".*", "$1");
            byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            if (headers.contains("filename=") || name.equals("image")) {
                r.image = data;
            } else {
                r.add(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static JsonObject readSeed() {
        InputStream in = StandInServer.class.getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("standin/seed.json is not on the class path");
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
