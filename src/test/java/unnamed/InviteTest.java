/*
 * Signs in, opens the invitation form from the contact menu, enters a phone number and checks that
 * an SMS with the app's invitation text goes out to that number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class InviteTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void anInvitationGoesOutBySms() throws Exception {
		Emulator.login("alice", "secret");
		Emulator.signIn();
		// contact menu, Invite Frenz
		Emulator.menu(-6, 11, 6);
		Form form = Emulator.waitForShown(Form.class);
		assertEquals("Invite Frenz", form.getTitle());
		Emulator.canvas.invitePhoneField.setString("+15550123");
		Emulator.command("OK");
		// The SMS may not be sent yet when the form closes, so the test waits until the sent list
		// has an entry.
		Emulator.waitFor("the SMS", () -> !org.microemu.cldc.sms.Connection.sent.isEmpty());
		// Each entry is the sms address and the message body, joined by a bar.
		assertEquals("sms://+15550123|Enjoy with the latest ChatApp on your phone, download from http://www.chatapp.example.",
				org.microemu.cldc.sms.Connection.sent.firstElement());
	}
}
