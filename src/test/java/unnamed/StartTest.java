package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void startsOnTheLoginScreenAndTakesTypedCredentials() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.waitForScreen(1);

		// any key on the ID row opens its TextBox; OK puts the text in the field
		Emulator.type('1', "alice");
		Emulator.waitForScreen(1);
		assertEquals("alice", canvas.userName);

		// DOWN moves to the password row, UP from the first row wraps to the Register button
		Emulator.key(-2);
		Emulator.type('1', "secret");
		Emulator.waitForScreen(1);
		assertEquals("secret", canvas.password);
		Emulator.keys(-1, -1);
		assertEquals(2, canvas.selectedIndex);
	}
}
