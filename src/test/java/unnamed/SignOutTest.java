package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SignOutTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void signOutLeavesTheNetworksAndSwitchUserLetsAnotherUserIn() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		bob.waitFor("<usr id=\"alice\" n=\"alice\" frm=\"alice\" gp=\"Friends\" sts=\"1\"/>");

		// main menu, Sign Out: "Signing Out", then the IM connection screen with empty lists
		Emulator.menu(-7, 12, 6);
		Emulator.waitForScreen(19);
		bob.waitFor("<usr id=\"alice\" n=\"alice\" frm=\"alice\" gp=\"Friends\" sts=\"0\"/>");
		Emulator.waitForScreen(3);
		assertTrue(canvas.accountsByService.isEmpty());
		assertEquals(1, canvas.tabs.size());

		// IM options, Switch User: back to the login screen, where carol logs in
		Emulator.menu(-7, 14, 2);
		Emulator.waitForScreen(1);
		Emulator.type('1', "carol");
		Emulator.key(-6);
		Emulator.waitForScreen(3);
		assertEquals("carol", new ProfileStore("hello").getUsername());
	}
}
