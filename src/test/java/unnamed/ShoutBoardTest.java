/*
 * Checks the shout board with a second user, gina, as poster. It covers paging, posting my own
 * status, and the board reaching gina. It then opens gina's profile from her post and sends her a
 * friend request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShoutBoardTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	/**
	 * Returns the frm attribute of the post in the given board slot, or null for an empty slot;
	 * the page-1 wait relies on that null.
	 */
	private static String poster(int slot) {
		MessageLayout shout = Emulator.canvas.session.shouts[slot];
		return shout == null ? null : shout.host.getAttribute("frm");
	}

	@Test
	public void theBoardPagesTakesMyStatusAndLeadsToAPostersProfile() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient gina = WireClient.newUser("gina");
		// Gina's av profile value is expected back as the av attribute of her post.
		gina.send("6", "rvu", "av", "5");
		gina.send("7", "m", "bd", "new here");
		Emulator.login("alice", "secret");
		Emulator.signIn();

		Emulator.selectRow(">What are you doing right now?");
		Emulator.key(-5);
		Emulator.waitForScreen(26);
		Emulator.waitFor("the first page", () -> "carol".equals(poster(2)));
		// Slots 0 to 2 hold gina, bob and carol, while slot 5, my own, starts empty.
		assertEquals("gina bob", poster(0) + " " + poster(1));
		assertEquals("5", canvas.session.shouts[0].host.getAttribute("av"));
		assertNull(canvas.session.shouts[5]);

		// the next page is empty, the one before it full again
		Emulator.key(-4);
		Emulator.waitFor("page 1", () -> canvas.session.shoutCount == 0 && poster(0) == null && canvas.pageNumber == 1);
		Emulator.key(-3);
		Emulator.waitFor("page 0 again", () -> "carol".equals(poster(2)));

		// my own slot opens the status screen; its box starts with the chosen verb
		Emulator.key(-5);
		Emulator.waitForScreen(32);
		Emulator.key(-5);
		TextBox box = Emulator.waitForShown(TextBox.class);
		assertEquals("thinks ", box.getString());
		box.setString("thinks it is sunny");
		Emulator.command("Send");
		// My new status shows both in my own slot 5 and as the newest post, in slot 0.
		Emulator.waitFor("my status", () -> "alice".equals(poster(5)) && "alice".equals(poster(0)));
		assertEquals("thinks it is sunny", canvas.session.shouts[5].host.getAttribute("bd"));
		gina.send("7", "ls", "pg", "0");
		gina.waitFor("<m frm=\"alice\" bd=\"thinks it is sunny\"");

		// gina's post: her profile, then Add asks her to be a friend
		Emulator.waitForScreen(26);
		Emulator.keys(-2, -2);
		assertEquals("gina", poster(canvas.selectedRow));
		Emulator.key(-5);
		Emulator.waitForScreen(30);
		Emulator.waitFor("gina's profile", () -> "gina".equals(canvas.session.contactName));
		// The name entry is gina's first name as capitalised by newUser, followed by a space.
		assertEquals("Gina ", canvas.session.entries[2]);
		Emulator.key(-6);
		gina.waitFor("<ct t=\"add\" frm=\"alice\"/>");
		Emulator.waitForScreen(26);
	}
}
