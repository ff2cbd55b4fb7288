package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP polling connection, against a raw HTTP server playing the chat server's proxy. */
public class HttpConnectionTest {

	/** What the client asked, decoded: "gses" for a session, else the message. */
	private static final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/** Whether the server answers messages, or also session requests, with an error. */
	private static volatile boolean messagesFail, sessionsFail;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// no socket service on the app's port: the client falls back to HTTP polling
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		server.createContext("/ChatProxy/ProxyHub", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String msg = query.startsWith("cmd=gses") ? "gses" : URLDecoder.decode(query.substring(query.indexOf("&msg=") + 5), "UTF-8");
			requests.add(msg);
			// markers around the login answer, with line breaks between them
			byte[] body = (msg.equals("gses") ? "7" : msg.contains("<lin ")
					? "<r/>\r\n\r\n<s n=\"0\"><lin un=\"alice\" ok=\"1\"/></s><p/>" : "<r/>").getBytes("US-ASCII");
			exchange.sendResponseHeaders((msg.equals("gses") ? sessionsFail : messagesFail) ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Emulator.start();
	}

	/** The client's next request, as the server got it. */
	private static String next() throws InterruptedException {
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request", request);
		return request;
	}

	/** Waits for a session request, passing over the others, and for the client to have the session. */
	private static void awaitSession() throws InterruptedException {
		while (!next().equals("gses")) {
			// a failed message, or a poll
		}
		Emulator.waitFor("the session", () -> !ChatClient.connectFailed);
	}

	@Test
	public void failuresAreReportedAndRepliesAndNonAsciiTextSurvive() throws Exception {
		awaitSession();

		// a login that the server fails: back to the login screen, on a new session
		messagesFail = true;
		Emulator.submitLogin("alice", "secret");
		Emulator.waitForScreen(1);
		awaitSession();

		// the login goes up as UTF-8, and its answer is found between the markers
		messagesFail = false;
		Emulator.submitLogin("alic\u00e9\u0436", "secret");
		Emulator.waitForScreen(3);
		String login;
		while (!(login = next()).contains("<lin ")) {
			// polls
		}
		assertEquals(true, login.contains(" un=\"alic\u00e9\u0436\""));

		// the server goes away for good: the next poll fails, no new session is had, and the
		// app says so and ends
		messagesFail = sessionsFail = true;
		Emulator.waitFor("the network error", () -> ChatClient.connectFailed);
		Emulator.waitForDestroyed();
	}
}
