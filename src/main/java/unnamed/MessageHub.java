package unnamed;

import java.util.Vector;

/**
 * Sits between the network and the canvas: it owns the ChatClient, sends the canvas's requests
 * through it, turns the server's replies into canvas and model state, and answers the download
 * helpers' callbacks. One hub exists at a time; the static send reaches it from anywhere.
 */
public final class MessageHub {

	private static MessageHub instance;

	public ChatCanvas canvas;
	public ChatClient client;
	/**
	 * The client's channel; its read and write times drive the canvas's keep-alive.
	 */
	public Channel activity;

	/**
	 * Pending friend requests, each an element with the sender in "frm".
	 */
	public Vector roster = new Vector();
	/**
	 * Slots 0 to 4 hold the current page of the shout board, slot 5 the user's own status.
	 */
	public MessageLayout[] shouts = new MessageLayout[6];
	public int firstIndex = 0;
	/**
	 * Lines of the last viewed profile: "~" marks a heading, "*" a title line.
	 */
	public String[] entries = new String[0];
	public String contactName = "";
	public String firstName = "";
	public String lastName = "";
	public String email = "";
	public String city = "";
	public String countryCode = "";
	public String mobileNumber = "";
	public String dateOfBirth = "";
	public String gender = "";
	/**
	 * Poll rooms, each owned by an "rq" element with "no" and "done".
	 */
	public Vector requestTabs = new Vector();
	public ChatRoom[] banners = new ChatRoom[0];
	public MessageLayout announcements;

	public MessageHub(ChatCanvas canvas, boolean flag) {
		instance = this;
		this.canvas = canvas;
		try {
			client = new ChatClient(this, "");
			activity = client.connection;
		} catch (Exception e) {
			e.printStackTrace();
			ChatClient.connected = true;
		}
	}

	public static MessageHub getInstance() {
		return instance;
	}

	public static void send(XmlElement element) {
		if (instance != null && instance.client != null) {
			instance.client.sendAsync(element);
		}
	}

	/**
	 * Pings the server; over HTTP this poll is also what brings queued replies.
	 */
	public void flush() throws java.io.IOException {
		client.sendPing();
	}

	public void handleMessage(XmlElement element) {
	}

	/**
	 * The connection has ended (null for a clean end): the canvas goes back to its login screen
	 * and a new connection is opened for the next login.
	 */
	public void onError(Exception e) {
		if (instance != this) {
			return;
		}
		if (e != null) {
			System.out.println("connection: " + e);
		}
		ChatClient.keepAliveEnabled = false;
		canvas.closeSession();
		canvas.loggedIn = false;
		canvas.setState((byte) 1);
		canvas.session = new MessageHub(canvas, false);
	}

	/**
	 * A picture fetched for a room goes into that room.
	 */
	public void deliver(byte[] data, ChatRoom room) {
		ChatCanvas.sendBytes(data, room);
		canvas.repaint();
	}

	/**
	 * A fetched picture is shown in the picture form.
	 */
	public void onData(byte[] data) {
		canvas.showPicture(data);
	}

	public void openUrl(String url) {
		new Thread(new UrlFetcher2(this, url)).start();
	}

	/**
	 * Fetches the picture chosen in the current room's image list; entries read "Image N@url".
	 */
	public void openSelectedImage() {
		ChatRoom room = (ChatRoom) canvas.chatItems2.elementAt(canvas.currentIndex);
		String entry = (String) room.images.elementAt(canvas.selectedImage);
		openUrl(entry.substring(entry.indexOf('@') + 1));
	}

	/**
	 * Acts on the "#" line under the cursor of the current room: a picture link, fetched into
	 * the room.
	 */
	public void runCommand() {
		ChatRoom room = (ChatRoom) canvas.chatItems2.elementAt(canvas.currentIndex);
		String line = (String) room.lines.elementAt(canvas.itemIndex2);
		new Thread(new UrlFetcher(this, line.substring(line.indexOf('@') + 1), room)).start();
	}

	public void update() {
		canvas.repaint();
	}

	/**
	 * Continues past the update prompt to the IM connection screen.
	 */
	public void dismissPrompt() {
		canvas.setState((byte) 3);
	}
}
