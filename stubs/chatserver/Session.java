// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: one client's session.
package chatserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One client: a socket connection, or an HTTP session that lives across requests. What the
 * server sends goes into the outbox (as bytes: ASCII text, or a picture frame on a socket); the
 * socket's writer thread or the next HTTP reply empties it.
 * The login fields are guarded by the Dispatcher's lock.
 */
final class Session {
    final int id;
    final boolean http;
    final BlockingQueue<byte[]> outbox = new LinkedBlockingQueue<>();
    /** The app user logged in on this session, or null. */
    String user;
    /** The account this session is signed in with, per network ("1", "2", "3"). */
    final Map<String, Accounts.Account> signedIn = new LinkedHashMap<>();

    Session(int id, boolean http) {
        this.id = id;
        this.http = http;
    }

    /**
     * Queues {@code <s n="SERVICE"><TAG k1="v1" k2="v2"/></s>}. attrPairs alternate names and
     * values; the client needs at least one attribute. Values are escaped here.
     */
    void send(String service, String tag, String... attrPairs) {
        if (attrPairs.length == 0 || attrPairs.length % 2 != 0) {
            throw new IllegalArgumentException("attribute name/value pairs needed for <" + tag + ">");
        }
        StringBuilder out = new StringBuilder("<s n=\"").append(Element.escape(service)).append("\"><").append(tag);
        for (int i = 0; i < attrPairs.length; i += 2) {
            if (tag.equals("lin") && attrPairs[i].equals("s")) {
                throw new IllegalArgumentException("the client drops a <lin> that has an s attribute");
            }
            out.append(' ').append(attrPairs[i]).append("=\"").append(Element.escape(attrPairs[i + 1])).append('"');
        }
        sendRaw(out.append("/></s>").toString());
    }

    /** Queues text as it is (e.g. "<r/>"); it must be ASCII. */
    void sendRaw(String text) {
        outbox.add(text.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Queues a picture as binary (socket sessions only): {@code <s n="SERVICE"><im frm="FROM" size="LEN"><BINVAL>},
     * then the LEN raw bytes, then {@code </BINVAL></im></s>}.
     */
    void sendPicture(String service, String from, byte[] data) {
        byte[] head = ("<s n=\"" + Element.escape(service) + "\"><im frm=\"" + Element.escape(from) + "\" size=\""
                + data.length + "\"><BINVAL>").getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "</BINVAL></im></s>".getBytes(StandardCharsets.US_ASCII);
        outbox.add(ByteBuffer.allocate(head.length + data.length + tail.length).put(head).put(data).put(tail).array());
    }

    @Override
    public String toString() {
        return (http ? "http#" : "sock#") + id;
    }
}
