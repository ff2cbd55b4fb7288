/*
 * Checks chat both ways between the MIDlet, logged in as alice, and a WireClient logged in as bob
 * on the same server. Sent lines stand in the room prefixed "<<", received ones ">>". A third
 * client, carol, then messages alice with no tab open, and the hub's roomOf opens a new tab for
 * her, marked changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChatTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void messagesGoBothWaysBetweenTheMidletAndASecondClient() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		// A contact row counts as online when its owner element has "sts" equal to "1".
		Emulator.waitFor("bob online", () -> {
			for (Object row : canvas.contactRows) {
				if (row instanceof ChatRoom && "1".equals(((ChatRoom) row).owner.getAttribute("sts"))) {
					return true;
				}
			}
			return false;
		});

		ChatRoom room = Emulator.open("bob", 6);
		assertTrue(canvas.tabs.elementAt(canvas.currentIndex) == room);

		// Write opens the compose box; Send goes to bob and stands in the room
		Emulator.key(-6);
		Emulator.waitForShown(TextBox.class).setString("hello bob");
		Emulator.command("Send");
		bob.waitFor("bd=\"hello bob\"");
		assertEquals("<< hello bob", room.lines.lastElement());

		bob.send("3", "m", "to", "alice", "bd", "hi alice");
		Emulator.waitFor("bob's answer", () -> ">> hi alice".equals(room.lines.lastElement()));

		// a message from someone with no open tab opens one, marked unread
		WireClient carol = new WireClient();
		carol.login("carol", "secret");
		// Taken before carol sends, so the awaited extra tab can only be the one her message
		// opens.
		int tabs = canvas.tabs.size();
		carol.send("3", "m", "to", "alice", "bd", "psst");
		Emulator.waitFor("carol's tab", () -> canvas.tabs.size() == tabs + 1);
		ChatRoom carolsRoom = (ChatRoom) canvas.tabs.lastElement();
		assertEquals("carol", carolsRoom.owner.getAttribute("id"));
		assertEquals(">> psst", carolsRoom.lines.lastElement());
		assertTrue(carolsRoom.changed);
	}
}
