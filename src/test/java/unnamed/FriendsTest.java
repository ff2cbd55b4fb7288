package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class FriendsTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void requestsAreAcceptedOrRejectedAndContactsAddedAndDeleted() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.login("alice", "secret");
		Emulator.signIn();

		// dan asks alice: the contact list shows the request, and Yes makes them friends
		WireClient dan = WireClient.newUser("dan");
		dan.send("3", "ct", "t", "add", "to", "alice");
		Emulator.waitFor("the request prompt", () -> canvas.confirmingRequest);
		Emulator.key(-6);
		Emulator.waitFor("dan in alice's list", () -> Emulator.contact("jab", "dan") != null);
		dan.waitFor("<usr id=\"alice\"");
		assertTrue(canvas.session.friendRequests.isEmpty());

		// erin asks too, and No turns her down
		WireClient erin = WireClient.newUser("erin");
		erin.send("3", "ct", "t", "add", "to", "alice");
		Emulator.waitFor("the second prompt", () -> canvas.confirmingRequest);
		Emulator.key(-7);
		Emulator.waitFor("the prompt to close", () -> !canvas.confirmingRequest);
		assertTrue(canvas.session.friendRequests.isEmpty());
		assertNull(Emulator.contact("jab", "erin"));

		// Add Contact: id frank, the app's own network, Add
		WireClient frank = WireClient.newUser("frank");
		Emulator.menu(-6, 11, 3);
		Emulator.waitForScreen(13);
		Emulator.type(-5, "frank");
		Emulator.keys(-2, -5, -2, -2, -2, -5);
		Emulator.waitForScreen(5);
		frank.waitFor("<ct t=\"add\" frm=\"alice\"/>");

		// Delete Contact on dan: both lists lose the other
		Emulator.selectContact("dan");
		Emulator.menu(-6, 11, 4);
		dan.waitFor("<ct t=\"delete\" id=\"alice\"/>");
		Emulator.waitFor("dan to leave alice's list", () -> Emulator.contact("jab", "dan") == null);
		assertEquals(5, canvas.screenMode);
	}
}
