package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImAccountsTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	/** Fills the "Account Info" form that is showing and confirms it. */
	private static void account(String user, String password) throws Exception {
		Emulator.waitForShown(Form.class);
		Emulator.canvas.usernameField.setString(user);
		Emulator.canvas.passwordField.setString(password);
		Emulator.command("OK");
	}

	private static ChatRoom contact(String service, String group, String id) {
		Hashtable groups = (Hashtable) Emulator.canvas.accountsByService.get(service);
		return groups == null || groups.get(group) == null ? null : (ChatRoom) ((Hashtable) groups.get(group)).get(id);
	}

	@Test
	public void msnAndYahooAccountsAreAddedEditedAndSignedIn() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		Emulator.login("alice", "secret");

		// MSN is the focused row: FIRE turns it on and asks for the account
		Emulator.key(-5);
		account("alice@msn", "mpass");
		Emulator.waitForScreen(3);
		// the MSN form moves the focus to the Yahoo row; a wrong password is refused at sign-in
		Emulator.key(-5);
		account("alice@yahoo", "wrongpw");
		Emulator.waitForScreen(3);
		assertTrue(canvas.hasMsn && canvas.yahooEnabled);
		assertEquals("alice@msn", new ProfileStore("msn").getUsername());

		Emulator.signIn();
		Emulator.waitFor("the MSN contacts", () -> contact("msn", "Contacts", "bob@msn") != null);
		assertNotNull(contact("jab", "Friends", "bob"));
		assertEquals("Yahoo: Sign in failed", canvas.loginStatus);
		assertNull(contact("ym", "Buddies", "bob@yahoo"));

		// main menu, Edit Yahoo: the right password still signs in
		Emulator.menu(-7, 12, 1);
		account("alice@yahoo", "ypass");
		Emulator.waitForScreen(5);
		Emulator.waitFor("the Yahoo contacts", () -> contact("ym", "Buddies", "bob@yahoo") != null);
		assertEquals("BeoFrenz Signed In", canvas.loginStatus);

		// main menu, Edit MSN: another account signs in again with its own contacts
		Emulator.key(-7);
		Emulator.waitForScreen(12);
		Emulator.key(-6);
		account("bob@msn", "mpass");
		Emulator.waitForScreen(5);
		Emulator.waitFor("the new MSN contacts", () -> contact("msn", "Contacts", "alice@msn") != null);
		assertEquals("bob@msn", new ProfileStore("msn").getUsername());
	}
}
