package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;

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
	public Vector friendRequests = new Vector();
	/**
	 * Slots 0 to 4 hold the current page of the shout board, slot 5 the user's own status.
	 */
	public MessageLayout[] shouts = new MessageLayout[6];
	public int shoutCount = 0;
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
			ChatClient.connectFailed = true;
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
	public void flush() throws IOException {
		client.sendPing();
	}

	/**
	 * Applies a reply on the canvas's event thread, so that it never runs between a paint and
	 * the key handlers that read the same lists.
	 */
	public void handleMessage(final XmlElement element) {
		Display.getDisplay(canvas.midlet).callSerially(new Runnable() {
			public void run() {
				// As in the dispatcher, a reply that can't be applied is dropped.
				try {
					apply(element);
				} catch (Exception e) {
					e.printStackTrace();
				}
				canvas.repaint();
			}
		});
	}

	private void apply(XmlElement element) {
		boolean ok = "1".equals(element.getAttribute("ok"));
		if (element.name.equals("beo")) {
			if (element.tag.equals("lin")) {
				if (ok && element.getAttribute("up") != null) {
					// A newer version exists: the update prompt; "3" makes the update mandatory.
					canvas.updateType = element.getAttribute("up");
					canvas.message = element.getAttribute("bd");
					canvas.setState((byte) 20);
				} else if (ok) {
					canvas.setState((byte) 3);
				} else {
					// Back to the login screen through the "Authenticating" screen, which shows
					// the reason; no automatic login follows.
					canvas.loggedIn = false;
					ChatClient.keepAliveEnabled = false;
					canvas.statusText = element.getAttribute("bd");
					canvas.setState((byte) 22);
				}
			} else if (element.tag.equals("rg")) {
				canvas.registered = ok;
				canvas.statusText = ok ? "Registered" : element.getAttribute("bd");
			}
		} else if (element.name.equals("sht")) {
			// The shout board: a page header, then its posts in slots 0 to 4; the user's own
			// status goes in slot 5.
			if (element.tag.equals("ls")) {
				shoutCount = 0;
				for (int i = 0; i < 5; i++) {
					shouts[i] = null;
				}
			} else if ("1".equals(element.getAttribute("own"))) {
				shouts[5] = new MessageLayout(element);
			} else if (shoutCount < 5) {
				shouts[shoutCount++] = new MessageLayout(element);
			}
		} else if (element.name.equals("IRC")) {
			applyRoomsAndProfiles(element);
		} else if (element.name.equals("12")) {
			// Poll statistics go to the poll room of the same number.
			for (int i = 0; i < requestTabs.size(); i++) {
				ChatRoom poll = (ChatRoom) requestTabs.elementAt(i);
				if (poll.owner.getAttribute("no").equals(element.getAttribute("no"))) {
					poll.updateStats(element);
				}
			}
		} else if (element.name.equals("v")) {
			ChatRoom[] more = new ChatRoom[banners.length + 1];
			System.arraycopy(banners, 0, more, 0, banners.length);
			more[banners.length] = new ChatRoom(element);
			banners = more;
		} else if (element.name.equals("w")) {
			announcements = new MessageLayout(element);
		} else if (element.name.equals("adv") && element.tag.equals("usr")) {
			canvas.adsByKey.put(element.getAttribute("id"), new ChatRoom(element));
		} else if ((element.name.equals("adv") || element.name.equals("VM")) && !element.tag.equals("usr")) {
			// The items of an ad or a service, into its room.
			roomOf(element.name, element.getAttribute("frm")).addPost(element);
		} else if (element.tag.equals("lin")) {
			// Sign-in answer of a network: shown in the status box of the contact list. The app's
			// own network is always asked last, so its answer ends the "Signing in..." screen. A
			// refusal ("NETWORK: reason") stays until the next sign-in resets the box.
			String network = element.name.equals("ym") ? "Yahoo" : element.name.equals("msn") ? "MSN" : "BeoFrenz";
			if (!ok || canvas.loginStatus.indexOf(':') < 0) {
				canvas.showLoginStatus(network + (ok ? " Signed In" : ": " + element.getAttribute("bd")));
			}
			if (element.name.equals("jab") && canvas.screenMode == 17) {
				canvas.setState((byte) 5);
			}
		} else if (element.tag.equals("usr")) {
			putContact(element);
		} else if (element.tag.equals("ct")) {
			if ("add".equals(element.getAttribute("t"))) {
				// A friend request: the contact list asks about it.
				friendRequests.addElement(element);
			} else {
				removeContact(element);
			}
		} else if (element.tag.equals("im")) {
			// A picture: its bytes (a BINVAL child) go into the room; a link goes into the room's
			// image list, with a "#" line that opens it.
			ChatRoom room = roomOf(element.name, element.getAttribute("frm"));
			if (element.getAttribute("url") != null) {
				String entry = "Image " + room.imageCount + "@" + element.getAttribute("url");
				room.addImageLink(element.getAttribute("url"));
				room.addLine(entry, ChatCanvas.screenWidth - 20 - 20 - 20, ChatCanvas.bodyFont, (byte) 2);
			} else {
				ChatCanvas.addReceivedImage((byte[]) ((XmlElement) element.children.elementAt(0)).children.elementAt(0), room);
			}
		} else if (element.tag.equals("m")) {
			roomOf(element.name, element.getAttribute("frm")).addLine(element.getAttribute("bd"), ChatCanvas.screenWidth - 20 - 20 - 20, ChatCanvas.bodyFont, (byte) 1);
		}
	}

	/**
	 * Service 6: chat rooms and polls in the contact list, the rooms' members and messages, and
	 * profiles, the user's own and those viewed.
	 */
	private void applyRoomsAndProfiles(XmlElement element) {
		if (element.tag.equals("ch")) {
			putContact(element);
		} else if (element.tag.equals("rq")) {
			requestTabs.addElement(putContact(element));
		} else if (element.tag.equals("c")) {
			// A member came or went; the line keeps the member for "Add Frenz" and viewing.
			roomOf("IRC", element.getAttribute("ch")).addTargetedLine(element.getAttribute("n") + ("0".equals(element.getAttribute("st")) ? " has left" : " is here"),
					ChatCanvas.screenWidth - 20 - 20 - 20, ChatCanvas.bodyFont, (byte) 3, element);
		} else if (element.tag.equals("m")) {
			roomOf("IRC", element.getAttribute("ch")).addTargetedLine(element.getAttribute("n") + ": " + element.getAttribute("bd"),
					ChatCanvas.screenWidth - 20 - 20 - 20, ChatCanvas.bodyFont, (byte) 1, element);
		} else if (element.tag.equals("rvo")) {
			firstName = element.getAttribute("fn");
			lastName = element.getAttribute("ln");
			email = element.getAttribute("e");
			city = element.getAttribute("cty");
			countryCode = element.getAttribute("ctr");
			mobileNumber = element.getAttribute("mn");
			dateOfBirth = element.getAttribute("dob");
			gender = element.getAttribute("g");
			canvas.avatarIndex = Integer.parseInt(element.getAttribute("av"));
		} else if (element.tag.equals("rv")) {
			contactName = element.getAttribute("n");
			entries = new String[] { "*" + contactName, "~Name", element.getAttribute("fn") + " " + element.getAttribute("ln"),
					"~Gender", element.getAttribute("g"), "~Birthday", element.getAttribute("dob"), "~City", element.getAttribute("cty"),
					"~Country", element.getAttribute("ctr"), "~E-Mail", element.getAttribute("e") };
		}
	}

	/**
	 * Files a contact under its service and group, keyed by id; a known contact keeps its room
	 * and takes the new presence.
	 */
	private ChatRoom putContact(XmlElement contact) {
		Hashtable groups = (Hashtable) canvas.accountsByService.get(contact.name);
		if (groups == null) {
			groups = new Hashtable();
			canvas.accountsByService.put(contact.name, groups);
		}
		Hashtable contacts = (Hashtable) groups.get(contact.getAttribute("gp"));
		if (contacts == null) {
			contacts = new Hashtable();
			groups.put(contact.getAttribute("gp"), contacts);
		}
		ChatRoom room = (ChatRoom) contacts.get(contact.getAttribute("id"));
		if (room == null) {
			room = new ChatRoom(contact);
			contacts.put(contact.getAttribute("id"), room);
		} else {
			room.owner = contact;
		}
		return room;
	}

	/**
	 * Drops a contact, given by "id", from every group of its service.
	 */
	private void removeContact(XmlElement contact) {
		Hashtable groups = (Hashtable) canvas.accountsByService.get(contact.name);
		if (groups != null) {
			for (Enumeration e = groups.elements(); e.hasMoreElements();) {
				((Hashtable) e.nextElement()).remove(contact.getAttribute("id"));
			}
		}
	}

	/**
	 * The conversation of a service with the given id (a sender, an ad, a service, a chat room):
	 * its open tab, else the contact's room, else a new room; it is opened as a tab if it is not
	 * one yet.
	 */
	private ChatRoom roomOf(String service, String id) {
		for (int i = 1; i < canvas.tabs.size(); i++) {
			ChatRoom room = (ChatRoom) canvas.tabs.elementAt(i);
			if (room.owner.name.equals(service) && id.equals(room.owner.getAttribute("id"))) {
				return room;
			}
		}
		ChatRoom room = null;
		Hashtable groups = (Hashtable) canvas.accountsByService.get(service);
		if (groups != null) {
			for (Enumeration e = groups.elements(); e.hasMoreElements() && room == null;) {
				room = (ChatRoom) ((Hashtable) e.nextElement()).get(id);
			}
		}
		if (room == null) {
			XmlElement owner = new XmlElement();
			owner.name = service;
			owner.tag = "usr";
			owner.setAttribute("id", id);
			owner.setAttribute("n", id);
			room = new ChatRoom(owner);
		}
		canvas.tabs.addElement(room);
		return room;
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
		ChatCanvas.addReceivedImage(data, room);
		canvas.repaint();
	}

	/**
	 * A fetched picture is shown in the picture form.
	 */
	public void onData(byte[] data) {
		canvas.showPicture(data);
	}

	/**
	 * A picture chosen in the picker goes to the open room, Base64-encoded, one chunk a frame
	 * while the "Sending Image" screen shows.
	 */
	public void onFileLoaded(byte[] data) {
		ChatRoom room = (ChatRoom) canvas.tabs.elementAt(canvas.currentIndex);
		canvas.imageData = Base64.encode(data);
		canvas.imageDataLength = canvas.imageData.length();
		canvas.imageProtocol = room.owner.name;
		canvas.imageRecipient = room.owner.getAttribute("id");
		canvas.firstChunk = true;
		canvas.chunkIndex = 0;
		canvas.sentCount = "0";
		canvas.totalChunks = Math.max(1, canvas.imageDataLength / canvas.chunkSize);
		canvas.setState((byte) 8);
		Display.getDisplay(canvas.midlet).setCurrent(canvas);
	}

	public void openUrl(String url) {
		new Thread(new UrlFetcher2(this, url)).start();
	}

	/**
	 * Fetches the picture chosen in the current room's image list; entries read "Image N@url".
	 */
	public void openSelectedImage() {
		ChatRoom room = (ChatRoom) canvas.tabs.elementAt(canvas.currentIndex);
		String entry = (String) room.images.elementAt(canvas.selectedImage);
		openUrl(entry.substring(entry.indexOf('@') + 1));
	}

	/**
	 * Acts on the "#" line under the cursor of the current room, a picture link ("#> Image N@url"):
	 * the room's image list opens on that picture.
	 */
	public void runCommand() {
		ChatRoom room = (ChatRoom) canvas.tabs.elementAt(canvas.currentIndex);
		String line = (String) room.lines.elementAt(canvas.selectedLine);
		canvas.selectedImage = room.images.indexOf(line.substring(3));
		canvas.firstVisibleIndex = canvas.selectedImage;
		canvas.imageCursorRow = 0;
		canvas.setState((byte) 9);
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
