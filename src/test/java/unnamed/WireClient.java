package unnamed;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Test helper: a second chat client speaking the socket protocol directly, to talk to the
 * MIDlet's user through the stand-in server.
 */
public final class WireClient {

	private final Socket socket;
	private final InputStream in;
	private final OutputStream out;
	private final StringBuilder received = new StringBuilder();

	public WireClient() throws IOException {
		this(9002);
	}

	public WireClient(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		socket.setSoTimeout(100);
		in = socket.getInputStream();
		out = socket.getOutputStream();
	}

	/** Sends one request: attributes are given as name, value pairs. */
	public void send(String service, String tag, String... attributes) throws IOException {
		StringBuilder message = new StringBuilder("<s n=\"" + service + "\"><" + tag);
		for (int i = 0; i < attributes.length; i += 2) {
			message.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1]).append('"');
		}
		out.write(message.append("/></s>").toString().getBytes("US-ASCII"));
		out.flush();
	}

	/** A new user of the app (first name: the name, capitalised), signed in to its network. */
	public static WireClient newUser(String name) throws IOException {
		WireClient client = new WireClient();
		client.send("0", "rg", "un", name, "pd", "pw", "fn", Character.toUpperCase(name.charAt(0)) + name.substring(1));
		client.waitFor("<rg un=\"" + name + "\" ok=\"1\"/>");
		client.login(name, "pw");
		return client;
	}

	/** Logs in to the app and signs in to its own network. */
	public void login(String user, String password) throws IOException {
		send("0", "lin", "un", user, "pd", password);
		waitFor("ok=\"1\"");
		send("3", "lin", "un", user, "pd", password);
		waitFor("<s n=\"3\"><lin un=\"" + user + "\" ok=\"1\"/>");
	}

	/** Sends the request every 100 ms until an answer holding the text has arrived. */
	public void askUntil(String text, String service, String tag, String... attributes) throws IOException {
		for (int i = 0; i < 100 && received.indexOf(text) < 0; i++) {
			send(service, tag, attributes);
			try {
				waitFor(text, 100);
			} catch (AssertionError notYet) {
				// ask again
			}
		}
		waitFor(text);
	}

	/** Reads until the text has arrived, failing after 10 seconds; returns all read so far. */
	public String waitFor(String text) throws IOException {
		return waitFor(text, 10000);
	}

	private String waitFor(String text, long millis) throws IOException {
		long end = System.currentTimeMillis() + millis;
		byte[] buffer = new byte[4096];
		while (received.indexOf(text) < 0) {
			if (System.currentTimeMillis() > end) {
				fail("no " + text + " in " + received);
			}
			try {
				int n = in.read(buffer);
				if (n < 0) {
					fail("connection closed before " + text);
				}
				received.append(new String(buffer, 0, n, "ISO-8859-1"));
			} catch (java.net.SocketTimeoutException e) {
				// keep waiting
			}
		}
		return received.toString();
	}

	public void close() throws IOException {
		socket.close();
	}
}
