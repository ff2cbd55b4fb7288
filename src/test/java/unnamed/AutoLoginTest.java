package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

public class AutoLoginTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.server = chatserver.ChatServer.start(9002, 8080);
		// a profile stored by an earlier run; auto-login is on by default
		Emulator.start(new Runnable() {
			public void run() {
				new ProfileStore("hello").saveCredentials("bob", "secret");
			}
		});
	}

	@Test
	public void storedProfileLogsInWithoutAKey() throws Exception {
		Emulator.waitForScreen(3);
	}
}
