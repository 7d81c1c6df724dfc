package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in (not the real thing) for the servers the SDKs talk to, which are ad services and
 * can't be had here: the obrorio config and asset server, its message bus (the UDP beacon and
 * the HTTP msgstore), the reward ack, impression and video pixel URLs, and the evlara ad server
 * and click trackers. It serves on 127.0.0.1 only, on free ports, and answers only from what
 * its caller gave it: the files of a folder, redirects and queued messages.
 */
public final class StandInBackend {

    private static final Pattern LAST_ID = Pattern.compile("\"last_id\"\\s*:\\s*(-?\\d+)");

    private static class Message {
        final long id;
        final boolean shouldAck;
        final String dataJson;

        Message(long id, boolean shouldAck, String dataJson) {
            this.id = id;
            this.shouldAck = shouldAck;
            this.dataJson = dataJson;
        }
    }

    private final File root;
    private final InetAddress loopback;
    private HttpServer fileServer;
    private HttpServer msgstore;
    private DatagramSocket beacon;
    private ExecutorService executor;

    // All guarded by this.
    private final Map<String, String> redirects = new HashMap<String, String>();
    private final List<Message> messages = new ArrayList<Message>();
    private final List<Long> acks = new ArrayList<Long>();
    private final List<String> requests = new ArrayList<String>();
    private long nextId = 1;

    private StandInBackend(File root) throws IOException {
        this.root = root;
        this.loopback = InetAddress.getByName("127.0.0.1");
    }

