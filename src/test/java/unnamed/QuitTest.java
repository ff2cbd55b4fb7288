package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuitTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		// over HTTP polling, so that quitting also ends the server session
		Emulator.server = chatserver.ChatServer.start(9102, 8080);
		Emulator.start();
	}

	@Test
	public void quitSignsOutAndEndsTheMidlet() throws Exception {
		WireClient bob = new WireClient(9102);
		bob.login("bob", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		bob.waitFor("gp=\"Friends\" sts=\"1\"/>");

		// main menu, Quit (the last of eight entries)
		Emulator.key(-7);
		Emulator.waitForScreen(12);
		Emulator.key(-1);
		Emulator.lastKey(-5);
		Emulator.waitForDestroyed();
		bob.waitFor("gp=\"Friends\" sts=\"0\"/>");
	}
}
