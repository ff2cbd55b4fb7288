package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import chatserver.ChatServer;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.fail;

/**
 * Test helper: runs the real MIDlet in an in-process, headless MicroEmulator (one per JVM, as
 * the emulator's state is static) and drives it through the emulator's own event queue.
 */
public final class Emulator {

	public static MIDlet midlet;
	public static ChatCanvas canvas;
	public static ChatServer server;
	/** URLs the MIDlet handed to platformRequest, in order. */
	public static final List<String> requestedUrls = new Vector<String>();

	private Emulator() {
	}

	/**
	 * Starts the MIDlet with the descriptor's attributes plus the given "Name: value" lines and
	 * waits for the canvas.
	 */
	public static synchronized ChatCanvas start(String... jadLines) throws Exception {
		return start(null, jadLines);
	}

	/** As start, running beforeMidlet (e.g. to fill record stores) before the MIDlet is created. */
	public static synchronized ChatCanvas start(Runnable beforeMidlet, String... jadLines) throws Exception {
		if (midlet != null) {
			throw new IllegalStateException("one emulator per JVM");
		}
		System.setProperty("java.awt.headless", "true");
		File jad = new File("target/test-" + System.nanoTime() + ".jad");
		FileWriter out = new FileWriter(jad);
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("beoFrenz.jad").toPath()), "UTF-8").split("\n")) {
			String name = line.substring(0, line.indexOf(':') + 1);
			boolean replaced = false;
			for (String extra : jadLines) {
				replaced |= extra.startsWith(name);
			}
			if (!replaced) {
				out.write(line + "\n");
			}
		}
		for (String extra : jadLines) {
			out.write(extra + "\n");
		}
		out.close();

		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				requestedUrls.add(url);
				return false;
			}
		};
		Common common = new Common(context);
		common.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"MideRen.beoFrenz", "--propertiesjad", jad.getAbsolutePath())),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		if (beforeMidlet != null) {
			beforeMidlet.run();
		}
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = ((MideRen.beoFrenz) midlet).client;
		return canvas;
	}

	/** Starts the stand-in chat server on the ports the app uses, then the MIDlet. */
	public static ChatCanvas startWithServer(String... jadLines) throws Exception {
		server = ChatServer.start(9002, 8080);
		return start(jadLines);
	}

	/** Types the credentials on the login screen and logs in; waits for the IM connection screen. */
	public static void login(String user, String password) throws Exception {
		submitLogin(user, password);
		waitForScreen(3);
	}

	/** Types the credentials on the login screen and presses Login. */
	public static void submitLogin(String user, String password) throws Exception {
		waitForScreen(1);
		type('1', user);
		key(-2);
		type('1', password);
		key(-6);
	}

	/** Signs in to the networks from the IM connection screen; waits for the contact list. */
	public static void signIn() throws Exception {
		key(-6);
		waitForScreen(5);
	}

	/** The contact-list row under the cursor, read on the event thread, which rebuilds the list. */
	private static Object row() throws InterruptedException {
		final Object[] row = new Object[1];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				row[0] = canvas.contactRows.elementAt(canvas.itemIndex);
			}
		});
		drain();
		return row[0];
	}

	/** Moves the contact-list cursor down until it is on the row the text of which starts so. */
	public static void selectRow(String start) throws Exception {
		for (int i = 0; i < 40; i++) {
			if (String.valueOf(row()).startsWith(start)) {
				return;
			}
			key(-2);
		}
		fail("no row " + start + " in " + canvas.contactRows);
	}

	/** Moves the contact-list cursor down to the contact with this id. */
	public static ChatRoom selectContact(String id) throws Exception {
		for (int i = 0; i < 40; i++) {
			Object row = row();
			if (row instanceof ChatRoom && id.equals(((ChatRoom) row).owner.getAttribute("id"))) {
				return (ChatRoom) row;
			}
			key(-2);
		}
		fail("no contact " + id + " in " + canvas.contactRows);
		return null;
	}

	/** Opens a popup menu with its key (-6 the contact menu, -7 the main menu) and picks an entry. */
	public static void menu(int softKey, int menuScreen, int entry) throws Exception {
		key(softKey);
		waitForScreen(menuScreen);
		for (int i = 0; i < entry; i++) {
			key(-2);
		}
		key(-5);
	}

	/** The contact with this id, if the hub has filed it under the service. */
	public static ChatRoom contact(String service, String id) {
		java.util.Hashtable groups = (java.util.Hashtable) canvas.accountsByService.get(service);
		if (groups != null) {
			for (Object group : groups.values()) {
				Object room = ((java.util.Hashtable) group).get(id);
				if (room != null) {
					return (ChatRoom) room;
				}
			}
		}
		return null;
	}

	/** Waits for the MIDlet to have destroyed itself (the emulator then starts its launcher). */
	public static void waitForDestroyed() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (MIDletBridge.getCurrentMIDlet() == midlet) {
			if (System.currentTimeMillis() > end) {
				fail("the MIDlet did not end");
			}
			Thread.sleep(20);
		}
	}

	/** Opens the tab of a contact, room or service from the contact list, on the given screen. */
	public static ChatRoom open(String id, int screen) throws Exception {
		ChatRoom room = selectContact(id);
		key(-5);
		waitForScreen(screen);
		return room;
	}

	/** Waits until everything queued on the event thread so far has run. */
	public static void drain() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) {
			fail("event thread stuck");
		}
	}

	/** Presses and releases a key through the emulator's event queue. */
	public static void key(int code) throws InterruptedException {
		lastKey(code);
		drain();
	}

	/** Presses and releases a key that ends the MIDlet, so its event queue is not waited for. */
	public static void lastKey(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			key(code);
		}
	}

	/** Fires the command with this label of the current Form or TextBox, as a press on it would. */
	public static void command(String label) throws Exception {
		final Displayable shown = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object each : (Vector<?>) commands.invoke(shown)) {
			final Command command = (Command) each;
			if (command.getLabel().equals(label)) {
				Display.getDisplay(midlet).callSerially(new Runnable() {
					public void run() {
						MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, shown);
					}
				});
				drain();
				return;
			}
		}
		fail("no command " + label + " on " + shown);
	}

	/** Puts text into a TextBox that the current screen opens with the given key, and confirms it. */
	public static void type(int key, String text) throws Exception {
		key(key);
		waitForShown(TextBox.class).setString(text);
		command("OK");
	}

	/** The canvas as it paints now, a pixel per int, row by row. */
	public static int[] screen() throws InterruptedException {
		int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
				canvas.paint(image.getGraphics());
				image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
			}
		});
		drain();
		return rgb;
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * Polls the condition every 20 ms until it holds, failing after 10 seconds. It is checked on
	 * the event thread, where the canvas paints and the hub applies replies.
	 */
	public static void waitFor(String what, final BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		final boolean[] holds = new boolean[1];
		while (true) {
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					try {
						holds[0] = condition.getAsBoolean();
					} catch (RuntimeException e) {
						holds[0] = false;
					}
				}
			});
			drain();
			if (holds[0]) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits for a Form or TextBox of the given type to be shown and returns it. */
	public static <T extends Displayable> T waitForShown(final Class<T> type) throws InterruptedException {
		waitFor(type.getSimpleName(), new BooleanSupplier() {
			public boolean getAsBoolean() {
				return type.isInstance(current());
			}
		});
		return type.cast(current());
	}

	public static void waitForScreen(final int screen) throws InterruptedException {
		try {
			waitFor("screen " + screen, new BooleanSupplier() {
				public boolean getAsBoolean() {
					return canvas.screenMode == screen && current() == canvas;
				}
			});
		} catch (AssertionError e) {
			fail(e.getMessage() + ", on screen " + canvas.screenMode + " showing " + current());
		}
	}
}
