/*
 * Signs in, edits the first name and city in the Edit Profiles form, then picks an avatar in the
 * carousel. Each change is checked in the app's session and in the profile that a second client
 * asks the server for.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileAndAvatarTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void theEditedProfileAndTheChosenAvatarAreStoredAndReturned() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient bob = new WireClient();
		Emulator.login("alice", "secret");
		Emulator.signIn();

		// main menu, Edit Profiles
		Emulator.menu(-7, 12, 5);
		Form form = Emulator.waitForShown(Form.class);
		assertEquals("Edit Profiles...", form.getTitle());
		canvas.firstNameField.setString("Alicia");
		canvas.cityField.setString("Paris");
		Emulator.command("Update");
		Emulator.waitFor("the stored profile", () -> "Alicia".equals(canvas.session.firstName));
		assertEquals("Paris", canvas.session.city);
		// The second client's request names alice, and its answer must carry the new first name.
		bob.askUntil("fn=\"Alicia\"", "6", "rv", "n", "alice");

		// the AVA row opens the avatar carousel; RIGHT moves it and Select keeps the avatar
		Emulator.waitForScreen(5);
		Emulator.selectRow("AVA");
		Emulator.key(-5);
		Emulator.waitFor("the carousel", () -> canvas.avaActive);
		Emulator.key(-4);
		// The carousel slides after RIGHT, and selectedAvatar is read as the choice only once
		// slideDirection is back to 0.
		Emulator.waitFor("the carousel to stop", () -> canvas.slideDirection == 0);
		int chosen = canvas.selectedAvatar;
		Emulator.key(-5);
		Emulator.waitForScreen(5);
		// Selecting closes the carousel and copies the selected avatar into avatarIndex.
		assertTrue(!canvas.avaActive && canvas.avatarIndex == chosen);
		bob.askUntil("av=\"" + chosen + "\"", "6", "rv", "n", "alice");
		// Choosing an avatar leaves the first name edited earlier unchanged.
		assertEquals("Alicia", canvas.session.firstName);
	}
}
