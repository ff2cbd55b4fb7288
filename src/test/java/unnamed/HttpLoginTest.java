package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpLoginTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		// no socket service on the app's port: the client falls back to HTTP polling
		Emulator.server = chatserver.ChatServer.start(9102, 8080);
		Emulator.start();
	}

	@Test
	public void loginAndContactListWorkOverHttp() throws Exception {
		Emulator.login("alice", "secret");
		assertTrue(ChatClient.httpMode);
		Emulator.signIn();
		Emulator.waitFor("alice's friends", () -> Emulator.canvas.contactRows.toString().contains("carol"));
	}
}
