// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: starting, stopping, and the socket and HTTP transports.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in chat server, listening on 127.0.0.1 only. Socket transport: a reader and a writer
 * thread per connection. HTTP transport (/ChatProxy/ProxyHub): a thread per request, sessions
 * kept by id; GET /pics?id=ID serves the stored pictures. Run {@code java -cp target/classes chatserver.ChatServer} from the repository root,
 * or use start()/stop() from a test.
 */
public final class ChatServer {
    private final Dispatcher dispatcher = new Dispatcher(Accounts.loadSeed(), Catalog.load());
    private final ServerSocket socketListener;
    private final HttpServer httpServer;
    private final ExecutorService httpThreads = Executors.newCachedThreadPool(task -> daemon("chatserver-http", task));
    private final Set<Socket> connections = Collections.synchronizedSet(new HashSet<Socket>());
    private final Map<String, Session> httpSessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSessionId = new AtomicInteger(3); // the client's first gses names "2"
    private volatile boolean stopped;

    public static void main(String[] args) throws InterruptedException {
        start(9002, 8080);
        Thread.currentThread().join(); // the server's threads are daemons: wait here until killed
    }

    /** Loads the data files (seed.txt, ads.txt), binds both ports on 127.0.0.1 and returns once they listen. */
    public static ChatServer start(int socketPort, int httpPort) {
        return new ChatServer(socketPort, httpPort);
    }

