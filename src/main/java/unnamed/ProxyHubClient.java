package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Handles sending and receiving messages from the proxy server
 *
 */
public final class ProxyHubClient implements Channel {
	/**
	 * Counts bytes from every reply stored by writeText, plus one per readChar call.
	 */
	public static long bytesTransferred; //count of bytes received and read through the hub

	/**
	 * Static, so every instance shares one slot; each request opens it and sets it back to null
	 * when done.
	 */
	private static HttpConnection connection = null; //the connection this hub uses
	/**
	 * Oldest reply is at index 0; readers always take from the front.
	 */
	private Vector pendingChunks;                //received responses waiting to be read

	public long lastSessionTime; //time when the session was last fetched
	public long lastSendTime;    //time when this connection last sent data

	public boolean busy;
	public static boolean offline = false;

	public byte[] currentChunk = null; //the chunk currently being read
	public int chunkPos = 0;           //the read position within currentChunk


	public ProxyHubClient() throws IOException {
		lastSessionTime = System.currentTimeMillis();
		lastSendTime = System.currentTimeMillis();
		busy = false;
		pendingChunks = new Vector();
		// The constructor blocks on a network round trip and throws if the session request fails.
		initSession();
	}

	public final long getLastReadTime() {
		return lastSessionTime;
	}

	public final long getLastWriteTime() {
		return lastSendTime;
	}

	/**
	 * Letters, digits and . - * _ / ~ pass through, space becomes '+', and anything else is
	 * percent-encoded, a byte of its UTF-8 form at a time; null gives "".
	 */
	private static String urlEncode(String text) throws IOException {
		String result = "";
		if (text != null) {
			text = new String(text.getBytes("UTF-8"), "ISO-8859-1");
			int max = text.length();
			char current;
			for (int i = 0; i < max; ++i) {
				current = text.charAt(i);
				if ((current >= 'a' && current <= 'z') || (current >= 'A' && current <= 'Z') ||
						(current >= '0' && current <= '9') || current == '.' || current == '-' || current == '*' ||
						current == '_' || current == '/' || current == '~') {
					result += current;
				} else if (current == ' ') {
					result += '+';
				} else {
					result += percentEncode(current);
				}
			}
		}

		return result;
	}

	/**
	 * ch is one byte. For example, '&' (38) gives 38/16=2 and 38%16=6, so "%26".
	 */
	private static String percentEncode(char ch) {
		return "%" + Integer.toHexString((ch / 16) % 16).toUpperCase()
				+ Integer.toHexString(ch % 16).toUpperCase();
	}

	private void initSession() throws IOException {
		System.out.println("url:http://hub.example:8080/ChatProxy/ProxyHub?cmd=gses&userid=" + StringStore.getValue());
		connection = (HttpConnection) Connector.open("http://hub.example:8080/ChatProxy/ProxyHub?cmd=gses&userid=" + StringStore.getValue());
		DataInputStream input = connection.openDataInputStream();
		int ch;
		String result = "";

		while ((ch = input.read()) != -1) result += (char) ch;

		lastSessionTime = System.currentTimeMillis();
		System.out.println("dev http testing: Original id " + result);
		// The trimmed reply body replaces the stored user id, which every later request sends.
		StringStore.setValue(result.trim());
		System.out.println("dev http testing: Account session " + StringStore.getValue());
		System.out.println("dev getsession:  whole string: http://hub.example:8080/ChatProxy/ProxyHub?cmd=gses&userid=" + StringStore.getValue());
		
		input.close();
		connection.close();
		connection = null;
		busy = false;
	}

