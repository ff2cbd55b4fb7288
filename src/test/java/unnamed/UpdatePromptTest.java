package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpdatePromptTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		// the server's current version is 1.0
		Emulator.startWithServer("MIDlet-Version: 0.9");
	}

	@Test
	public void anOlderVersionIsPromptedAndAMandatoryUpdateCannotBeSkipped() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.submitLogin("alice", "secret");
		Emulator.waitForScreen(20);
		assertEquals("Version 1.0 is available", canvas.message);
		// Continue goes on to the IM connection screen
		Emulator.key(-7);
		Emulator.waitForScreen(3);

		Emulator.menu(-7, 14, 2);
		Emulator.waitForScreen(1);
		Emulator.server.setVersion("1.0", true);
		Emulator.key(-6);
		Emulator.waitForScreen(20);
		assertEquals("3", canvas.updateType);
		// no Continue: the key does nothing, and Download opens the update page and quits
		Emulator.key(-7);
		assertEquals(20, canvas.screenMode);
		Emulator.lastKey(-6);
		Emulator.waitForDestroyed();
		assertEquals("[http://www.chatportal.example]", Emulator.requestedUrls.toString());
	}
}
