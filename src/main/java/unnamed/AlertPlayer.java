/*
 * Plays a MIDI alert and vibrates the device on a separate thread when alertPending is set, as the
 * sound and vibrate settings allow. The constructor must run before loadPlayer or
 * startAlertThread, since both use the stored instance.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AlertPlayer implements Runnable {

	private static AlertPlayer instance;
	private static Display display;
	public static Player player;
	public static boolean alertPending = false;

  public AlertPlayer(Display display) {
		AlertPlayer.display = display;
		instance = this;
  }
	
  public static void loadPlayer() {
    try{
      // Loads the MIDI resource through the stored instance's class; realize and prefetch prepare
      // the player before start is called, and any exception is ignored.
      player = Manager.createPlayer(instance.getClass().getResourceAsStream("/0.mid"), "audio/midi");
			player.realize(); 
			player.prefetch(); 
    } catch (Exception e) {
    }
  }

	public static void startAlertThread() {
		new Thread(instance).start();
	}

	public final void run() {
		if (alertPending) {
			if (Settings.getInstance().sound == 1) {
				try {
					player.start();
				} catch (MediaException me) {
					me.printStackTrace();
				}

			}
			if (Settings.getInstance().vibrate == 1) {
				display.vibrate(500);
			}
			// Cleared after each handled alert, so another alert plays only after alertPending is
			// set again.
			alertPending = false;
		}
	}
}
