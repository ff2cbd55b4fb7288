package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProfileAndBroadcastTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void aContactsProfileShowsAndABroadcastReachesTheWholeGroup() throws Exception {
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		WireClient carol = new WireClient();
		carol.login("carol", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.waitFor("bob and carol", () -> Emulator.contact("jab", "carol") != null);

		// key 2 on a contact shows its profile; Back returns to the list
		ChatRoom room = Emulator.selectContact("bob");
		Emulator.key('2');
		Emulator.waitForScreen(21);
		assertEquals("Friends", room.owner.getAttribute("gp"));
		Emulator.key(-6);
		Emulator.waitForScreen(5);

		// Broadcast on the group row: one message to each of its contacts
		Emulator.selectRow("@Friends");
		Emulator.menu(-6, 11, 5);
		Emulator.waitForShown(TextBox.class).setString("party at 8");
		Emulator.command("Send");
		bob.waitFor("<m frm=\"alice\" bd=\"party at 8\"/>");
		carol.waitFor("<m frm=\"alice\" bd=\"party at 8\"/>");
	}
}