	public final void writeText(final String text, final boolean noUpdate) throws IOException {
		// Polls every 50 ms until no other request on this client is in progress; the wait and
		// taking the turn are one step, so two senders cannot both pass it.
		synchronized (ProxyHubClient.class) {
			while (busy) {
				try {
					Thread.sleep(50);
				} catch (final Exception e) {
				}
			}
			busy = true;
		}

		DataInputStream input = null;
		int result;

		boolean isException = false;

		try {
			connection = (HttpConnection) Connector.open("http://hub.example:8080/ChatProxy/ProxyHub?userid=" + StringStore.getValue() + "&msg=" + urlEncode(text), Connector.READ_WRITE);
			offline = false;
			input = connection.openDataInputStream();

			final StringBuffer receivedBuffer = new StringBuffer();
			while ((result = input.read()) != -1) receivedBuffer.append((char) result);

			// The whole reply is queued as one chunk, even when it is empty.
			pendingChunks.addElement(receivedBuffer.toString().getBytes("ISO-8859-1"));
			bytesTransferred += receivedBuffer.toString().getBytes().length;
		} catch (final Exception e) {
			offline = true;
			// If a request fails, replies that have not been read yet are discarded.
			close(); //drop pending data when sending fails
			isException = true;
			e.printStackTrace();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (final Exception e) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (final Exception e) {
				}
			}

			connection = null;
		}
		// lastSendTime moves only after a successful send, and only when noUpdate is false.
		if (!noUpdate && !isException) lastSendTime = System.currentTimeMillis();
		busy = false;
	}

	private int readNextByte() throws IOException {
		// Blocks, polling every 100 ms, until a reply is queued, then reads from a copy of it; an
		// empty reply is passed over.
		while (currentChunk == null || chunkPos == currentChunk.length) {
			while (pendingChunks.size() == 0) {
				try {
					Thread.sleep(100);
				} catch (final Exception e) {
				}
			}
			final byte[] rawPacket = (byte[]) pendingChunks.elementAt(0);
			currentChunk = new byte[rawPacket.length];
			System.arraycopy(rawPacket, 0, currentChunk, 0, rawPacket.length);
			pendingChunks.removeElementAt(0);
			chunkPos = 0;
		}
		return currentChunk[chunkPos++];
	}

	/**
	 * currentChunk must be non-null before the first call. Any exception is swallowed, and the
	 * array, possibly only partly filled, is returned.
	 */
	public final byte[] readBytes(int howMany) {
    	byte[] result = new byte[howMany];
    	int startingPos = 0;
    	int localLen = currentChunk.length;

    	if (localLen > chunkPos) {
    		int bytesLeft = localLen - chunkPos;

    		if (bytesLeft >= howMany) {
    			System.arraycopy(currentChunk, chunkPos, result, 0, howMany);
    			chunkPos += howMany;
    			return result;
    		} else {
    			System.arraycopy(currentChunk, chunkPos, result, 0, localLen - chunkPos);
    			// For example, with 3 bytes left and howMany 10, those 3 fill result[0..2] and the
    			// loop pulls chunks for the other 7.
    			startingPos = localLen - chunkPos;
    		}
    	}

    	try {
		byte[] rawPacket;
		while (true) {
			while (pendingChunks.size() == 0) {
				try {
					Thread.sleep(100);
				} catch (final Exception e) {
				}
			}
			rawPacket = (byte[]) pendingChunks.elementAt(0);
			currentChunk = new byte[rawPacket.length];
			System.arraycopy(rawPacket, 0, currentChunk, 0, rawPacket.length);
			pendingChunks.removeElementAt(0);

			chunkPos = 0;
			localLen = currentChunk.length;
			if (localLen + startingPos < howMany) {
				System.arraycopy(currentChunk, chunkPos, result, startingPos, localLen);
				startingPos += localLen;

				chunkPos += localLen;
			} else {
				System.arraycopy(currentChunk, chunkPos, result, startingPos, howMany - startingPos);
				// Bytes of this chunk beyond howMany stay in currentChunk for the next read.
				chunkPos = howMany - startingPos;
				break;
			}
		}

    	} catch (Exception e) {
    	}

    	return result;
    }

	public final int readChar() throws IOException {
		int a;
		int b;
		// Counts one byte per call, whatever the length of the sequence.
		++bytesTransferred;
		try {
			a = readNextByte() & 0xFF;
		} catch(Exception e) {
			e.printStackTrace();
			a = 0xFF;
		}
		// A 0xFF byte, or a read error, is reported as end of data (-1).
		if (a == 0xFF) return -1;

		int ch = 0;
		if (a < 128) {
			ch = a;
		} else if (a < 192) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		} else if ((b = readNextByte() & 0xFF) == 0xFF) {
			ch = -1;
		} else if (b < 128) {
			throw new IOException("Bad UTF-8 Encoding encountered");
		} else if (a < 224) {
			// For example, 0xC3 0xA9 gives (3<<6)|0x29 = 233.
			ch = ((a & 0x1F) << 6) | (b & 0x3F);
		} else if (a < 240) {
			int c;

			if ((c = readNextByte() & 0xFF) == 0xFF) {
				ch = -1;
			} else if (c < 128) {
				throw new IOException("Bad UTF-8 Encoding encountered");
			} else {
				// For example, 0xE2 0x82 0xAC gives (2<<12)|(2<<6)|0x2C = 8364.
				ch = ((a & 0x0F) << 12) | ((b & 0x3F) << 6) | (c & 0x3F);
			}
		} else {
			ch = -1; // Not UTF-8 compliant, so give up.
		}
		return ch;
	}

	public final void close() {
		pendingChunks.removeAllElements();
	}
}
