// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: reads the client's messages.
package chatserver;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the client's messages (`<p/>`, `<r/>` or `<s n="..">..</s>`) one after another from a
 * socket's bytes (modified UTF-8) or from a string. Messages have no separators between them;
 * reads block until the next byte arrives, so a message split across TCP reads is no problem.
 * Entities in values and text are decoded.
 */
final class XmlReader {
    private final InputStream bytes;
    private final String text;
    private int position;
    private int peeked = -2; // -2: nothing peeked yet

    /** Reads modified UTF-8 (DataOutputStream.writeUTF's body: 1 to 3 bytes a char, U+0000 as C0 80). */
    XmlReader(InputStream bytes) {
        this.bytes = new BufferedInputStream(bytes);
        this.text = null;
    }

    XmlReader(String text) {
        this.bytes = null;
        this.text = text;
    }

    /** The next top-level element, or null at the end of the stream. Stray text is skipped. */
    Element next() throws IOException {
        for (int c = peek(); c != '<'; c = peek()) {
            if (c < 0) {
                return null;
            }
            read();
        }
        read();
        return element();
    }

    /** Reads one element; its '<' has been read. */
    private Element element() throws IOException {
        Element e = new Element(name());
        for (skipSpace(); peek() != '/' && peek() != '>'; skipSpace()) {
            String key = name();
            skipSpace();
            expect('=');
            skipSpace();
            int quote = read();
            if (quote != '"' && quote != '\'') {
                throw new IOException("attribute " + key + " of <" + e.tag + "> is not quoted");
            }
            e.attrs.put(key, text(quote));
        }
        if (read() == '/') {
            expect('>');
        } else {
            content(e);
        }
        return e;
    }

    /** Reads text and children up to the element's end tag. */
    private void content(Element e) throws IOException {
        StringBuilder text = new StringBuilder();
        while (true) {
            text.append(text('<'));
            if (peek() == '/') {
                read();
                String end = name();
                skipSpace();
                expect('>');
                if (!end.equals(e.tag)) {
                    throw new IOException("</" + end + "> closes <" + e.tag + ">");
                }
                e.text = text.toString();
                return;
            }
            e.children.add(element());
        }
    }

    /** Reads chars up to (and consuming) the stop char, decoding entities. */
    private String text(int stop) throws IOException {
        StringBuilder out = new StringBuilder();
        for (int c = read(); c != stop; c = read()) {
            out.append(c == '&' ? entity() : (char) c);
        }
        return out.toString();
    }

    /** Decodes one entity; its '&' has been read. */
    private char entity() throws IOException {
        StringBuilder name = new StringBuilder();
        for (int c = read(); c != ';'; c = read()) {
            if (name.length() > 8) {
                throw new IOException("bad entity &" + name);
            }
            name.append((char) c);
        }
        String n = name.toString();
        switch (n) {
            case "amp": return '&';
            case "lt": return '<';
            case "gt": return '>';
            case "quot": return '"';
            case "apos": return '\'';
            default:
                if (n.matches("#[0-9]{1,5}")) {
                    return (char) Integer.parseInt(n.substring(1));
                }
                throw new IOException("bad entity &" + n + ";");
        }
    }

    /** Reads a tag or attribute name. */
    private String name() throws IOException {
        StringBuilder out = new StringBuilder();
        for (int c = peek(); c != '/' && c != '>' && c != '=' && !Character.isWhitespace(c); c = peek()) {
            out.append((char) read());
        }
        if (out.length() == 0) {
            throw new IOException("name expected, got '" + (char) peek() + "'");
        }
        return out.toString();
    }

    private void skipSpace() throws IOException {
        while (Character.isWhitespace(peek())) {
            read();
        }
    }

    private void expect(char wanted) throws IOException {
        int c = read();
        if (c != wanted) {
            throw new IOException("'" + wanted + "' expected, got '" + (char) c + "'");
        }
    }

    private int peek() throws IOException {
        if (peeked == -2) {
            peeked = bytes == null ? (position < text.length() ? text.charAt(position++) : -1) : decode();
        }
        return peeked;
    }

    /** Decodes one char of modified UTF-8, or returns -1 at the end of the stream. */
    private int decode() throws IOException {
        int first = bytes.read();
        if (first < 0x80) {
            return first;
        } else if ((first & 0xE0) == 0xC0) {
            return (first & 0x1F) << 6 | continuation();
        } else if ((first & 0xF0) == 0xE0) {
            return (first & 0x0F) << 12 | continuation() << 6 | continuation();
        }
        throw new IOException("bad modified UTF-8 byte 0x" + Integer.toHexString(first));
    }

    private int continuation() throws IOException {
        int b = bytes.read();
        if (b < 0) {
            throw new EOFException("the stream ended inside a char");
        } else if ((b & 0xC0) != 0x80) {
            throw new IOException("bad modified UTF-8 byte 0x" + Integer.toHexString(b));
        }
        return b & 0x3F;
    }

    /** The next char; the stream may end only between messages (see next()). */
    private int read() throws IOException {
        int c = peek();
        if (c < 0) {
            throw new EOFException("the stream ended inside a message");
        }
        peeked = -2;
        return c;
    }
}
