package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A representation of an XML tag
 *
 */
public final class XmlNode {
	/** The string name of the node */
	public String name;

	/** The type of the node */
	public String tagName;

	/** The string wrote inside the the tags **/
	public String text = null;

	/** The parent node of this node */
	public XmlNode parent;

	/** The children of this node */
	public Vector children;

	/** The attributes of this node */
	public Hashtable attributes;

	public XmlNode() {
		this("unknown", null, null);
	}

	public XmlNode(String tag, XmlNode parent, Hashtable attributes) {
		this.parent = parent;
		this.attributes = attributes;
		this.tagName = tag;
	}

	public XmlNode(XmlNode parent, Hashtable attributes, String name, String tag) {
		this.parent = parent;
		this.attributes = attributes;
		this.name = name;
		this.tagName = tag;
	}

	public final void addChild(Object child) {
		// children stays null until the first add, and null makes toString write a self-closing
		// tag.
		if (children == null) {
			children = new Vector();
		}
		// After 400 children, further additions are silently dropped.
		if (children.size() < 400) {
			children.addElement(child);
		}
	}

	/**
	 * Gets the value for an attribute, or null if the attribute doesn't exist.
	 */
	public final String getAttribute(String attrName) {
		if (attributes == null) return null;
		return (String) attributes.get(attrName);
	}

	/**
	 * Sets the value in an attibute-value pair, or creates it if it
	 * doesn't exist.
	 */
	public final void setAttribute(String attrName, String attrValue) {
		// A null name or value is ignored, so nothing is ever stored under null.
		if (attrName == null || attrValue == null) {
			return;
		}
		if (attributes == null) {
			attributes = new Hashtable();
		}
		attributes.put(attrName, attrValue);
	}

	/**
	 * A null string appends nothing. The five XML special characters are written as entities.
	 */
	private static void appendEscaped(StringBuffer buffer, String s) {
		if (s == null)
			return;
		int len = s.length();
		for (int i = 0; i < len; ++i) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<':
				buffer.append("&lt;");
				break;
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
				buffer.append(ch);
			}
		}
	}

	/**
	 * Each node is wrapped in <s n="name">...</s>, with a null name printed as "null". Every child
	 * must be an XmlNode, or the cast throws.
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<s n=\"" + name + "\">");
		buffer.append('<');
		buffer.append(tagName);
		if (attributes != null) {
			appendAttributes(buffer);
		}
		if (text == null && children == null) {
			buffer.append("/>");
			buffer.append("</s>");
			return buffer.toString();
		} else {
			buffer.append('>');
		}
		appendEscaped(buffer, text);
		if (children != null) {
			for (Enumeration en = children.elements(); en.hasMoreElements();) {
				buffer.append(((XmlNode) en.nextElement()).toString());
			}
		}

		buffer.append("</");
		buffer.append(tagName);
		buffer.append('>');
		buffer.append("</s>");
		return buffer.toString();
	}

	private void appendAttributes(StringBuffer buffer) {
		// Attributes come out in Hashtable enumeration order, not insertion order.
		for (Enumeration keyEnum = attributes.keys(); keyEnum.hasMoreElements(); ) {
			String key = (String) keyEnum.nextElement();
			String value = (String) attributes.get(key);
			buffer.append(' ');
			buffer.append(key);
			buffer.append("=\"");
			appendEscaped(buffer, value);
			buffer.append('"');
		}
	}
}
