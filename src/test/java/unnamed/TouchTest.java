package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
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

	/**
	 * The first line, below the header, on which the two paintings differ at the rows' left edge
	 * (the status box slides in from the right).
	 */
	private static int firstDifference(int[] a, int[] b) {
		int width = Emulator.canvas.getWidth();
		for (int y = ChatCanvas.headerHeight; y < a.length / width; y++) {
			for (int x = 0; x < 10; x++) {
				if (a[y * width + x] != b[y * width + x]) {
					return y;
				}
			}
		}
		throw new AssertionError("the paintings are the same");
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

		// a row below the profile card and the announcement: the first tap selects it where it is
		// drawn, the second opens it
		Emulator.selectRow(">Feedback");
		int feedback = canvas.itemIndex;
		int[] onFeedback = Emulator.screen();
		Emulator.key(-2);
		int feedbackTop = firstDifference(onFeedback, Emulator.screen());
		tap(40, feedbackTop + 3);
		assertEquals(feedback, canvas.itemIndex);
		tap(40, feedbackTop + 3);
		assertEquals("Feedback", Emulator.waitForShown(Form.class).getTitle());
		Emulator.command("Back");
		Emulator.waitForScreen(5);

		// a tap from a short name to a long one lets the long one slide, as the keys do
		Emulator.waitFor("the polls", () -> Emulator.contact("IRC", "q7") != null);
		Emulator.selectContact("lobby");
		Emulator.key(-1);
		int[] onRooms = Emulator.screen();
		Emulator.key(-1);
		ChatRoom poll = Emulator.contact("IRC", "q7");
		int pollTop = firstDifference(onRooms, Emulator.screen());
		Emulator.keys(-2, -2);
		Emulator.waitFor("the short name pinned", () -> canvas.scrollReset);
		int pinned = canvas.nameScrollX;
		tap(40, pollTop + 3);
		assertEquals(poll, canvas.contactRows.elementAt(canvas.itemIndex));
		Emulator.waitFor("the long name to slide", () -> !canvas.scrollReset || canvas.nameScrollX < pinned);

		// on the shout board, a tap on bob's post selects it
		Emulator.selectRow(">What are you doing right now?");
		Emulator.key(-5);
		Emulator.waitForScreen(26);
		Emulator.waitFor("bob's post", () -> canvas.session.shouts[0] != null
				&& "bob".equals(canvas.session.shouts[0].host.getAttribute("frm")));
		// with my own status selected (orange), the first post box is the first pale one
		assertEquals(5, canvas.selectedRow);
		int[] board = Emulator.screen();
		int postTop = 0;
		while ((board[postTop * canvas.getWidth() + 5] & 0xffffff) != 0xffffda) {
			postTop++;
		}
		tap(40, postTop + 3);
		assertEquals(0, canvas.selectedRow);
		tap(canvas.getWidth() - 10, softKeys);
		Emulator.waitForScreen(5);

		// the right soft key opens the main menu
		tap(canvas.getWidth() - 10, softKeys);
		Emulator.waitForScreen(12);
	}
}
