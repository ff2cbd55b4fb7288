package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/** The client's parsing and connection handling, against a raw socket playing the server. */
public class ConnectionTest {

	private static ServerSocket server;
	private static Socket first;

	@BeforeClass
	public static void startMidlet() throws Exception {
		server = new ServerSocket(9002);
		server.setSoTimeout(10000);
		Emulator.start();
		first = server.accept();
	}

	@Test
	public void nestedChildrenDoNotBreakLaterMessagesAndAClosedConnectionIsReported() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		OutputStream out = first.getOutputStream();
		Emulator.waitForScreen(1);
		Emulator.type('1', "alice");
		Emulator.key(-2);
		Emulator.type('1', "secret");
		Emulator.key(-6);
		out.write("<s n=\"0\"><lin un=\"alice\" ok=\"1\"/></s>".getBytes("US-ASCII"));
		Emulator.waitForScreen(3);

		// an element with two self-closing children, then an ordinary message, closed after a space
		out.write(("<s n=\"3\"><ct t=\"x\"><a k=\"1\"/><b k=\"2\"/></ct></s>"
				+ "<s n=\"3\"><m frm=\"bob\" bd=\"hi\" /></s>").getBytes("US-ASCII"));
		Emulator.waitFor("bob's message", () -> canvas.tabs.size() == 2);
		ChatRoom room = (ChatRoom) canvas.tabs.elementAt(1);
		assertEquals("jab", room.owner.name);
		assertEquals(">> hi", room.lines.lastElement());

		// the server goes away in the middle of a picture: back to the login screen, on a new connection
		out.write("<s n=\"3\"><im frm=\"bob\" size=\"10\"><BINVAL>abc".getBytes("US-ASCII"));
		first.close();
		Emulator.waitForScreen(1);
		Socket second = server.accept();
		assertEquals(1, canvas.tabs.size());

		// logged in again there, the server goes away between messages: back to the login screen
		Emulator.waitFor("the new connection", () -> !ChatClient.connectFailed);
		Emulator.key(-6);
		second.getOutputStream().write("<s n=\"0\"><lin un=\"alice\" ok=\"1\"/></s>".getBytes("US-ASCII"));
		Emulator.waitForScreen(3);
		second.close();
		Emulator.waitForScreen(1);
		server.accept().close();
	}
}
