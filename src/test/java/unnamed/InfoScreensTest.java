package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class InfoScreensTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void disclaimerAboutAndMinimiseOpenAndReturn() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.login("alice", "secret");
		// third row of the IM connection screen
		Emulator.keys(-2, -2, -5);
		Emulator.waitForScreen(25);
		assertTrue(canvas.disclaimerLines.length > 1);
		Emulator.key(-2);
		assertEquals(0, canvas.lineOffset);
		Emulator.key(-5);
		Emulator.waitForScreen(3);

		Emulator.signIn();
		Emulator.menu(-7, 12, 4);
		Emulator.waitForScreen(16);
		Emulator.key(-7);
		Emulator.waitForScreen(5);

		// Minimize hands the screen back to the phone, which the emulator ignores
		Emulator.menu(-7, 12, 3);
		assertTrue(Emulator.current() == canvas);
	}
}
