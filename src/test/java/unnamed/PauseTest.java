/*
 * Opens the registration form from the login screen, then pauses and resumes the MIDlet through
 * the emulator's bridge. Pausing must send the server exactly one pause message, and resuming must
 * bring back the canvas in place of the form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void pausingTellsTheServerAndResumingShowsTheCanvas() throws Exception {
		Emulator.waitForScreen(1);
		// the registration form is up when the phone pauses the MIDlet
		Emulator.key(-7);
		Emulator.waitForScreen(4);
		Emulator.key(-6);
		Emulator.waitForShown(Form.class);

		MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
		Emulator.waitFor("the pause message", () -> Emulator.server.pauseCount() == 1);
		MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
		Emulator.waitFor("the canvas", () -> Emulator.current() == Emulator.canvas);
		// Checked again after resuming, so that a second pause message sent on resume would fail
		// the test.
		assertEquals(1, Emulator.server.pauseCount());
	}
}
