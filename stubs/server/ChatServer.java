/*
 * A stand-in for the app's state, IM and update servers (which can't be had here), for tests and manual runs.
 * HTTP and IM socket ("LK", 4-byte big-endian length, UTF-8 JSON) on 127.0.0.1; 0 = any free port.
 * Run: java stubs/server/ChatServer.java <httpPort> <imPort> <newestVersion> <file>
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatServer {
    private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;
    private final int httpPort0, imPort0;
    private final String newest;
    private final File file;
    private final Map<String, Conn> online = new LinkedHashMap<>(); // by key(appID, userID); guarded by this
    private final Map<String, List<String>> kept = new HashMap<>(); // offline messages by key; guarded by this
    private final Set<Conn> conns = Collections.synchronizedSet(new HashSet<Conn>());
    private HttpServer http;
    private ServerSocket im;
    private ExecutorService pool;

    public ChatServer(int httpPort, int imPort, String newestVersion, File file) {
        httpPort0 = httpPort; imPort0 = imPort; newest = newestVersion; this.file = file;
    }

    public void start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "chat-server"); t.setDaemon(true); return t; });
        InetAddress host = InetAddress.getByName("127.0.0.1");
        im = new ServerSocket(imPort0, 50, host);
        try {
            http = HttpServer.create(new InetSocketAddress(host, httpPort0), 0);
        } catch (IOException e) { im.close(); pool.shutdownNow(); throw e; }
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        ServerSocket ss = im;
        pool.execute(() -> {
            while (!ss.isClosed()) try {
                Socket s = ss.accept();
                s.setTcpNoDelay(true);
                pool.execute(() -> serve(s));
            } catch (IOException ignored) { }
        });
    }

    public int getHttpPort() { return http.getAddress().getPort(); }
    public int getImPort() { return im.getLocalPort(); }

    public void stop() {
        if (http != null) http.stop(0);
        try { if (im != null) im.close(); } catch (IOException ignored) { }
        dropConnections();
        if (pool != null) pool.shutdownNow();
    }

    /** Closes every IM socket, as a server that goes down does; clients may connect again. */
    public void dropConnections() {
        for (Conn c : new ArrayList<>(conns)) drop(c);
    }

    private static final class Conn { // one IM socket; writes to it are synchronized
        final Socket s; String key; Map<String, String> reg;
        Conn(Socket s) { this.s = s; }
        synchronized void send(String json) throws IOException { // in one write
            byte[] b = json.getBytes(UTF8);
            s.getOutputStream().write(ByteBuffer.allocate(b.length + 6).put((byte) 'L').put((byte) 'K').putInt(b.length).put(b).array());
        }
    }

    private void serve(Socket s) {
        Conn c = new Conn(s);
        conns.add(c);
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            for (int a; (a = in.read()) >= 0; ) {
                if (a != 'L' || in.readUnsignedByte() != 'K') break;
                int n = in.readInt();
                if (n < 0 || n > 1 << 20) break;
                byte[] d = new byte[n];
                in.readFully(d);
                Map<String, String> m = new Rd(new String(d, UTF8)).obj();
                if ("socketRegister".equals(m.get("messageType"))) { // heartBit and others: ignored
                    synchronized (this) {
                        if (c.key != null) online.remove(c.key, c);
                        online.put(c.key = key(m.get("appID"), m.get("userID")), c);
                        c.reg = m;
                    }
                    c.send("{\"messageType\":\"socketRegisterReply\",\"status\":\"success\"}");
                }
            }
        } catch (Exception e) { /* closed below */ }
        drop(c);
    }

    private void drop(Conn c) {
        synchronized (this) { if (c.key != null) online.remove(c.key, c); }
        conns.remove(c);
        try { c.s.close(); } catch (IOException ignored) { }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            for (InputStream in = x.getRequestBody(); in.read(new byte[4096]) >= 0; ) { } // the body is ignored
            String p = x.getRequestURI().getPath(), r = "{\"result\":\"not found\"}";
            int code = 200;
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (p.equals("/stateserver/getIMServerInfo")) {
                r = "{\"result\":\"YES\",\"ip\":" + q(im.getInetAddress().getHostAddress()) + ",\"port\":" + im.getLocalPort() + "}";
            } else if (p.equals("/stateserver/getOnlineList")) {
                StringBuilder b = new StringBuilder();
                synchronized (this) {
                    for (Conn c : online.values())
                        b.append(b.length() == 0 ? "{" : ",{").append(f(c.reg, "userID", "userName", "userIcon", "userSign", "appID"));
                }
                r = "{\"result\":\"" + (b.length() == 0 ? "empty" : "success") + "\",\"friends\":[" + b + "]}";
            } else if (p.equals("/stateserver/sendMessage")) {
                String to = key(q.get("personAppID"), q.get("personID"));
                q.put("senderID", q.get("userID"));
                q.put("senderAppID", q.get("appID"));
                q.put("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                String msg = "{\"messageType\":\"chat\"," + f(q, "senderID", "senderAppID", "contentType", "content", "title", "messageID", "sendTime");
                Conn c;
                synchronized (this) { c = online.get(to); }
                boolean sent = false;
                if (c != null) try { c.send(msg); sent = true; } catch (IOException e) { drop(c); }
                if (!sent) synchronized (this) { kept.computeIfAbsent(to, k -> new ArrayList<>()).add(msg); }
                r = "{\"result\":\"success\",\"online\":" + sent + "}";
            } else if (p.equals("/stateserver/getOfflineMessage")) {
                List<String> l;
                synchronized (this) { l = kept.remove(key(q.get("appID"), q.get("userID"))); }
                r = "{\"result\":\"success\",\"messages\":[" + (l == null ? "" : String.join(",", l)) + "]}";
            } else if (p.equals("/v4/widgetStartup/checkUpdateNativePkg")) {
                boolean up = compare(newest, nz(q.get("versionName"))) > 0;
                r = "{\"hasUpdate\":" + up + ",\"versionName\":" + q(newest) + (up ? ",\"updateContent\":" + q("Version " + newest
                        + ": fixes and improvements.") + ",\"url\":" + q("http://127.0.0.1:" + getHttpPort() + "/download/"
                        + URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20")) : "") + "}";
            } else if (p.equals("/download/" + file.getName()) && file.isFile()) {
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                x.sendResponseHeaders(200, file.length());
                try (OutputStream o = x.getResponseBody()) { Files.copy(file.toPath(), o); }
                return;
            } else code = 404;
            reply(x, code, r);
        } catch (IllegalArgumentException e) {
            reply(x, 400, "{\"result\":\"bad request\"}");
        } finally {
            x.close();
        }
    }

    private static void reply(HttpExchange x, int code, String json) throws IOException {
        byte[] b = json.getBytes(UTF8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], "UTF-8"), p.length < 2 ? "" : URLDecoder.decode(p[1], "UTF-8"));
        }
        return m;
    }

    /** Compares dotted version numbers (1.0.10 > 1.0.9; missing parts count as 0). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        int c = 0;
        for (int i = 0; c == 0 && i < Math.max(x.length, y.length); i++) c = Long.compare(num(x, i), num(y, i));
        return c;
    }

    private static long num(String[] v, int i) { // leading digits of part i, else 0
        String d = i < v.length ? v[i].replaceAll("^\\D*(\\d{0,18}).*$", "$1") : "";
        return d.isEmpty() ? 0 : Long.parseLong(d);
    }

    private static String key(String appID, String userID) { return nz(appID) + '\u0000' + nz(userID); }
    private static String nz(String s) { return s == null ? "" : s; }

    /** The named fields of m as JSON string members, then '}'. */
    private static String f(Map<String, String> m, String... names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append(b.length() == 0 ? "" : ",").append(q(n)).append(':').append(q(m.get(n)));
        return b.append('}').toString();
    }

    /** JSON string literal. */
    static String q(String v) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : nz(v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Reads the fields of one flat JSON object; non-string values are kept as their text. */
    static final class Rd {
        private final String s; private int i;
        Rd(String s) { this.s = s; }
        private char next() { while (s.charAt(i) <= ' ') i++; return s.charAt(i++); }
        private void want(char c) { if (next() != c) throw new IllegalArgumentException("bad JSON"); }
        Map<String, String> obj() {
            Map<String, String> m = new HashMap<>();
            want('{');
            if (next() == '}') return m;
            for (i--; ; want(',')) {
                want('"');
                String k = str(), v;
                want(':');
                if (next() == '"') v = str();
                else {
                    int j = --i; // number, true, false, null
                    while (i < s.length() && ",} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
                    if ((v = s.substring(j, i)).equals("null")) v = null;
                }
                m.put(k, v);
                if (next() == '}') return m;
                i--;
            }
        }
        private String str() {
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; b.append(c)) {
                if (c != '\\') continue;
                c = s.charAt(i++);
                if (c == 'u') { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                else if (c == 'n') c = '\n'; else if (c == 't') c = '\t'; else if (c == 'r') c = '\r';
                else if (c == 'b') c = '\b'; else if (c == 'f') c = '\f';
            }
            return b.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) throw new IllegalArgumentException("usage: ChatServer <httpPort> <imPort> <newestVersion> <file>");
        ChatServer s = new ChatServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], new File(args[3]));
        s.start();
        System.out.println("httpPort=" + s.getHttpPort() + " imPort=" + s.getImPort());
        Thread.currentThread().join();
    }
}
