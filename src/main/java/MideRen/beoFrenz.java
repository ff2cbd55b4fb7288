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
			sendHelloAndProfile();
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
		String tempRequestString = "";
		try {
			tempRequestString = getAppProperty("MIDlet-Install-Notify");
			if(tempRequestString!=null) {
				// Keeps everything after "sessi=". If the marker is absent, indexOf returns -1 and
				// this keeps the text from index 5 on.
				tempRequestString=tempRequestString.substring(tempRequestString.indexOf("sessi=")+6);
			}
		} catch (NullPointerException e) {
			//No Install Notify Property
		}
		
		// When the property is absent, null is passed on, and writeUTF throws on null; saveSetting
		// catches that and prints it.
		ProfileStore store=new ProfileStore("installNotify");
		store.saveSetting(tempRequestString);
	}
	
	// opens the web site in the platform browser
	public void updateAvailable() {
		try {
			String url="http://www.chatportal.example";
			platformRequest(url);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
	}
	// opens the given address in the platform browser
	public void browser(String websh) {
		try {
			String url=websh;
			platformRequest(url);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
	}
	// dials the given number
	public void dialNumber(String telno) {
		try {
			String url="tel:"+telno;
			platformRequest(url);
		} catch (Throwable t) {
			t.printStackTrace();
			return;
		}
		
	}
	
	/**
	 * Saves the user name with its session and the profile
	 * from the app descriptor.
	 */
	private void sendHelloAndProfile() {
		String tempUsername = null;
		String tempSession = null;
		
		String colorCode = null;
		String tempDomain = null;
		String communityId = null;
		String appName = null;
		try {
			ProfileStore store=null;
			tempUsername=getAppProperty("USERNAME");
			colorCode=getAppProperty("COLORCODE");
			communityId=getAppProperty("COMMUNITYID");
			tempDomain=getAppProperty("DOMAIN");
			appName=getAppProperty("APPNAME");
			
			// A session already in the "hello" store is kept; only the user name is replaced.
			if(tempUsername != null && !tempUsername.equals("")) {
				store=new ProfileStore("hello");
				tempSession=store.getSession();
				if(tempSession != null && !tempSession.equals("")) {
					store.saveHello(tempUsername,tempSession);
				}else{
					store.saveHello(tempUsername,"");
				}
			}
			// The profile is saved only when all four descriptor values are present and non-empty.
			if(colorCode != null && !colorCode.equals("") && 
				communityId != null && !communityId.equals("") && 
				tempDomain != null && !tempDomain.equals("") && 
				appName != null && !appName.equals("")
				) {
				//save the profile
				store=new ProfileStore("profile");
				store.saveProfile(colorCode, tempDomain, communityId, appName);
			}
		} catch (Throwable t) {
			System.out.println("midlet().installNotify()."+t);
		}
		try {
			
			ProfileStore store=new ProfileStore("profile");
			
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
