/*
 * Breaks a message element's title, body and url attributes into lines that fit a pixel width in
 * the plain font. The first constructor also moves [img] blocks out of the body into IconLoader
 * entries in images. The second constructor takes the caller's width and wraps the body as it
 * stands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class MessageLayout {

	public XmlElement host;
	public String[] titleLines;
	public String[] bodyLines;
	public String[] urlLines;
	public int width;
	public int imageCount;
	public Vector images;
	public String body;

	public MessageLayout(XmlElement element) {
		// Wraps to the screen width less 62 pixels.
		this.width = ChatCanvas.screenWidth - 18 - 8 - 18 - 18;
		this.imageCount = 0;
		this.images = new Vector();
		this.body = "";
		this.host = element;
		// A missing title becomes the text "null" through the string concatenation, which the
		// fallback below checks for.
		this.titleLines = wrapText(("" + element.getAttribute("title")).trim().toCharArray(), this.width, Fonts.plainFont);
		this.bodyLines = wrapText(extractImages().trim().toCharArray(), this.width, Fonts.plainFont);
		if (element.getAttribute("url") != null) {
			this.urlLines = wrapText(element.getAttribute("url").trim().toCharArray(), this.width, Fonts.plainFont);
		}

		// no title, or a blank one: the body stands in for it
		if (this.titleLines.length == 0 || this.titleLines[0].equals("null")) {
			this.titleLines = this.bodyLines;
		}

	}

	public MessageLayout(XmlElement element, int width) {
		this.width = ChatCanvas.screenWidth - 18 - 8 - 18 - 18;
		this.imageCount = 0;
		this.images = new Vector();
		this.body = "";
		this.host = element;
		this.width = width;
		this.titleLines = wrapText(("" + element.getAttribute("title")).toCharArray(), width, Fonts.plainFont);
		this.bodyLines = wrapText(("" + element.getAttribute("bd")).toCharArray(), width, Fonts.plainFont);
		if (this.titleLines.length == 0 || this.titleLines[0].equals("null")) {
			this.titleLines = this.bodyLines;
		}

	}

	// Replaces [img]...[/img] blocks with "[m]<index>" lines and collects the images.
	private String extractImages(){
		try{
			// The padding spaces let a body that ends in [/img] still pass the index+6 < length
			// test below.
			this.body = " " + this.host.getAttribute("bd") + " ";
	
			if(!(this.body.indexOf("[img]") == -1 || this.body.indexOf("[/img]") == -1)) {
				if (this.body.indexOf("[/img]") + 6 < this.body.length()) {
					this.images.addElement(new IconLoader(this.body.substring(this.body.indexOf("[img]") + 5, this.body.indexOf("[/img]")), 89));
					this.body = this.body.substring(0, this.body.indexOf("[img]")) + "\n" + "[m]" + this.imageCount + "\n" + this.body.substring(this.body.indexOf("[/img]") + 6);
					++this.imageCount;
				}
			}
	
			// At most five more blocks, so at most six images per message; for example " hi
			// [img]u[/img] yo " becomes " hi \n[m]0\n yo " with u queued.
			for(int i = 0; i < 5 && !(this.body.indexOf("[/img]") == -1 || this.body.indexOf("[/img]") + 6 >= this.body.length()); ++i) {
				this.images.addElement(new IconLoader(this.body.substring(this.body.indexOf("[img]") + 5, this.body.indexOf("[/img]")), 89));
				this.body = this.body.substring(0, this.body.indexOf("[img]")) + "\n" + "[m]" + this.imageCount + "\n" + this.body.substring(this.body.indexOf("[/img]") + 6);
				++this.imageCount;
			}
	
			return this.body;
		} catch (Throwable e) {
			System.out.println("ERROR msgBlock");

			// The raw body is used; images queued before the error stay in images.
			return "" + this.host.getAttribute("bd");
		}
	}

	// Splits the text into lines no wider than width, breaking at newlines or the last space.
	private static String[] wrapText(char[] msgBuffer, int width, Font font) {
		int len = msgBuffer.length;
      	int[] breaks = new int[len];
		int lineCount = 0;
		int lineStart = 0;

		while (lineStart < len) {
			int lineWidth = 0;
			int lastSpace = 0;
			int pos;

			for(pos = lineStart; pos < len; ++pos) {
				if (msgBuffer[pos] == '\n') {
					// The newline becomes a space that ends its line, so it stays as that line's
					// last character.
					msgBuffer[pos] = ' ';
					breaks[lineCount++] = pos + 1;
					lineStart = pos + 1;
					break;
				}

				lineWidth += font.stringWidth("" + msgBuffer[pos]);
				if (lineWidth > width) {
					// With 10 px per char and width 30, "ab cd" reaches 40 at the c, so the break
					// falls after the space at index 2, giving "ab " and "cd"; with no space in
					// the line, the overflowing char starts the next line.
					if(lastSpace > lineStart){
						breaks[lineCount++] = lastSpace + 1;
						lineStart = lastSpace + 1;
					}else{
						breaks[lineCount++] = pos;
						lineStart = pos;
					}
					break;
				}

				if (msgBuffer[pos] == ' ') {
					lastSpace = pos;
				}
			}

			if(pos == len) break;
		}

		// Adds the tail that never reached the width; empty text gives no lines at all.
		if(lineStart != len) breaks[lineCount++] = len;

		String[] lines = new String[lineCount];
      	int from = 0;

		for(int k = 0; k < lineCount; ++k) {
			int to = breaks[k];
			lines[k] = new String(msgBuffer, from, to - from);
			from = to;
		}

		return lines;
	}

	public final String toString() {
		return "" + this.host;
	}

}
