/*
 * Tries a wrong password, checks that the error screen shows the server's reason, then goes back,
 * retypes only the password and checks that the successful login stores the user name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersReasonThenTheRightOneLogsIn() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.waitForScreen(1);
		Emulator.type('1', "alice");
		Emulator.key(-2);
		Emulator.type('1', "wrong");
		Emulator.key(-6);
		Emulator.waitForScreen(22);
		assertEquals("Wrong ID or password", canvas.statusText);

		// Back returns to the login form, with no automatic retry
		Emulator.key(-6);
		Emulator.waitForScreen(1);
		// The user name typed earlier stays in the form, so only the password field is moved to
		// and retyped.
		Emulator.key(-2);
		Emulator.type('1', "secret");
		Emulator.key(-6);
		Emulator.waitForScreen(3);
		assertEquals("alice", new ProfileStore("hello").getUsername());
	}
}
