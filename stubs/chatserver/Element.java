// Stand-in for the app's chat server: a small in-memory replacement used by the MIDlet's tests
// and for trying the app by hand. This file: one parsed XML element of the wire protocol.
package chatserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One element read from a client: its tag, attributes, text and child elements. */
final class Element {
    final String tag;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Element> children = new ArrayList<>();
    String text = "";

    Element(String tag) {
        this.tag = tag;
    }

    /** The attribute's value, or "" if the element does not have it. */
    String attr(String name) {
        String value = attrs.get(name);
        return value == null ? "" : value;
    }

    Element firstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    /** The element as XML on one ASCII line (used for the log). */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("<").append(tag);
        for (Map.Entry<String, String> a : attrs.entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (text.isEmpty() && children.isEmpty()) {
            return out.append("/>").toString();
        }
        out.append('>').append(escape(text));
        for (Element child : children) {
            out.append(child);
        }
        return out.append("</").append(tag).append('>').toString();
    }

    /**
     * Escapes a value the way the client's parser needs it: &amp; &lt; &gt; &quot; as entities and
     * every char outside 32..126 as a decimal entity, so the result is pure ASCII.
     */
    static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default:
                    if (c < 32 || c > 126) {
                        out.append("&#").append((int) c).append(';');
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.toString();
    }
}
