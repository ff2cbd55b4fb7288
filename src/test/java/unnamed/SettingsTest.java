/*
 * Drives the signed-in app from the main menu to the Configuration form, sets its five choice
 * groups, and presses Update. It then checks that both the in-memory AppSettings singleton and a
 * newly built ConfigStore hold the same five chosen indexes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void theSettingsFormStoresEveryChoice() throws Exception {
		Emulator.login("alice", "secret");
		Emulator.signIn();
		// main menu, third entry
		Emulator.key(-7);
		Emulator.waitForScreen(12);
		Emulator.keys(-2, -2, -5);
		Form form = Emulator.waitForShown(Form.class);
		assertEquals("Configuration", form.getTitle());
		// HTTP, sound off, vibrate on, idle 15 minutes, auto-login off
		int[] choices = { 0, 0, 1, 0, 0 };
		// Each of the form's first five items is cast to a ChoiceGroup, so the form's item order
		// must match the order of the choices array.
		for (int i = 0; i < choices.length; i++) {
			((ChoiceGroup) form.get(i)).setSelectedIndex(choices[i], true);
		}
		Emulator.command("Update");
		Emulator.waitForScreen(12);

		AppSettings settings = AppSettings.getInstance();
		assertEquals("connection, sound, vibrate, idle, auto-login", "0 0 1 0 0",
				settings.connection + " " + settings.soundMode + " " + settings.vibrate + " " + settings.idleTime + " " + settings.autoLogin);
		// Building a separate ConfigStore checks that the choices are also kept there, not only in
		// the AppSettings instance.
		ConfigStore stored = new ConfigStore();
		assertEquals("0 0 1 0 0", stored.connection + " " + stored.sound + " " + stored.vibrate + " " + stored.idleTime + " " + stored.autoLogin);
	}
}
