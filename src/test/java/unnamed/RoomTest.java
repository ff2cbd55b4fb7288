package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class RoomTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void aRoomRelaysMessagesAndMembersCanBeAddedViewedAndLeft() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient hank = WireClient.newUser("hank");
		hank.send("6", "lin", "ch", "lobby", "un", "hank", "pd", "");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.waitFor("the room list", () -> Emulator.contact("IRC", "lobby") != null);

		ChatRoom room = Emulator.open("lobby", 6);
		Emulator.waitFor("hank in the room", () -> room.lines.contains("-> hank is here"));
		hank.waitFor("<c ch=\"lobby\" n=\"alice\" st=\"1\"/>");
		hank.send("6", "m", "to", "lobby", "ch", "lobby", "bd", "hi room");
		Emulator.waitFor("hank's message", () -> room.lines.contains(">> hank: hi room"));

		Emulator.key(-6);
		Emulator.waitForShown(TextBox.class).setString("hello hank");
		Emulator.command("Send");
		hank.waitFor("<m ch=\"lobby\" frm=\"alice\" n=\"alice\" bd=\"hello hank\"/>");

		// on hank's line, key 1 asks him to be a friend
		Emulator.waitForScreen(6);
		while (!"-> hank is here".equals(room.lines.elementAt(canvas.selectedLine))) {
			Emulator.key(-1);
		}
		Emulator.key('1');
		hank.waitFor("<ct t=\"add\" frm=\"alice\"/>");

		// the room's options: view the member, then close the room, which leaves it
		Emulator.key(-7);
		Emulator.waitForScreen(7);
		Emulator.key(-5);
		Emulator.waitForScreen(30);
		Emulator.waitFor("hank's profile", () -> "hank".equals(canvas.session.contactName));
		Emulator.key(-7);
		Emulator.waitForScreen(6);
		Emulator.key(-7);
		Emulator.waitForScreen(7);
		Emulator.keys(-2, -5);
		hank.waitFor("<c ch=\"lobby\" n=\"alice\" st=\"0\"/>");
		assertEquals(1, canvas.tabs.size());

		// joined again with no line yet, the cursor on the banner: key 1 and Add Frenz do nothing
		hank.send("6", "lou", "ch", "lobby");
		Emulator.open("lobby", 6);
		assertEquals(-1, canvas.selectedLine);
		Emulator.key('1');
		Emulator.waitForScreen(6);
		Emulator.key(-7);
		Emulator.waitForScreen(7);
		Emulator.key(-5);
		Emulator.key(-7);
		Emulator.waitForScreen(6);
		// the first line of the new visit names its own member
		WireClient gina = WireClient.newUser("gina");
		gina.send("6", "lin", "ch", "lobby", "un", "gina", "pd", "");
		Emulator.waitFor("gina in the room", () -> room.lines.contains("-> gina is here"));
		Emulator.key(-2);
		Emulator.key(-7);
		Emulator.waitForScreen(7);
		Emulator.key(-5);
		Emulator.waitFor("gina's profile", () -> "gina".equals(canvas.session.contactName));
	}
}
