package MideRen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ChatCanvas;
import unnamed.MidiPlayer;
import unnamed.ProfileStore;

public class beoFrenz extends MIDlet {
	/**
	 * Falls back to "0.1" when the descriptor has no MIDlet-Version attribute.
	 */
	public String	VERSION = (getAppProperty("MIDlet-Version") == null) ? "0.1" : getAppProperty("MIDlet-Version");

	private static beoFrenz	instance;
	public static int					COLOR = 0;
	public static String				DOMAIN = "";
	public static String				COMID = "";
	public static String				APPNAME = "";

	public ChatCanvas client;
	public Thread			worker		= null;

	public boolean		started		= false;

	/**
	 * Starts the MIDlet. The first call stores the descriptor settings,
	 * loads the sound and starts the chat canvas in its own thread;
	 * later calls show the canvas again.
	 * 
	 * @see         javax.microedition.midlet.MIDlet#startApp()
	 */

	public void startApp() {
		// The first start does all setup; the platform calls startApp again after every pause, and
		// setup must not repeat then.
		if (!started) {
			// start execution
			started = true;
			// Set before the rest of setup so code reached from here can already use getInstance.
			instance = this;
			// The profile records are written before the canvas is built, so ChatCanvas can read
			// them at startup.
			storeInstallNotify();
			saveHelloAndProfile();
			new MidiPlayer(Display.getDisplay(this));
			MidiPlayer.loadMidi();
			client=new ChatCanvas(this);
			// The canvas runs its own loop on a worker thread, which keeps startApp from blocking
			// the application manager.
			worker = new Thread(client);
      worker.start();

		}
		// already started: show the canvas again
		else
			client.showCanvas();

	}
	/**
	 * Assumes startApp has run; client is null before the first start.
	 */
	public void pauseApp() {
		// Called when the application manager pauses the MIDlet.
		client.sendPause();
	}

	public void destroyApp(boolean destroy) {
	}
	/**
	 * Returns the instance of current MIDlet.
	 * 
	 * @return      current MIDlet instance.
	 * @see         javax.microedition.midlet.MIDlet
	 */

	public static beoFrenz getInstance() {
		return instance;
	}
	/**
	 * Stores the session part of the install notify URL.
	 */
	private void storeInstallNotify() {
		String installNotify = "";
		try {
			installNotify = getAppProperty("MIDlet-Install-Notify");
			if(installNotify!=null) {
				// Keeps everything after "sessi=". If the marker is absent, indexOf returns -1 and
				// this keeps the text from index 5 on.
				installNotify=installNotify.substring(installNotify.indexOf("sessi=")+6);
			}
		} catch (NullPointerException e) {
			//No Install Notify Property
		}
		
		// When the property is absent, null is passed on, and writeUTF throws on null; saveSetting
		// catches that and prints it.
		ProfileStore store=new ProfileStore("installNotify");
		store.saveSetting(installNotify);
	}
	
	// opens the web site in the platform browser
	public void updateAvailable() {
		try {
			platformRequest("http://www.chatportal.example");
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
	}
	// opens the given address in the platform browser
	public void browser(String url) {
		try {
			platformRequest(url);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
	}
	// dials the given number
	public void dialNumber(String telno) {
		try {
			platformRequest("tel:"+telno);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * Saves the user name with its password and the profile
	 * from the app descriptor.
	 */
	private void saveHelloAndProfile() {
		String username = null;
		String password = null;
		
		String colorCode = null;
		String domain = null;
		String communityId = null;
		String appName = null;
		try {
			ProfileStore store=null;
			username=getAppProperty("USERNAME");
			colorCode=getAppProperty("COLORCODE");
			communityId=getAppProperty("COMMUNITYID");
			domain=getAppProperty("DOMAIN");
			appName=getAppProperty("APPNAME");
			
			// A password already in the "hello" store is kept; only the user name is replaced.
			if(username != null && !username.equals("")) {
				store=new ProfileStore("hello");
				password=store.getPassword();
				if(password != null && !password.equals("")) {
					store.saveCredentials(username,password);
				}else{
					store.saveCredentials(username,"");
				}
			}
			// The profile is saved only when all four descriptor values are present and non-empty.
			if(colorCode != null && !colorCode.equals("") && 
				communityId != null && !communityId.equals("") && 
				domain != null && !domain.equals("") && 
				appName != null && !appName.equals("")
				) {
				//save the profile
				store=new ProfileStore("profile");
				store.saveProfile(colorCode, domain, communityId, appName);
			}
		} catch (Throwable t) {
			System.out.println("midlet().installNotify()."+t);
		}
	}
	//Delete All the Record Stores
	public void deleteAllRecord(){
		try {
				// One try covers every delete, so the first store that is missing skips all the
				// deletes after it.
				RecordStore.deleteRecordStore("hello");
				RecordStore.deleteRecordStore("ym");
				RecordStore.deleteRecordStore("msn");
				RecordStore.deleteRecordStore("installNotify");
				RecordStore.deleteRecordStore("Config");
		}catch(Exception e) {		}
	}
}
