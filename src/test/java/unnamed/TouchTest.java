package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class TouchTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
	}

	private static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		Emulator.drain();
	}

	@Test
	public void tapsAndDragsDoWhatTheKeysDo() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.waitForScreen(1);
		int fieldTop = ChatCanvas.icons[4].getHeight() + 4 + 3 + ChatCanvas.icons[3].getHeight() + 2 + ChatCanvas.bodyFont.getHeight() + 2;
		int rowPitch = 2 + ChatCanvas.bodyFont.getHeight() + 2 + 2 + ChatCanvas.bodyFont.getHeight() + 2;
		int softKeys = canvas.getHeight() - 2;

		// the ID box, the password box, then the left soft key (Login)
		tap(20, fieldTop + 2);
		Emulator.waitForShown(TextBox.class).setString("alice");
		Emulator.command("OK");
		tap(20, fieldTop + rowPitch + 2);
		Emulator.waitForShown(TextBox.class).setString("secret");
		Emulator.command("OK");
		tap(10, softKeys);
		Emulator.waitForScreen(3);
		tap(10, softKeys);
		Emulator.waitForScreen(5);
		Emulator.waitFor("the contacts", () -> Emulator.contact("jab", "carol") != null);

		// dragging down the list moves the cursor down a row per step
		display().pointerPressed(40, 100);
		Emulator.drain();
		int start = canvas.itemIndex;
		display().pointerDragged(40, 110);
		Emulator.drain();
		display().pointerDragged(40, 120);
		Emulator.drain();
		assertEquals(start + 2, canvas.itemIndex);

		// the right soft key opens the main menu
		tap(canvas.getWidth() - 10, softKeys);
		Emulator.waitForScreen(12);
	}
}
