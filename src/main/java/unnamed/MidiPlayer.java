/*
 * Plays one bundled MIDI resource on a background thread when the playing flag is set and
 * soundMode is 1. The constructor must run before loadMidi and startPlayback, since both go
 * through the static instance. Load errors are swallowed, leaving player unset. Each run clears
 * playing.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer
	implements Runnable
{
	private static MidiPlayer instance;
	public static boolean playing = false;
	public static Player player;

	public MidiPlayer(Display display)
	{
		instance = this;
	}

	public static void loadMidi() {
		try {
			player = Manager.createPlayer(instance.getClass().getResourceAsStream("/0.mid"), "audio/midi");
			player.realize();
			player.prefetch();
		} catch (Exception e) {
		}
	}

	public static void startPlayback()
	{
		new Thread(instance).start();
	}

	public final void run()
	{
		if (playing)
		{
			if (AppSettings.getInstance().soundMode == 1) {
				try {
					player.start();
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			AppSettings.getInstance();
			playing = false;
		}
	}
}
