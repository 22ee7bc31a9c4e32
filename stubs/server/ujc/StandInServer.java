package ujc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the game's web API: the pages under /ujc/ of the API host (UApp.apiHost(), by default the
 * maker's host). It is a plain HTTP server on this machine that answers the requests the app's client code
 * sends (NetTask and ApiRequest), in the layouts the app's parsers read, from the data it holds (WebApiData:
 * a few downloadable puzzles, accounts, comments, sync blobs, guild rankings) and what clients post to it.
 * Nothing is written to disk. Replies are application/octet-stream; an error is a short text/html page, which
 * the client shows as "Server: ..." (for example "Login required", which ends the session).
 *
 * Start it alone: java -cp target/test-classes ujc.StandInServer [port] (default 8777), then start the app
 * with -Djcross.api_host=127.0.0.1:PORT (or the pref api_host). Tests and AppLauncher call startLocal().
 */
public final class StandInServer {
    public static final int DEFAULT_PORT = 8777;
    private static StandInServer local;

    /** the server's data; startLocal() puts the starting data back for each test */
    public volatile WebApiData data = new WebApiData();
    private final HttpServer http;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/ujc/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in web API");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** host:port the app's setting takes (the system property jcross.api_host or the pref api_host). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    /**
     * Starts one server for this process (once) on this machine, gives it its starting data (again), and returns its
     * host:port, so that each test that calls it begins with the same server. When the app's setting, the system
     * property jcross.api_host, already names a port here (the build sets it for the tests, before the app starts),
     * the server takes that port; otherwise it takes a free one and sets the property (UApp.initEndpoints() then
     * re-reads it). Robolectric loads this class once per sandbox, so the running server is found through the system
     * properties ujc.stand_in (its host) and ujc.stand_in.restart (a Runnable that restores its data), which every
     * class loader of the process sees.
     */
    public static synchronized String startLocal() throws IOException {
        Object restart = System.getProperties().get("ujc.stand_in.restart");
        if (restart instanceof Runnable) {
            ((Runnable) restart).run();
        } else {
            String host = System.getProperty("jcross.api_host", "");
            Matcher m = Pattern.compile("(127\\.0\\.0\\.1|localhost):(\\d+)").matcher(host);
            StandInServer server = local = new StandInServer(m.matches() ? Integer.parseInt(m.group(2)) : 0);
            System.setProperty("ujc.stand_in", server.host());
            Runnable restore = () -> server.data = new WebApiData();
            System.getProperties().put("ujc.stand_in.restart", restore);
        }
        String running = System.getProperty("ujc.stand_in");
        System.setProperty("jcross.api_host", running);
        return running;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Stand-in web API on http://" + server.host() + "/ujc/ ; start the app with -Djcross.api_host="
                + server.host());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request request = Request.read(exchange);
            WebApiData current = data;
            synchronized (current) {
                answer = current.answer(request);
            }
        } catch (RuntimeException e) {
            answer = Answer.error("Bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        OutputStream out;
        if (answer.body.length == 0) {
            exchange.sendResponseHeaders(answer.status, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(answer.status, answer.body.length);
        out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
    }

    /** One request: the page after /ujc/, the form fields in order (GET query, urlencoded or multipart) and files. */
    public static final class Request {
        public final String page;
        final List<String[]> fields = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();

        Request(String page) {
            this.page = page;
        }

        static Request read(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getRawPath();
            Request request = new Request(decode(path.substring(path.indexOf("/ujc/") + 5)));
            request.parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-type");
            if (type != null && type.startsWith("multipart/form-data")) {
                request.parseMultipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else if (body.length > 0) {
                request.parseQuery(new String(body, StandardCharsets.UTF_8));
            }
            return request;
        }

        void parseQuery(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                fields.add(eq < 0 ? new String[] {decode(pair), ""}
                        : new String[] {decode(pair.substring(0, eq)), decode(pair.substring(eq + 1))});
            }
        }

        void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF after the delimiter
                int next = indexOf(body, delimiter, start);
                if (next < 0) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                String fieldName = name.find() ? name.group(1) : "";
                if (headers.contains("filename=")) {
                    files.put(fieldName, content);
                } else {
                    fields.add(new String[] {fieldName, new String(content, StandardCharsets.UTF_8)});
                }
                pos = next;
            }
        }

        /** The first value of a named field, or null. */
        public String get(String name) {
            for (String[] f : fields) {
                if (f[0].equals(name)) {
                    return f[1];
                }
            }
            return null;
        }

        public int getInt(String name, int otherwise) {
            return WebApiData.toInt(get(name), otherwise);
        }

        /** The values of the fields sent without a name, in order (some client calls send their numbers so). */
        public List<String> unnamed() {
            List<String> list = new ArrayList<>();
            for (String[] f : fields) {
                if (f[0].isEmpty()) {
                    list.add(f[1]);
                }
            }
            return list;
        }

        public byte[] file(String name) {
            return files.get(name);
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** A reply: binary data, or an error page whose text the client shows. */
    public static final class Answer {
        final int status;
        final String type;
        final byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Answer ok(byte[] body) {
            return new Answer(200, "application/octet-stream", body);
        }

        static Answer error(String message) {
            return new Answer(200, "text/html; charset=UTF-8", ("<p>" + message + "</p>").getBytes(StandardCharsets.UTF_8));
        }

        static Answer notFound(String page) {
            return new Answer(404, "text/html; charset=UTF-8", ("<p>No page " + page + "</p>").getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = from; i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) {
                if (data[i + j] != find[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] md5(byte[] data, int length) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data, 0, length);
            return digest.digest();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String newToken() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }

    /** A big-endian writer over a byte buffer, with the string layouts the client's readers use. */
    static final class Out {
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] bytes() {
            return buffer.toByteArray();
        }

        void writeInt(int v) {
            putShort(v >>> 16);
            putShort(v);
        }

        void put(byte[] b) {
            buffer.write(b, 0, b.length);
        }

        void putByte(int v) {
            buffer.write(v);
        }

        void putShort(int v) {
            buffer.write(v >>> 8);
            buffer.write(v);
        }

        /** A length byte, then the UTF-8 bytes (at most 255). */
        void shortString(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            int n = Math.min(b.length, 255);
            buffer.write(n);
            buffer.write(b, 0, n);
        }

        /** A one- or two-byte length (high bit set: 15 bits), then the UTF-8 bytes (Util.readLongString). */
        void longString(String s) {
            byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
            int n = Math.min(b.length, 32767);
            if (n < 128) {
                buffer.write(n);
            } else {
                buffer.write(0x80 | n >>> 8);
                buffer.write(n);
            }
            buffer.write(b, 0, n);
        }

        /** As DataOutputStream.writeUTF: a short length, then modified UTF-8 (DataInputStream.readUTF). */
        void utf(String s) {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                new DataOutputStream(b).writeUTF(s == null ? "" : s);
                put(b.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        /** A puzzle id in the list's form: a short below 0x8000, else 0x8000 | high bits and a low byte. */
        void puzzleId(int id) {
            if (id < 0x8000) {
                putShort(id);
            } else {
                putShort(0x8000 | id >>> 8);
                buffer.write(id);
            }
        }
    }
}