    /** Starts the HTTP file server, the msgstore (HTTP, own port) and the UDP beacon on 127.0.0.1, free ports. */
    public static StandInBackend start(File root) throws IOException {
        final StandInBackend b = new StandInBackend(root);
        // Threads inherit the daemon flag of their creator, so the servers' own threads are
        // started from a daemon thread and never keep a JVM alive.
        final IOException[] failure = new IOException[1];
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    b.startServers();
                } catch (IOException e) {
                    failure[0] = e;
                }
            }
        }, "StandInBackend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        if (failure[0] != null) {
            b.stop();
            throw failure[0];
        }
        return b;
    }

    private void startServers() throws IOException {
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "StandInBackend-http");
                t.setDaemon(true);
                return t;
            }
        });
        fileServer = httpServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serveFile(ex);
            }
        });
        msgstore = httpServer(new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                serveMsgstore(ex);
            }
        });

        beacon = new DatagramSocket(new InetSocketAddress(loopback, 0));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                serveBeacon();
            }
        }, "StandInBackend-beacon");
        t.setDaemon(true);
        t.start();
    }

    /** An HTTP server on a free loopback port that hands every request to handler. */
    private HttpServer httpServer(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", handler);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    /** "http://127.0.0.1:<httpPort>/" + path (path given without a leading slash). */
    public String url(String path) {
        return "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/" + path;
    }

    /** "127.0.0.1:<port>" of the msgstore, in the "host:port" form ComBus parses. */
    public String msgstoreHost() {
        return "127.0.0.1:" + msgstore.getAddress().getPort();
    }

    /** "127.0.0.1:<port>" of the beacon, in the "host:port" form ComBus parses. */
    public String beaconHost() {
        return "127.0.0.1:" + beacon.getLocalPort();
    }

    /** GET /<path> then answers 302 with this Location (instead of a file). */
    public synchronized void redirect(String path, String location) {
        redirects.put("/" + path, location);
    }

    /** Queues a msgstore message {"id":<rising id>,"should_ack":..,"data":<dataJson>}; returns its id. */
    public synchronized long queueMessage(String dataJson, boolean shouldAck) {
        Message m = new Message(nextId++, shouldAck, dataJson);
        messages.add(m);
        return m.id;
    }

    /** Ids acked so far through the msgstore's `ack=a-b` query parameter. */
    public synchronized List<Long> acks() {
        return new ArrayList<Long>(acks);
    }

    /** Every HTTP request received (file server and msgstore), in order, as "/path?query" (no query: "/path"). */
    public synchronized List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /** Waits up to timeoutMs for a request whose "/path?query" text starts with prefix; returns it, or null. */
    public synchronized String awaitRequest(String prefix, long timeoutMs) throws InterruptedException {
        // java.time's clock: Robolectric fakes System's clock in the classes it loads
        java.time.Instant deadline = java.time.Instant.now().plusMillis(timeoutMs);
        while (true) {
            for (String r : requests) {
                if (r.startsWith(prefix)) {
                    return r;
                }
            }
            long left = java.time.Duration.between(java.time.Instant.now(), deadline).toMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    public void stop() {
        if (fileServer != null) {
            fileServer.stop(0);
        }
        if (msgstore != null) {
            msgstore.stop(0);
        }
        if (beacon != null) {
            beacon.close();
        }
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private synchronized void record(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q));
        notifyAll();
    }

    private void serveFile(HttpExchange ex) throws IOException {
        try {
            record(ex);
            String path = ex.getRequestURI().getPath();
            String location;
            synchronized (this) {
                location = redirects.get(path);
            }
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
                ex.sendResponseHeaders(302, -1);
                return;
            }
            File f = new File(root, path.substring(1));
            if (!f.isFile()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(f.toPath());
            int from = 0;
            int code = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-")) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= body.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            ex.getResponseHeaders().set("Content-Type", contentType(f.getName()));
            send(ex, code, body, from);
        } finally {
            ex.close();
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (ext.equals("json")) return "application/json";
        if (ext.equals("js")) return "application/javascript";
        if (ext.equals("html")) return "text/html";
        if (ext.equals("png")) return "image/png";
        if (ext.equals("mp4")) return "video/mp4";
        if (ext.equals("ttf")) return "font/ttf";
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, byte[] body, int from) throws IOException {
        int len = body.length - from;
        ex.sendResponseHeaders(code, len == 0 ? -1 : len);
        if (len > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body, from, len);
            out.close();
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), pair.substring(i + 1));
                }
            }
        }
        return map;
    }

    private void serveMsgstore(HttpExchange ex) throws IOException {
        try {
            record(ex);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            long lastId = q.containsKey("last_id") ? Long.parseLong(q.get("last_id")) : 0;
            StringBuilder sb = new StringBuilder("[");
            synchronized (this) {
                String ack = q.get("ack");
                if (ack != null) {
                    // The client joins the ids to ack with '-': "3-5-7".
                    for (String id : ack.split("-")) {
                        if (!id.isEmpty()) {
                            acks.add(Long.parseLong(id));
                        }
                    }
                }
                for (Message m : messages) {
                    if (m.id > lastId) {
                        sb.append("{\"id\":").append(m.id)
                                .append(",\"should_ack\":").append(m.shouldAck)
                                .append(",\"data\":").append(m.dataJson).append("},");
                    }
                }
                sb.append("{\"last_id\":").append(highestId(lastId)).append("}]");
            }
            ex.getResponseHeaders().set("Content-Type", "application/json");
            send(ex, 200, sb.toString().getBytes(StandardCharsets.UTF_8), 0);
        } catch (NumberFormatException e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }

    /** The highest id queued, or lastId when none is queued. */
    private long highestId(long lastId) {
        return messages.isEmpty() ? lastId : messages.get(messages.size() - 1).id;
    }

    private void serveBeacon() {
        byte[] buf = new byte[1024];
        while (!beacon.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                beacon.receive(in);
                Matcher m = LAST_ID.matcher(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                if (!m.find()) {
                    continue;
                }
                long lastId = Long.parseLong(m.group(1));
                String reply = null;
                synchronized (this) {
                    for (Message msg : messages) {
                        if (msg.id > lastId) {
                            reply = "{\"s\":\"m\",\"message_id\":" + msg.id + "}";
                            break;
                        }
                    }
                    if (reply == null) {
                        reply = "{\"last_id\":" + highestId(lastId) + "}";
                    }
                }
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                beacon.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (IOException e) {
                // Closed by stop(), or one bad datagram: the loop condition decides.
            } catch (NumberFormatException e) {
                // An id too large for a long: no answer.
            }
        }
    }

    /** Manual run: serves the folder args[0], prints the url and hosts, stops on end of stdin. */
    public static void main(String[] args) throws Exception {
        StandInBackend b = start(new File(args[0]));
        System.out.println("url " + b.url(""));
        System.out.println("msgstore " + b.msgstoreHost());
        System.out.println("beacon " + b.beaconHost());
        while (System.in.read() != -1) {
            // Runs until end of stdin.
        }
        b.stop();
    }
}
