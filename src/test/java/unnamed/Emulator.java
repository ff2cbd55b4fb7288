package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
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
import javax.microedition.midlet.MIDlet;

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
	/** URLs the MIDlet handed to platformRequest, in order. */
	public static final List<String> requestedUrls = new Vector<String>();

	private Emulator() {
	}

	/**
	 * Starts the MIDlet with the descriptor's attributes plus the given "Name: value" lines and
	 * waits for the canvas.
	 */
	public static synchronized ChatCanvas start(String... jadLines) throws Exception {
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
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = ((MideRen.beoFrenz) midlet).client;
		return canvas;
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
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
		drain();
	}

	public static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			key(code);
		}
	}

	/** Fires a command of the current Form or TextBox on the event thread, as a tap on it would. */
	public static void command(final Command command) throws InterruptedException {
		final Displayable shown = current();
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				canvas.commandAction(command, shown);
			}
		});
		drain();
	}

	public static Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Polls the condition every 20 ms until it holds, failing after 10 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
		drain();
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
		waitFor("screen " + screen + " (now " + canvas.screenMode + ")", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return canvas.screenMode == screen && current() == canvas;
			}
		});
	}
}
