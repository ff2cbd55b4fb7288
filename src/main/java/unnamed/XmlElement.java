/*
 * Represents a small element tree that serializes itself as markup wrapped in an <s n="name">
 * envelope. Attributes live in a lazily created Hashtable and children in a lazily created Vector.
 * toString escapes text and attribute values and recurses into children, each of which gets its
 * own envelope.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class XmlElement
{
  public Vector children;
  public XmlElement parent;
  public Hashtable attributes;
  public String text = null;
  public String name;
  public String tag;

  public XmlElement()
  {
    // Defaults to tag "unknown" with no parent, no attributes and a null name.
    this("unknown", null, null);
  }

  public XmlElement(String tag, XmlElement parent, Hashtable attributes)
  {
    this.parent = parent;
    this.attributes = attributes;
    this.tag = tag;
  }

  public XmlElement(XmlElement parent, Hashtable attributes, String name, String tag)
  {
    this.parent = parent;
    this.attributes = attributes;
    this.name = name;
    this.tag = tag;
  }

  public final void addChild(Object child)
  {
    if (this.children == null) this.children = new Vector();
    // Once 400 children are held, further ones are dropped without notice.
    if (this.children.size() < 400)
      this.children.addElement(child);
  }

  public final String getAttribute(String key)
  {
    return this.attributes == null ? null : (String)this.attributes.get(key);
  }

  public final void setAttribute(String key, String value) {
    // Null keys or values are ignored, since Hashtable rejects nulls.
    if ((key == null) || (value == null)) return;
    if (this.attributes == null) this.attributes = new Hashtable();
    this.attributes.put(key, value);
  }

  private static void appendEscaped(StringBuffer buffer, String value)
  {
    if (value == null) return; for (int i = 0; i < value.length();)
    {
      switch (value.charAt(i)) {
      case '<':
        buffer.append("&lt;"); break;
      case '>':
        buffer.append("&gt;");
        break;
      case '"':
        buffer.append("&quot;");
        break;
      case '\'':
        buffer.append("&apos;");
        break;
      case '&':
        buffer.append("&amp;");
        break;
      default:
        buffer.append(value.charAt(i)); break;
      }

      i++;
    }
  }

  public final String toString()
  {
    StringBuffer buffer = new StringBuffer();
    // The name is appended unescaped; a null name prints as "null".
    buffer.append(new StringBuffer().append("<s n=\"").append(this.name).append("\">").toString());
    buffer.append('<');
    buffer.append(this.tag);
    if (this.attributes != null)
      appendAttributes(buffer);
    // Only when both text and children are null is the self-closing form used, as in <s n="2"><m
    // to="x"/></s>. An empty text string still takes the long form.
    if ((this.text == null) && (this.children == null))
    {
      buffer.append("/></s>");
    }
    else
    {
      buffer.append('>');
      appendEscaped(buffer, this.text);
      if (this.children != null) {
        Enumeration childElements = this.children.elements();
        while (childElements.hasMoreElements()) {
          // addChild accepts any Object, but here every child is cast to XmlElement, so any other
          // type throws ClassCastException.
          XmlElement child = (XmlElement)childElements.nextElement();
          buffer.append(child.toString());
        }
      }
      buffer.append("</");
      buffer.append(this.tag);
      buffer.append('>');
      buffer.append("</s>");
    }
    return buffer.toString();
  }

  private void appendAttributes(StringBuffer buffer)
  {
    // Attribute order follows Hashtable enumeration, not insertion order.
    Enumeration keys = this.attributes.keys();
    String key;
    String value;
    while (keys.hasMoreElements()) {
      key = (String)keys.nextElement();
      value = (String)this.attributes.get(key);
      buffer.append(' ');
      buffer.append(key);
      buffer.append("=\"");
      appendEscaped(buffer, value);
      buffer.append('"');
    }
  }
}
