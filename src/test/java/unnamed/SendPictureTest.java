package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class SendPictureTest {

	/** A small PNG, as a picture in the phone's photo folder would be. */
	static byte[] picture(int size, File into) throws Exception {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < size; i++) {
			image.setRGB(i, i, 0xff8000);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		if (into != null) {
			into.getParentFile().mkdirs();
			Files.write(into.toPath(), bytes.toByteArray());
		}
		return bytes.toByteArray();
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		Emulator.startWithServer();
	}

	@Test
	public void aPictureFromThePhoneGoesToTheChatPartnerInChunks() throws Exception {
		ChatCanvas canvas = Emulator.canvas;
		// the photo folder holds this one picture
		File folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		for (File old : folder.listFiles() == null ? new File[0] : folder.listFiles()) {
			old.delete();
		}
		byte[] file = picture(8, new File(folder, "beach.png"));
		WireClient bob = new WireClient();
		bob.login("bob", "secret");
		Emulator.login("alice", "secret");
		Emulator.signIn();
		Emulator.waitFor("bob", () -> Emulator.contact("jab", "bob") != null);
		ChatRoom room = Emulator.open("bob", 6);

		// key 1 opens the chat's options; Insert Picture shows the photo folder, select sends one
		Emulator.key('1');
		Emulator.waitForScreen(7);
		// the picker shows on the key's press; the release of that key chooses nothing
		DisplayAccess keys = MIDletBridge.getMIDletAccess(Emulator.midlet).getDisplayAccess();
		keys.keyPressed(-5);
		Emulator.waitForShown(ImageCanvas.class);
		keys.keyReleased(-5);
		Emulator.drain();
		assertEquals("", canvas.imageData);
		assertTrue(Emulator.current() instanceof ImageCanvas);
		Emulator.key(-5);
		Emulator.waitForScreen(8);
		Emulator.waitForScreen(6);
		assertEquals("<< Image Sent", room.lines.lastElement());
		bob.waitFor("<s n=\"3\"><im frm=\"alice\" size=\"" + file.length + "\"><BINVAL>");
		assertArrayEquals(file, Emulator.server.picture(Emulator.server.pictureIds().get(0)));
	}
}
