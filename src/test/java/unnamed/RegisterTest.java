package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	/** Opens the registration form from the login screen's Options menu and sends it. */
	private static void register(String user, String password) throws Exception {
		Emulator.key(-7);
		Emulator.waitForScreen(4);
		Emulator.key(-6);
		Emulator.waitForShown(Form.class);
		Emulator.canvas.usernameField.setString(user);
		Emulator.canvas.passwordField.setString(password);
		Emulator.canvas.firstNameField.setString("Dan");
		Emulator.command("Register");
		Emulator.waitForScreen(18);
	}

	@Test
	public void aTakenNameIsRefusedAndANewAccountIsCreated() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.waitForScreen(1);

		register("alice", "pw2");
		Emulator.waitFor("the refusal", () -> "ID already taken".equals(canvas.statusText));
		assertFalse(canvas.registered);
		// a key goes back to the form, and its Back to the login screen
		Emulator.key('1');
		assertTrue(Emulator.waitForShown(Form.class) == canvas.form);
		assertEquals(4, canvas.screenMode);
		Emulator.command("Back");
		Emulator.waitForScreen(1);

		register("dan", "pw1");
		Emulator.waitFor("the registration answer", () -> canvas.registered);
		// a key leaves the credentials screen for the login form, where the new account logs in
		Emulator.key('1');
		Emulator.waitForScreen(1);
		Emulator.key(-6);
		Emulator.waitForScreen(3);
	}
}