    private ChatServer(int socketPort, int httpPort) {
        try {
            socketListener = new ServerSocket();
            socketListener.setReuseAddress(true);
            socketListener.bind(new InetSocketAddress("127.0.0.1", socketPort));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + socketPort, e);
        }
        try {
            httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            close(socketListener);
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + httpPort, e);
        }
        httpServer.createContext("/ChatProxy/ProxyHub", this::serveHttp);
        httpServer.createContext("/pics", this::servePicture);
        httpServer.setExecutor(httpThreads);
        // started from a daemon thread, so that the HttpServer's own thread is a daemon too
        Thread starter = daemon("chatserver-http-start", httpServer::start);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        daemon("chatserver-accept", this::acceptSockets).start();
        log("server", "start", "socket 127.0.0.1:" + socketPort + ", http 127.0.0.1:" + httpPort);
    }

    /** Closes the listeners and every open connection, and ends the HTTP sessions. */
    public void stop() {
        stopped = true;
        close(socketListener);
        for (Socket connection : new ArrayList<>(connections)) {
            close(connection);
        }
        httpServer.stop(0);
        httpThreads.shutdownNow();
        for (Session s : httpSessions.values()) {
            dispatcher.endSession(s);
        }
        httpSessions.clear();
        log("server", "stop", "");
    }

    /** How many times MIDlets said they were paused (`<s n="0"><m bd="Pause"/></s>`). */
    public int pauseCount() {
        return dispatcher.pauses();
    }

    /** The feedback sent so far (`<s n="8"><m bd ph/></s>`), as "USER|TEXT|PHONE", oldest first. */
    public java.util.List<String> feedback() {
        return dispatcher.feedback();
    }

    /**
     * Sets the app's current version (seed: `version 1.0 optional`). An app login whose vm is older
     * gets the update prompt in its reply: up="3" if mandatory, else up="1".
     */
    public void setVersion(String version, boolean mandatory) {
        dispatcher.setVersion(version, mandatory);
    }

    /** The picture stored under id (uploaded, or stored by storePicture), or null if unknown. */
    public byte[] picture(String id) {
        return dispatcher.picture(id);
    }

    /** The ids of the stored pictures, in upload order. */
    public java.util.List<String> pictureIds() {
        return dispatcher.pictureIds();
    }

    /** Stores a picture as if uploaded and returns its id (a link to it is /pics?id=ID). */
    public String storePicture(byte[] data) {
        return dispatcher.storePicture(data);
    }

    /** One line on stdout per message in, envelope out, or event. */
    static void log(Object who, String what, String text) {
        System.out.println("chatserver " + who + " " + what + " " + text);
    }

    private void handle(Session s, Element message) {
        log(s, "in ", message.toString());
        dispatcher.dispatch(s, message);
    }

    // ---- socket transport ----

    private void acceptSockets() {
        while (!socketListener.isClosed()) {
            try {
                Socket connection = socketListener.accept();
                connections.add(connection);
                if (stopped) {
                    close(connection); // accepted while stop() ran
                }
                daemon("chatserver-socket", () -> serveSocket(connection)).start();
            } catch (IOException e) {
                if (!stopped) {
                    log("server", "error", "accept: " + e);
                }
            }
        }
    }

    /** Reads the client's messages until the connection closes; a writer thread sends the outbox. */
    private void serveSocket(Socket connection) {
        Session s = new Session(nextSessionId.getAndIncrement(), false);
        log(s, "open", connection.getRemoteSocketAddress().toString());
        Thread writer = daemon("chatserver-writer", () -> writeOutbox(s, connection));
        writer.start();
        try {
            XmlReader in = new XmlReader(connection.getInputStream());
            for (Element message; !stopped && (message = in.next()) != null; ) {
                handle(s, message);
            }
        } catch (IOException e) {
            if (!stopped) {
                log(s, "error", e.toString());
            }
        } finally {
            writer.interrupt();
            dispatcher.endSession(s);
            connections.remove(connection);
            close(connection);
            log(s, "close", "");
        }
    }

    private void writeOutbox(Session s, Socket connection) {
        try {
            OutputStream out = connection.getOutputStream();
            while (true) {
                byte[] frame = s.outbox.take();
                log(s, "out", forLog(frame));
                out.write(frame);
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            close(connection); // the reader then ends the session
        }
    }

    // ---- HTTP transport ----

    /** `?cmd=gses&userid=SID` or `?userid=SID&msg=MESSAGE`; anything else gets a 404. */
    private void serveHttp(HttpExchange exchange) throws IOException {
        String reply = null;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if ("gses".equals(query.get("cmd"))) {
                reply = newHttpSession(query.get("userid"));
            } else if (query.containsKey("msg")) {
                reply = httpMessage(query.get("userid"), query.get("msg"));
            }
        } catch (RuntimeException e) {
            log("server", "error", e.toString());
        }
        if (reply == null) {
            log("server", "http", "404 for " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        }
        byte[] body = (reply == null ? "" : reply).getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** `cmd=gses`: ends the session named by oldId, if any, and returns a new session's id. */
    private String newHttpSession(String oldId) {
        Session old = oldId == null ? null : httpSessions.remove(oldId);
        if (old != null) {
            dispatcher.endSession(old);
            log(old, "close", "replaced by gses");
        }
        Session s = new Session(nextSessionId.getAndIncrement(), true);
        httpSessions.put(String.valueOf(s.id), s);
        log(s, "open", "gses userid=" + oldId);
        return String.valueOf(s.id);
    }

    /** Handles the messages in msg, then returns everything queued for the session (null: no such session). */
    private String httpMessage(String sessionId, String msg) {
        Session s = sessionId == null ? null : httpSessions.get(sessionId);
        if (s == null) {
            return null;
        }
        try {
            XmlReader in = new XmlReader(msg);
            for (Element message; (message = in.next()) != null; ) {
                handle(s, message);
            }
        } catch (IOException e) {
            log(s, "error", e.getMessage() + " in msg " + msg);
        }
        StringBuilder reply = new StringBuilder();
        for (byte[] frame; (frame = s.outbox.poll()) != null; ) { // text only: HTTP sessions get links, not binary
            String text = new String(frame, StandardCharsets.US_ASCII);
            log(s, "out", text);
            reply.append(text);
        }
        return reply.length() == 0 ? "<r/>" : reply.toString();
    }

    /** `GET /pics?id=ID`: the stored picture as image/png, or a 404. */
    private void servePicture(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = parseQuery(exchange.getRequestURI().getRawQuery()).get("id");
        byte[] data = path.equals("/pics") && id != null && exchange.getRequestMethod().equals("GET") ? dispatcher.picture(id) : null;
        log("server", "http", (data == null ? "404" : "200") + " for " + exchange.getRequestMethod() + " " + path);
        exchange.getResponseHeaders().set("Content-Type", data == null ? "text/plain" : "image/png");
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null || data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data == null ? new byte[0] : data);
        }
    }

    /** Splits a query; values are decoded as the client encodes them: '+' = space, %XX = a byte of UTF-8. */
    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    // ---- helpers ----

    /** A frame as log text: a picture frame's raw bytes are shown as "[LEN bytes]". */
    private static String forLog(byte[] frame) {
        String text = new String(frame, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("<BINVAL>") + "<BINVAL>".length(), end = text.lastIndexOf("</BINVAL>");
        return end < 0 ? text : text.substring(0, start) + "[" + (end - start) + " bytes]" + text.substring(end);
    }

    /** A daemon thread, not started yet. */
    private static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
