package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReceivePictureTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void aPictureArrivesAsBytesOrAsALinkThatCanBeViewedAndSaved() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.waitFor("bob", () -> Emulator.contact("jab", "bob") != null);
		ChatRoom room = Emulator.open("bob", 6);

		// bob sends a picture in two chunks: it arrives as bytes and stands at the top of the room
		String text = Base64.getEncoder().encodeToString(SendPictureTest.picture(6, null));
		bob.send("3", "m", "bd", "", "to", "alice", "im", text.substring(0, 40), "imid", "s");
		bob.send("3", "m", "bd", "", "to", "alice", "im", text.substring(40), "imid", "e");
		Emulator.waitFor("the picture", () -> room.lines.elementAt(0) instanceof Image);
		assertEquals(6, ((Image) room.lines.elementAt(0)).getWidth());

		// with the cursor on the picture, Return leaves the chat as it is, and a text still goes
		for (int i = 0; i < 10 && canvas.selectedLine != 0; i++) {
			Emulator.key(-1);
		}
		Emulator.key(-5);
		Emulator.waitForScreen(6);
		Emulator.key(-6);
		Emulator.waitForShown(TextBox.class).setString("nice one");
		Emulator.command("Send");
		bob.waitFor("bd=\"nice one\"");
		Emulator.waitForScreen(6);

		// a link to a stored picture: its "#" line opens the image list, View shows it, Save keeps it
		byte[] stored = SendPictureTest.picture(10, null);
		String id = Emulator.server.storePicture(stored);
		canvas.session.handleMessage(link(id));
		Emulator.waitFor("the link", () -> room.images.size() == 1);
		assertEquals("#> Image 0@http://server.example:8080/pics?id=" + id, room.lines.lastElement());
		while (canvas.selectedLine < 0 || !String.valueOf(room.lines.elementAt(canvas.selectedLine)).startsWith("#")) {
			Emulator.key(-2);
		}
		Emulator.key(-5);
		Emulator.waitForScreen(9);
		Emulator.key(-5);
		Form form = Emulator.waitForShown(Form.class);
		assertEquals("Picture", form.getTitle());
		assertArrayEquals(stored, canvas.imageBytes);
		Emulator.command("Save");
		File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + id + ".jpg");
		Emulator.waitFor("the saved file", () -> saved.length() == stored.length);
		assertArrayEquals(stored, Files.readAllBytes(saved.toPath()));
		assertTrue(Emulator.current() == canvas);

		// with three times as many links as rows, the list scrolled by one stays above the footer
		int links = 3 * canvas.lineLimit;
		for (int i = 1; i < links; i++) {
			canvas.session.handleMessage(link(id));
		}
		Emulator.waitFor("the links", () -> room.images.size() == links);
		Emulator.key(-5);
		Emulator.waitForScreen(9);
		for (int i = 0; i < 2 * links && canvas.firstVisibleIndex != 0; i++) {
			Emulator.key(-2);
		}
		int[] top = Emulator.screen();
		for (int i = 0; i < links && canvas.firstVisibleIndex != 1; i++) {
			Emulator.key(-2);
		}
		int[] scrolled = Emulator.screen();
		int width = canvas.getWidth();
		for (int y = canvas.getHeight() - 2 * ChatCanvas.bodyFont.getHeight() - 2; y < canvas.getHeight(); y++) {
			for (int x = width / 2; x < width; x++) {
				assertEquals("pixel " + x + "," + y, top[y * width + x], scrolled[y * width + x]);
			}
		}
	}

	/** The element an HTTP client gets for a picture: a link (over the socket it comes as bytes). */
	private static XmlElement link(String id) {
		XmlElement link = new XmlElement();
		link.name = "jab";
		link.tag = "im";
		link.setAttribute("frm", "bob");
		link.setAttribute("url", "http://server.example:8080/pics?id=" + id);
		return link;
	}
}
