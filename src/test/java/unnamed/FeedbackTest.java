/*
 * Drives a signed-in session to the feedback form, fills the phone model and text, sends it, and
 * checks that the server holds the entry.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class FeedbackTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void theFeedbackFormReachesTheServer() throws Exception {
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.selectRow(">Feedback");
		Emulator.key(-5);
		Form form = Emulator.waitForShown(Form.class);
		assertEquals("Feedback", form.getTitle());
		Emulator.canvas.modelField.setString("N95");
		Emulator.canvas.feedbackField.setString("great app");
		Emulator.command("Send");
		Emulator.waitForScreen(5);
		Emulator.waitFor("the feedback", () -> !Emulator.server.feedback().isEmpty());
		// The entry joins the logged-in user, the text and the model with bars, in that order:
		// alice, great app, N95.
		assertEquals("[alice|great app|N95/]", Emulator.server.feedback().toString());
	}
}
