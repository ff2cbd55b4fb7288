package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class ComposeAndTabsTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void anEmoticonGoesIntoTheMessageAndTabsSwitchAndClose() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.waitFor("carol in the list", () -> Emulator.contact("jab", "carol") != null);

		Emulator.open("bob", 6);
		Emulator.key(-6);
		Emulator.waitForShown(TextBox.class).setString("hi");
		// Insert Icon shows the emoticon picker; RIGHT moves it, Select puts the emoticon at the caret
		Emulator.command("Insert Icon");
		Emulator.waitFor("the picker", () -> canvas.composing && Emulator.current() == canvas);
		Emulator.key(-4);
		// the carousel slides, and the emoticon under the highlight is settled once it stops
		Emulator.waitFor("the carousel to stop", () -> canvas.slideDirection == 0);
		String expected = canvas.composeText.substring(0, canvas.caretPos) + canvas.emoticonTexts[canvas.selectedEmoticon]
				+ canvas.composeText.substring(canvas.caretPos);
		Emulator.key(-6);
		TextBox box = Emulator.waitForShown(TextBox.class);
		assertEquals(expected, box.getString());
		Emulator.command("Send");
		bob.waitFor("bd=\"" + expected + "\"");

		// a second tab, then LEFT and RIGHT move between them and Close drops the current one
		Emulator.key(-4);
		Emulator.waitForScreen(5);
		Emulator.open("carol", 6);
		assertEquals(3, canvas.tabs.size());
		Emulator.key(-3);
		assertEquals("bob", ((ChatRoom) canvas.tabs.elementAt(canvas.currentIndex)).owner.getAttribute("id"));
		Emulator.key(-4);
		assertEquals("carol", ((ChatRoom) canvas.tabs.elementAt(canvas.currentIndex)).owner.getAttribute("id"));
		Emulator.key(-7);
		Emulator.waitFor("carol's tab to close", () -> canvas.tabs.size() == 2);
		assertEquals("bob", ((ChatRoom) canvas.tabs.elementAt(1)).owner.getAttribute("id"));
	}
}
