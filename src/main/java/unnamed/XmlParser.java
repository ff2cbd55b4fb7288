/*
 * Reads an XML-like stream one character at a time from a Channel and reports to a ChatClient.
 * Text between tags goes to setCurrentText, opening tags with their attributes go to
 * handleCommand, and closing or self-closing tags go to closeMessage. A positive handleCommand
 * result makes parse read that many raw bytes before the next tag. Parsing ends when a first read
 * hits the end of the stream, and IOExceptions pass to the caller.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class XmlParser {

	public Channel input;
	private ChatClient handler;
	private String rootTag = null;
	private StringBuffer textBuffer = new StringBuffer(16);

	public XmlParser(ChatClient client) {
		this.handler = client;
	}

	/**
	 * Reads up to searchVal outside quotes, or, when searching for '>', up to an unquoted space;
	 * the stop char is consumed but not kept. Quote marks are dropped and entities decoded, and
	 * text past 4093 chars is cut and marked with "...".
	 */
	private String readUntil(int searchVal) throws IOException, XmlEndException {
		textBuffer.setLength(0);
		StringBuffer escBuffer = null;
		int quoteChar = 0;
		boolean replaceState = false;
		byte space = 32;
		int ch;
		if ((ch = this.input.readChar()) == -1) throw new XmlEndException();

		while(ch != -1 && (ch != searchVal || quoteChar != 0) && (ch != space || quoteChar != 0 || searchVal != 62)) {
			switch(ch) {
				case 34:
					if (searchVal != 60) quoteChar = quoteChar == 0?ch:0;
					ch = this.input.readChar();
					break;
				case 38:
					replaceState = true;
					escBuffer = new StringBuffer(6);
					ch = this.input.readChar();
					break;
				// Falls through to default, so the decoded char is appended; an unknown named
				// entity leaves ';' itself, and a bad numeric one leaves a space.
				case 59:

					if(replaceState){
						replaceState = false;
						String entity = escBuffer.toString();

						if(entity.equals("amp")){
							ch = 38;
						}else if(entity.equals("apos")){
							ch = 39;
						}else if(entity.equals("quot")){
							ch = 34;
						}else if(entity.equals("gt")){
							ch = 62;
						}else if(entity.equals("lt")){
							ch = 60;
						}else{
							if(escBuffer.charAt(0) == '#')
								try{
									escBuffer.deleteCharAt(0);
									ch = Integer.parseInt(escBuffer.toString());
								}catch(Exception e){
									ch = space;
								}
						}

					}

				default:
					if(replaceState){
						escBuffer.append((char)ch);
					}else{
						if(textBuffer.length() < 4093){
							textBuffer.append((char)ch);
						}else if(textBuffer.length() == 4093){
							textBuffer.append("...");
						}
					}

					ch = this.input.readChar();
					break;
			}
		}

		// This newline tells readTag that the token ended at a space and that more attribute
		// tokens follow.
		if (ch != 60 && ch != 62) textBuffer.append('\n');

		return textBuffer.toString();
	}

	private int readTag() throws IOException, XmlEndException {


		boolean isOpening = true;
		byte selfClosing = 0;
		byte spare = 0;
		String tagName = null;
		Hashtable attributes = null;


		while(true) {
			String token = this.readUntil(62);
			int start = 0;
			int end = token.length();
			// For example, msg id="5" t=x> yields the tokens "msg\n", "id=5\n" and "t=x", giving
			// tag msg with id=5 and t=x.
			if (tagName == null && token.startsWith("/")) {
				isOpening = false;
				++start;
			}

			if (token.endsWith("/")) {
				selfClosing = 1;
				--end;
			}

			boolean hasMore = false;
			if (token.endsWith("\n")) {
				hasMore = true;
				--end;
			}

			String part = token.substring(start, end);
			if (tagName == null) {
				tagName = part;
			} else {
				if (attributes == null) {
					attributes = new Hashtable();
				}

				int partLength = part.length();
				int eq;
				if ((eq = part.indexOf(61)) == -1) {
					if (!hasMore) {
						break;
					}
				} else {
					String key = part.substring(0, eq);
					if(++eq < part.length()){
						attributes.put(key, part.substring(eq, partLength));
					}else{
						attributes.put(key, "");
					}

				}
			}

			if (!hasMore) {
				break;
			}
		}

		// Processing instructions such as ?xml are skipped without any handler call.
		if (tagName.startsWith("?")) return -1;
		int result = -1;

		if(isOpening) {
			if (rootTag == null) {
				rootTag = tagName;
			}

			result = handler.handleCommand(tagName, attributes);
		}

		if (selfClosing != 0 || !isOpening) {
			handler.closeMessage(tagName);
			// Closing the first tag ever opened returns -1, so no binary read follows it.
			if (rootTag != null && tagName.equals(rootTag) && (!tagName
					.equals("s") || !tagName.equals("r"))) {
				return -1;
			}
		}

		return result;
	}

	private void readText() throws IOException, XmlEndException {
		try {

			// Swallowing everything here, end of stream included, leaves readTag's next read to
			// end the parse.
			handler.setCurrentText(readUntil(60));


		} catch(Throwable e) {
		}
	}

	private void readData(int length) throws IOException, XmlEndException {
		byte[] data = this.input.readBytes(length);
		// Drops the char after the data, so readTag starts as it would after readText consumed a
		// '<'.
		this.input.readChar();
		handler.addBinary(data);
	}

	public final void parse(Channel input) throws IOException, XmlEndException {
		this.input = input;
		int next = -1;
		while(true) {
			try {
				if(next > 0) {
					readData(next);
				} else {
					readText();
				}
				next = readTag();
			} catch(XmlEndException e) {
				// the stream has ended
				return;
			} catch(IOException e) {
				throw e;
			} catch(Throwable e) {
			}
		}
	}
}
