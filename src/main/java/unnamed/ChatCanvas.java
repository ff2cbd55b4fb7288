/*
 * Draws every screen of a chat client on one MIDP canvas, chosen by the byte screenMode and
 * dispatched through drawScreen. paint runs a horizontal slide between screens: while sliding is
 * set, both the outgoing and the incoming screen are drawn, shifted by scrollStep each frame, until
 * screenMode takes the value of nextState. The drawing helpers read shared state: the ChatRoom
 * vectors with their selected indexes, the session's friendRequests and the per-service account
 * tables. drawScreen also does work beyond drawing. It can start an automatic
 * login from a stored profile, count error frames before quitting, restart music playback and lay
 * the add-contact prompt over any screen while friendRequests holds a pending entry.
 */
package unnamed;

import MideRen.beoFrenz;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps all view state in public fields that the screen-drawing methods read and change on each
 * repaint, so the outcome of a frame depends on what earlier frames left behind.
 */
public final class ChatCanvas extends Canvas implements CommandListener,
		Runnable {

	/**
	 * Screen code that drawScreen renders; paint replaces it with nextState once a slide finishes.
	 */
	public byte screenMode = 0;

	public int loadingFrame = 0;

	public static final Font titleFont = Fonts.titleFont;

	public static final Font bodyFont = Fonts.plainFont;

	public int tickCount = 0;

	public String userName = "";

	public String password = "";

	public String statusText = "LOADING";

	public String yahooUser = "";

	public String yahooPassword = "";

	public String msnPassword = "";

	public String msnUser = "";

	public Hashtable accountsByService = new Hashtable();

	public Vector contactRows = new Vector();

	public Vector tabs = new Vector();

	public int currentIndex = 0;

	public int firstVisibleRow = 0;

	public int itemIndex = 0;

	public int canvasWidth2 = getWidth();

	/**
	 * Pixel width of the welcome ticker text in bodyFont, plus 2 pixels of margin.
	 */
	public int welcomeWidth = bodyFont
			.stringWidth("Welcome to ChatPal... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's ChatPal... MOTO: Fun For Life... ") + 2;

	public int tickerOffset = 0;

	public int rowCount = 0;

	public int selectedLine = 0;

	public int selectedImage = 0;

	public int imageScroll = 0;

	public boolean firstFrame = true;

	public static boolean panelVisible = true;

	public String loginStatus = "Logging Account...";

	public int frameCounter = 0;

	/**
	 * Top of the scrollable content area: the body font height plus 32 pixels. A 14-pixel font
	 * gives 46.
	 */
	public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;

	public static int screenWidth = 0;

	public boolean avaActive = false;

	public MessageHub session;

	public AppSettings settings = AppSettings.getInstance();

	public int idleTimer = 0;

	public int statusBoxOffset = 0;

	public int statusTextWidth = 0;

	public String sentCount = "";

	/**
	 * Divisor for the upload percentage on screen 8, so it must be non-zero before that screen is
	 * shown.
	 */
	public int totalChunks;

	public boolean loggedIn = true;

	public int errorTicks = 0;

	/**
	 * Reduced by a quarter of the canvas width on every third frame of screen 1 while it is
	 * non-zero.
	 */
	public int canvasWidth = getWidth();

	public int scrollPos = 0;

	public boolean confirmingRequest = false;

	/**
	 * Screen that a running slide brings in; paint copies it into screenMode when the slide ends.
	 */
	public int nextState = 0;

	/**
	 * True while a slide transition is running; paint clears it when nextScreenX is no longer
	 * positive.
	 */
	public boolean sliding = false;

	/**
	 * Horizontal offset, in pixels, at which paint draws the current screen during a slide.
	 */
	public int currentScreenX = 0;

	/**
	 * Horizontal offset of the incoming screen during a slide; it counts down to zero by
	 * scrollStep.
	 */
	public int nextScreenX = 0;

	/**
	 * Pixels moved per frame during a slide. A 176-pixel-wide canvas gives 44, so a full-width
	 * slide takes four frames plus one final frame.
	 */
	public int scrollStep = getWidth() / 4;

	public String[] menuLabels;

	/**
	 * Paired by index with menuLabels, so both arrays are always replaced together and must have
	 * the same length.
	 */
	public int[] menuIcons;

	public int threadScroll = 0;

	public static boolean debugMode = false;

	public int lastDragY = 0;

	public boolean composing = false;

	/**
	 * Shared image table with 33 slots; this code reads slots 1, 3, 4, 5 and 22, which must be
	 * loaded before the screens that draw them.
	 */
	public static Image[] icons = new Image[33];

	public String title;

    public String statusText1 = "";

    public String querystring = "";

    public SizedTiledImage iconDrawer;

    public int welcomeOffset = 0;

    /**
     * Lines paged by paintDisclaimer, starting at lineOffset.
     */
    public String[] disclaimerLines;

    public int menuIndex = 0;

    public int menuOffset = 0;

    /**
     * Selects which of the six verb cells is highlighted: 0–2 are the left column (thinks, was,
     * will) and 3–5 the right (loves, is, ':').
     */
    public int moodChoice = 0;

    /**
     * Working cursor for the carousels: reset to carouselStart when idle, then advanced once per
     * slot with wraparound.
     */
    public int carouselIndex = 0;

    /**
     * Subtracted from shoutScroll to give the status card's vertical shift.
     */
    public int anchor = 0;

    /**
     * Written by paintEmoticonPicker with the codeTable index under the highlight.
     */
    public int selectedEmoticon = 0;

    // icon codes shown in the emoticon picker
    public int[] codeTable = {85, 82, 81, 70, 84, 68, 65, 66, 99, 83, 102, 85, 97, 100, 67};

    /**
     * Horizontal shift of the carousel sprites during a slide, moving in steps of 10 and reset to
     * 0 after reaching ±40.
     */
    public int slideOffset = 0;

    /**
     * Index into AvatarSprite.frameIndexes for the avatar on the status card.
     */
    public int avatarIndex = 0;

    /**
     * First visible contact row; the down arrow is hidden once it equals entries.length - maxRows.
     */
    public int listOffset = 0;

    public int shoutScroll = 0;

    /**
     * Where the painters last drew the rows, for the taps: the top of each contact-list row from
     * firstVisibleRow on, and the top and bottom of each shout board box (slots 0 to 5).
     */
    private int[] rowTops = new int[0];
    private final int[] shoutTops = new int[6];
    private final int[] shoutBottoms = new int[6];

    /**
     * When 1, the "Update Status..." link gets a filled focus box.
     */
    public int buttonFocused = 0;

    /**
     * Set during paintUpdateStatus to the avatar under the highlight.
     */
    public int selectedAvatar = 0;

    /**
     * Used as the slide state: -1 moves slideOffset up to 40, 1 moves it down to -40, and 0 means
     * idle.
     */
    public int slideDirection = 0;

    public AvatarSprite avatarDrawer;

    /**
     * First visible line of disclaimerLines.
     */
    public int lineOffset;

  public int step = 0;

  public int detailRows = 0;

  public int itemScroll = 0;

  public int selectedRow = 0;

  public int pageNumber = 0;

    /**
     * Rewritten by drawImageList on every paint with the number of image rows that fit in its
     * panel.
     */
    public int lineLimit=0;

    public int firstVisibleIndex=0;

    /**
     * Highlighted image row, counted from the first visible row rather than from the start of the
     * list.
     */
    public int imageCursorRow=0;

    public int viewOffset=0;

    public int activeTab=0;

    /**
     * Highlighted menu row; its band is drawn at the menu top plus menuSelection * (tileHeight +
     * 2) + 1.
     */
    private int menuSelection =0;

    /**
     * drawMenu and drawLeftMenu overwrite this with title.length before using it for the menu
     * height.
     */
    private int menuItemCount=3;

    /**
     * Focus on the contact form: 0 frames the id field, 1 to 3 frame a service row and 4 frames
     * the Add button; any other value draws no frame.
     */
    public int cursorPosition=0;

    /**
     * Values 1 to 3 redraw that service row's first tile as tile 147 over tile 146; other values
     * leave all three rows unchanged.
     */
    public int contactService=0;

    public String contactId="";

	public int selectedIndex = 0;

	public MIDlet midlet;

	public Command okCommand = new Command("OK", Command.OK, 2);

	public Command insertIconCommand = new Command("Insert Icon", Command.OK, 2);

	public int visibleRows = 0;

	public int cursorRow = 0;

	public int listScroll = 0;

	public boolean alive = true;

	public int carouselStart = 0;

	public String composeText = "";

	public int caretPos = 0;

	public String[] emoticonTexts = { ":)", ":(", ":D", ":@", ":$", ";)", "nln", ";-", ";(", ";$", ";P", ";D", ";~",
			";@", ";O" };

	public int lastDragX = 0;

	public String insertIconLabel = "Insert Icon";

	public TextBox composeBox;

	public String updateType;

	public int firstVisibleTab;

	public int dialogWidth;

    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    public TextBox inputBox;

    public XmlElement pendingRequest = null;

    public boolean hasMsn = false;

    public boolean registered = false;

    /**
     * Tells screen 30 where it was opened from: 2 for a chat entry, which returns to screen 6, any
     * other value for the shout list, which returns to screen 26.
     */
    public int profileOrigin = 0;

    public Form form;

    public int status=0;

    /**
     * Ads by their "id", put here by MessageHub; rebuildRows lists each one under the group named
     * by its "gp" when its "ser" is that group's service.
     */
    public Hashtable adsByKey=new Hashtable();

    /**
     * Indexes into tabs, moved along with currentIndex whenever the current tab changes, and
     * reset to 0 and 1 when tabs is rebuilt.
     */
    public int previousIndex=0, highlightIndex=1;

    public Vector collapsedItems=new Vector();

    public int paintOffset=0;

    /**
     * Rows on the add-contact form: the down key wraps cursorPosition to 0 after
     * contactFormRows - 1.
     */
    public int contactFormRows=5;

    /**
     * Built for the selected contact before the compose box is shown.
     */
    public ContactNotifier broadcaster;

    /**
     * Supplies the settings Form shown from the main menu.
     */
    public SettingsForm settingsForm=new SettingsForm();

    public int maxVisibleItems = 0;

    public int firstVisibleItemIndex = 0;

    public int selectedRowInPage = 0;

    public byte[] imageBytes;

    public Form feedbackForm = new Form("Feedback");

   public int lineInPage = 0;

   /**
    * Index into session.banners, used when the cursor sits on the banner position (selectedLine of
    * -1).
    */
   public int bannerIndex = 0;

   /**
    * Answer chosen by a key, kept as a string and parsed after the switch. It is reset to "-1" on
    * every call, and "-1" means no answer.
    */
   public String chosenAnswer = "-1";

    public boolean yahooEnabled = false;

    public String inviteAddress;

    public String broadcastText;

    public String phoneModel = "";

    public TextField modelField;

    public TextField feedbackField;

    public TextField cityField;

    public TextField invitePhoneField;

    public TextField usernameField;

    public TextField passwordField;

    public TextField firstNameField;

    public TextField lastNameField;

    public TextField profileEmailField;

    public TextField mobileField;

    public ChoiceGroup genderGroup;

    public ChoiceGroup statusGroup;

    private Command primaryCommand;

    private Command backCommand;

    public DateField dobField;

	/**
	 * Flipped by the ">Annoucements" row. When false and the list is near the top, extra rows are
	 * reserved in the down-key limit.
	 */
	public boolean announcementsCollapsed = false;

	/**
	 * Id of the last VM category requested with ic "0". It starts as "-1".
	 */
	public String currentCategory = "-1";

	public TextField emailField;

	public boolean scrollReset;

	public boolean conversationsShown;

    public String message;

    /**
     * The number of login rows used for UP/DOWN wrapping. With 3 rows, DOWN from row 2 goes to 0
     * and UP from row 0 goes to 2.
     */
    public int fieldCount;

    public int adTimer = 0;

    public boolean animationDone;

    /**
     * Holds the tab index the expand animation is running for. A change of selection restarts the
     * animation from a partial width.
     */
    public int animatedTab;

    public int animWidth;

    public int animStep;

	public int cursorY = 0;

	/**
	 * X position of the selected contact's name; paintContactList moves it one pixel left per
	 * paint to scroll names too wide for the row.
	 */
	public int nameScrollX;

	/**
	 * Scratch list of online contacts for one group, refilled by rebuildRows; it must be assigned
	 * before the first contact-list paint.
	 */
	public Vector onlineContacts;

	/**
	 * Scratch list of the other contacts for one group, used alongside onlineContacts with the same
	 * precondition.
	 */
	public Vector offlineContacts;

	/**
	 * Debug counters: packets queued by ChatClient and HTTP replies with data read by
	 * HttpChatConnection.
	 */
	public static int packetCount = 0;

	public static int replyCount = 0;

	/**
	 * Milliseconds the frame loop sleeps after each frame; each screen sets its own pace.
	 */
	public int frameDelay = 10;

	private Thread frameLoop;

	/**
	 * The picture being sent: its Base64 text still to go, its network and recipient, and the
	 * chunking. sentCount and totalChunks give the progress shown on screen 8.
	 */
	public String imageData = "";

	public String imageProtocol = "";

	public String imageRecipient = "";

	public int imageDataLength = 0;

	public int chunkSize = 50;

	public int chunkIndex = 0;

	public boolean firstChunk = true;

	/**
	 * Cursor of drawFormattedText: the next character and its x position.
	 */
	public int charIndex = 0;

	public int drawX = 0;

	public ChatCanvas(MIDlet midlet) {
		loadImages();
		screenWidth = getWidth();
		setFullScreenMode(true);
		this.tabs.addElement("Beo");
		this.onlineContacts = new Vector();
		this.offlineContacts = new Vector();
		// ID, Password and the Register button.
		this.fieldCount = 3;
		this.title = "BeoFrenz";
		this.disclaimerLines = wrapText("Disclaimer: beofrenz is operated by Example Holdings Ltd and IS NOT AFFILIATED WITH OR ENDORSED BY Microsoft Corporation or Yahoo.Inc.\n\nGPRS/3G charges are applicable and is charged by your respective telco operator when you use BeoFrenz.".toCharArray(), getWidth() - 18 - 8, bodyFont);
		this.midlet = midlet;
		resetStatus();
		// Any exception while reading the stored profiles is dropped, and the fields keep their
		// defaults.
		try {
			ProfileStore credentials = new ProfileStore("hello");
			userName = credentials.getUsername();
			password = credentials.getPassword();

			ProfileStore yahoo = new ProfileStore("ym");
			String storedYahooUser = yahoo.getUsername();
			String storedYahooPassword = yahoo.getPassword();
			// A service counts as signed in only when both its stored name and key are non-empty.
			if (!(storedYahooUser.equals("")) && !(storedYahooPassword.equals(""))) {
				yahooEnabled = true;
				yahooUser = storedYahooUser;
				yahooPassword = storedYahooPassword;
			}
			ProfileStore msn = new ProfileStore("msn");
			String storedMsnUser = msn.getUsername();
			String storedMsnPassword = msn.getPassword();
			if (!(storedMsnUser.equals("")) && !(storedMsnPassword.equals(""))) {
				hasMsn = true;
				this.msnUser = storedMsnUser;
				this.msnPassword = storedMsnPassword;
			}
		}
		catch (Throwable e) {
		}
		// The canvas becomes current before the session is opened.
		Display.getDisplay(midlet).setCurrent(this);
		session = new MessageHub(this, false);
	}

	/**
	 * The MIDlet runs the canvas on its own thread, which becomes the frame loop.
	 */
	public final void run() {
		runLoop();
	}

	private void restartLoop() {
		if (!this.alive)
			new Thread() {
				public final void run() {
					ChatCanvas.this.runLoop();
				}
			}.start();

	}

	private void stopLoop() {
		this.alive = false;
	}

	public final void runLoop() {
		this.alive = true;
		// A loop that was stopped and is still asleep when a new one starts ends at its next turn,
		// so that only one loop runs.
		Thread current = this.frameLoop = Thread.currentThread();
		try {
			while (this.alive && this.frameLoop == current) {
				// This inner catch keeps the loop alive when a single frame throws.
				try {
					this.updateFrame();
					Thread.sleep(this.frameDelay);
				}
				catch (Throwable t) {
				}
			}
		}
		catch (Throwable t) {
		}
	}

	private void updateFrame() {
		// Animation step for the current screen.
		switch (this.screenMode) {
			case 0:
				this.frameDelay = 10;
				// The splash lasts 19 frames and then hands over to screen 1.
				if (this.frameCounter != 19) {
					this.frameCounter++;
					if (this.loadingFrame < 7)
						this.loadingFrame++;
					else
						this.loadingFrame = 0;
				} else {
					this.frameCounter = 0;
					this.screenMode = 1;
				}
				this.repaint();
				break;
			case 1:
			case 4:
				this.repaint();
				break;
			case 2:
			case 17:
			case 18:
				this.frameDelay = 10;
				if (this.loadingFrame < 7)
					this.loadingFrame++;
				else
					this.loadingFrame = 0;
				this.repaint();
				break;
			case 3:
			case 14:
				// At a 100 ms frame delay, screens 3 and 14 repaint only once every 51 frames,
				// about every 5 seconds.
				if (this.frameCounter > 50) {
					this.repaint();
					this.frameCounter = 0;
				} else
					this.frameCounter++;
				this.frameDelay = 100;
				break;
			case 5:
				// The status box slides in one pixel per frame until statusBoxOffset reaches
				// statusTextWidth. It then stays for 200 frames and hides, with its offsets reset.
				if (panelVisible) {
					if (this.statusBoxOffset < this.statusTextWidth) {
						this.statusBoxOffset++;
					} else if (this.idleTimer < 200) {
						this.idleTimer++;
					} else {
						panelVisible = false;
						this.idleTimer = 0;
						this.statusBoxOffset = 0;
					}
				}
				// falls through
			case 6:
			case 7:
			case 9:
			case 11:
			case 12:
			case 15:
			case 23:
			case 24:
				this.frameDelay = 0;
				this.repaint();
				break;
			case 8:
				this.frameDelay = 600;
				if (this.loadingFrame < 7)
					this.loadingFrame++;
				else
					this.loadingFrame = 0;
				// One chunk of the picture per 600 ms frame.
				this.sendImageChunk(imageProtocol, imageRecipient);
				this.repaint();
				break;
			case 19:
				this.frameDelay = 10;
				if (this.loadingFrame < 7)
					this.loadingFrame++;
				else
					this.loadingFrame = 0;
				// The "Signing Out" screen stays for 101 frames and then switches to screen 3.
				if (this.frameCounter < 100) {
					this.frameCounter++;
				} else {
					this.frameCounter = 0;
					this.screenMode = 3;
				}
				this.repaint();
				break;
			default:
				break;
		}
		// Keep-alive: signed in, output is flushed every 500 ms over HTTP and every 5000 ms over
		// the socket.
		try {
			switch (this.screenMode) {
				case 5:
				case 6:
				case 11:
				case 12:
				case 15:
					if (System.currentTimeMillis() - MessageHub.getInstance().activity.getLastWriteTime() > (ChatClient.httpMode ? 500 : 5000)) {
						MessageHub.getInstance().flush();
					}
					return;
				default:
					return;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Re-arms the "Logging Account..." box that slides in on the contact list.
	 */
	private void resetStatus() {
		showLoginStatus("Logging Account...");
	}

	/**
	 * Slides the status box in on the contact list again, with this text.
	 */
	public final void showLoginStatus(String text) {
		panelVisible = true;
		loginStatus = text;
		statusTextWidth = bodyFont.stringWidth(loginStatus) + 4;
		statusBoxOffset = 0;
		idleTimer = 0;
	}

	/**
	 * Sends the login that the login screen's Login key sends, with the stored credentials.
	 */
	private void startLogin() {
		// The credentials are stored in the "hello" profile store before the request
		// goes out, so they are kept even if the connection then fails.
		ProfileStore store1 = new ProfileStore("hello");
		store1.saveCredentials(userName, password);
		pendingRequest = new XmlElement();
		// The request is named "0" with tag "lin". It carries the username, password,
		// the pin from the "installNotify" store, the midlet's VERSION and the client
		// mode.
		pendingRequest.name = "0";
		pendingRequest.tag = "lin";
		pendingRequest.setAttribute("un", userName);
		pendingRequest.setAttribute("pd", password);
		store1 = new ProfileStore("installNotify");                    
		pendingRequest.setAttribute("ky", store1.getPin());
		pendingRequest.setAttribute("vm", ((beoFrenz) midlet).VERSION);
		pendingRequest.setAttribute("cm", "individual");
		MessageHub.send(pendingRequest);
		pendingRequest = null;
		// After sending, the progress row restarts at slot 0, the connecting state is
		// set, focus returns to row 0 and keep-alive is switched on.
		loadingFrame = 0;
		setState((byte) 2);
		statusText = "Connecting";
		selectedIndex = 0;
		loggedIn = true;
		ChatClient.keepAliveEnabled = true;
	}

	private void sendLogoutRequests() {
		XmlElement request = new XmlElement();
		request.name = "1";
		request.tag = "lou";
		MessageHub.send(request);
		request = new XmlElement();
		request.name = "2";
		request.tag = "lou";
		MessageHub.send(request);
		request = new XmlElement();
		request.name = "3";
		request.tag = "lou";
		MessageHub.send(request);
	}

	/**
	 * Asks for the room list, then signs in to Yahoo and MSN where their accounts are stored and
	 * to the app's own network.
	 */
	private void sendLoginRequests() {
		pendingRequest = new XmlElement();
		pendingRequest.name = "6";
		pendingRequest.tag = "ls";
		MessageHub.send(pendingRequest);

		if (this.yahooEnabled) {
			pendingRequest = new XmlElement();
			pendingRequest.name = "1";
			pendingRequest.tag = "lin";
			pendingRequest.setAttribute("un", this.yahooUser);
			pendingRequest.setAttribute("pd", this.yahooPassword);
			pendingRequest.setAttribute("vn", ((beoFrenz) this.midlet).VERSION);
			pendingRequest.setAttribute("vm", ((beoFrenz) this.midlet).VERSION);
			MessageHub.send(pendingRequest);
		}
		if (this.hasMsn) {
			pendingRequest = new XmlElement();
			pendingRequest.name = "2";
			pendingRequest.tag = "lin";
			pendingRequest.setAttribute("un", this.msnUser);
			pendingRequest.setAttribute("pd", this.msnPassword);
			pendingRequest.setAttribute("vn", ((beoFrenz) this.midlet).VERSION);
			pendingRequest.setAttribute("vm", ((beoFrenz) this.midlet).VERSION);
			MessageHub.send(pendingRequest);
		}
		pendingRequest = new XmlElement();
		pendingRequest.name = "3";
		pendingRequest.tag = "lin";
		pendingRequest.setAttribute("un", this.userName);
		pendingRequest.setAttribute("pd", this.password);
		pendingRequest.setAttribute("vn", ((beoFrenz) this.midlet).VERSION);
		pendingRequest.setAttribute("vm", ((beoFrenz) this.midlet).VERSION);
		MessageHub.send(pendingRequest);
		pendingRequest = null;
	}

	/**
	 * Stops the open rooms' image loaders and empties them before closeSession drops the lists.
	 */
	private void releaseResources() {
		for (int i = 1; i < tabs.size(); i++) {
			((ChatRoom) tabs.elementAt(i)).clear();
		}
	}

	/**
	 * The numeric service code that requests carry for a service name.
	 */
	private String serviceCode(String name) {
		if (name.equals("ym"))
			return "1";
		if (name.equals("msn"))
			return "2";
		if (name.equals("jab"))
			return "3";
		if (name.equals("adv"))
			return "4";
		if (name.equals("VM"))
			return "5";
		if (name.equals("IRC"))
			return "6";
		return null;
	}

	// Sends the pending image data one chunk per call; the last chunk is marked "e".
	private void sendImageChunk(String protocol, String recipient) {

		// Data longer than chunkSize goes out one chunkSize - 1 character piece per call, and the
		// rest stays in imageData. For 120 characters and chunkSize 50: 49 are sent as "s", 71
		// remain; 49 are sent as "0", 22 remain; the 22 are sent as "e". Exactly 50 characters go
		// out in one "e" chunk.
		if (this.imageData.length() > chunkSize) {
			if (this.firstChunk) {
				XmlElement outgoingPacket = buildMessageRequest(protocol, recipient, "s", this.imageData.substring(0, chunkSize - 1));
				// The total is imageDataLength / chunkSize in integer division, for example 1000 /
				// 50 = 20. The first chunk's progress is 0.
				this.queueRequest(outgoingPacket, "0", this.imageDataLength / chunkSize);
				this.firstChunk = false;
			} else {
				XmlElement outgoingPacket = buildMessageRequest(protocol, recipient, String.valueOf(chunkIndex), this.imageData.substring(0, chunkSize - 1));
				this.queueRequest(outgoingPacket, String.valueOf(chunkIndex), this.imageDataLength / chunkSize);
				chunkIndex++;

			}

			this.imageData = this.imageData.substring(chunkSize - 1);
		} else {
			XmlElement outgoingPacket = buildMessageRequest(protocol, recipient, "e", this.imageData);
			// The packet carries "e", but sentCount records the total count as a string.
			this.queueRequest(outgoingPacket, String.valueOf(this.imageDataLength / chunkSize), this.imageDataLength / chunkSize);

			// A String entry in tabs (such as "Beo" at index 0) means no room is open. The
			// selected contact gets the note, is added to tabs, and the screen goes to 5.
			// Open rooms go to 15 for "adv", 23 for "VM", and 6 otherwise.
			if (this.tabs.elementAt(currentIndex) instanceof String) {
				if (this.contactRows.elementAt(itemIndex) instanceof ChatRoom) {

					((ChatRoom) this.contactRows.elementAt(itemIndex)).addLine("Image Sent", getWidth() - 20 - 20 - 20, bodyFont, (byte) 0);
					this.tabs.addElement(this.contactRows.elementAt(itemIndex));
					setState((byte) 5);

				}
			} else if (this.tabs.elementAt(currentIndex) instanceof ChatRoom) {

				ChatRoom currentChat = (ChatRoom) this.tabs.elementAt(currentIndex);
				if (currentChat.owner.name.equals("adv")) {
					setState((byte) 15);
				} else if (currentChat.owner.name.equals("VM")) {
					setState((byte) 23);
				} else {
					currentChat.addLine("Image Sent", getWidth() - 20 - 20 - 20, bodyFont, (byte) 0);
					selectLastItem(currentChat);

					setState((byte) 6);

				}

			}
		}

	}

	private void queueRequest(XmlElement pending, String chunkId, int totalChunks) {
		this.sentCount = chunkId;
		this.totalChunks = totalChunks;
		MessageHub.send(pending);
	}

	private XmlElement buildMessageRequest(String protocol, String recipient, String chunkId, String chunkData) {
		XmlElement pending = new XmlElement();
		pending.name = serviceCode(protocol);
		pending.tag = "m";
		pending.setAttribute("bd", "");
		pending.setAttribute("to", recipient);
		pending.setAttribute("im", chunkData);
		pending.setAttribute("imid", chunkId);
		return pending;
	}

	/**
	 * Options menu of the login screen: entry 0 opens registration and 1 exits; up and down wrap
	 * within menuItemCount entries.
	 */
	private void handleScreen4Key(int keyCode) {
		switch (keyCode) {
			case -7: // Soft Right
				ChatClient.keepAliveEnabled = false;
				setState((byte) 1);
				break;
			case -6: // Soft key left
			case FIRE:
			case KEY_NUM5:
				if (menuSelection == 0) {
					showRegisterForm();
				}

				if (menuSelection == 1) {
					quit();
				}
				break;
			case UP:
				if (menuSelection != 0) {
					menuSelection--;
				} else {
					menuSelection = menuItemCount - 1;
				}
				break;
			case DOWN:
				if (menuSelection != (menuItemCount - 1)) {
					menuSelection++;
				} else {
					menuSelection = 0;
				}
				break;
			case KEY_STAR:
				showRegisterForm();
				break;
		}
	}

	/**
	 * Walks a room's lines in order and adds up their drawn heights, to find how far the view must
	 * scroll for the line at selectedLine to fit. Index -1 and index 0 skip the walk; -1 and an
	 * index past the room's lines (a cursor left from another list or page) start the cursor again.
	 */
	private void scrollToSelected(ChatRoom room) {
		Vector lines = room.lines;
		Vector images = room.images;
		int accY = 0;

		if (this.selectedLine != -1 && this.selectedLine < lines.size()) {
			if (this.selectedLine != 0) {

				accY = 0;

				int visibleBottom = 0;

				// visibleBottom is the canvas height minus two body-font heights and 2 pixels.
				// visibleHeight then removes the header from that.
				visibleBottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
				int visibleHeight = visibleBottom - headerHeight;
				for (int index = 0; index < lines.size(); index++) {

					if (lines.elementAt(index) instanceof String) {
						// A text line takes SizedTiledImage.tileHeight() plus 2 pixels of spacing.
						accY += SizedTiledImage.tileHeight() + 2;
						// The offset is the amount by which the selected line's bottom edge passes
						// the visible height. With accY 210 and visibleHeight 180 the offset is 30.
						if (this.selectedLine == index && accY  > visibleHeight) {
							this.threadScroll = accY - visibleHeight;

						}
					}

					if (lines.elementAt(index) instanceof Image) {
						Image img = ((Image) lines.elementAt(index));
						accY += img.getHeight() + 2;
						if (this.selectedLine == index  && accY  > visibleHeight) {
							this.threadScroll = accY - visibleHeight;

						}
					}

					if (lines.elementAt(index) instanceof XmlElement) {

						XmlElement entry = (XmlElement) lines.elementAt(index);
						// The images vector is parallel to lines, so the element at the same index
						// holds the icon for this entry.
						IconLoader loader = (IconLoader) images.elementAt(index);

						// Title and body are each wrapped to the canvas width minus 60 pixels, the
						// space left beside the icon.
						String[] titleLines = ChatRoom
								.wrapText(
										("" + entry.getAttribute("title"))
												.toCharArray(),
										getWidth() - 20 - 20 - 20,

										bodyFont);

						String[] bodyLines = ChatRoom
								.wrapText(
										("" + entry.getAttribute("bd"))
												.toCharArray(),
										getWidth() - 20 - 20 - 20,

										bodyFont);

						// While an icon is set, the entry's height is the taller of icon height
						// plus 2 and the text block. For example, 2 title lines and 3 body lines
						// in a 12-pixel font give 5*14 = 70, so an 80-pixel icon makes the entry
						// 82 pixels tall.
						if (loader.started) {

							if (loader.icon.getHeight() > (titleLines.length + bodyLines.length)
									* (bodyFont.getHeight() + 2))
								accY += loader.icon.getHeight() + 2;
							else
								accY += (titleLines.length + bodyLines.length)
										* (bodyFont.getHeight() + 2);
						} else {
							accY += (titleLines.length + bodyLines.length)
									* (bodyFont.getHeight() + 2);
						}
						if (this.selectedLine == index && accY  > visibleHeight) {
							this.threadScroll = accY - visibleHeight;

						}
					}
				}
			} else {
				this.selectedLine = 0;
				this.threadScroll = 0;
			}

		} else {
			this.selectedLine = 0;
			this.threadScroll = 0;
			this.selectedRowInPage = 0;
			this.firstVisibleItemIndex = 0;
		}
	}

	/**
	 * For rooms whose owner is named anything but "adv" or "VM", the last line becomes the
	 * selection. Those two kinds go through the height walk in scrollToSelected.
	 */
	private void selectLastItem(ChatRoom chatItem) {

		if (!(chatItem.owner.name.equals("adv") || chatItem.owner.name
				.equals("VM")))
			this.selectedLine = chatItem.lines.size() - 1;
		else
			scrollToSelected(chatItem);

	}

	/**
	 * Draws loginStatus in a white box with a gray border. The box is statusTextWidth+4 pixels wide
	 * and sits statusBoxOffset pixels in from the right edge, below icon 4 with 16 pixels of
	 * spacing.
	 */
	private void drawLoginStatus(Graphics g) {
		String text = this.loginStatus;
		int textHeight = bodyFont.getHeight();
		int overlayWidth = this.statusTextWidth + 4;

		int overlayHeight = textHeight + 2;

		int x = 0;
		x = getWidth() - this.statusBoxOffset;

		int y = icons[4].getHeight() + 4 + 4 + 8;

		g.setColor(0xffffff);

		g.fillRect(x, y, overlayWidth, overlayHeight);

		g.setColor(Colors.gray);
		g.drawRect(x, y, overlayWidth, overlayHeight);

		g.setColor(Colors.gray);

		g.setFont(bodyFont);
		g.setColor(0);
		int textX = x + (2);
		int textY = y + (2);

		g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Centres the logo (icon 3) and statusText vertically. The height used for centring also
	 * counts icons 5 and 1 and 8 pixels of padding, although only the logo and the text are drawn.
	 */
	private void drawLoading(Graphics g) {
		int contentHeight = icons[3].getHeight() + 2
				+ bodyFont.getHeight() + 2 + icons[5].getHeight() + 2
				+ icons[1].getHeight() + 2;

		int verticalPadding = 8;
		contentHeight += verticalPadding;

		// Example: an icon total of 100 pixels, a 14-pixel font, 8 pixels of gaps and 8 of padding
		// give 130, so on a 208-pixel screen drawing starts at 39.
		int startY = (getHeight() - contentHeight) / 2;

		int currentY = startY;

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());

		int x = (getWidth() - icons[3].getWidth()) / 2;

		drawSprite(g, 3, x, currentY + 4, Graphics.TOP
				| Graphics.LEFT);

		currentY += 4 + icons[3].getHeight() + 2;

		g.setColor(0);
		g.setFont(bodyFont);
		x = (getWidth() - bodyFont.stringWidth(this.statusText)) / 2;

		g.drawString(this.statusText, x, currentY, Graphics.TOP
				| Graphics.LEFT);

		x = 0;

		currentY = 0;

		// The bars are painted after the content, so they cover anything that reaches the top or
		// bottom edge.
		drawTopBar(g, x, currentY, getWidth(), titleFont.getHeight() + 4);

		currentY = getHeight() - bodyFont.getHeight() - 2 - 2;

		int footerHeight = bodyFont.getHeight() + 4;

		drawBottomBar(g, 0, currentY, getWidth(), footerHeight + 2);

		String title = "Authenticating";

		int titleX = (getWidth() - titleFont.stringWidth(title)) / 2;
		int titleY = 1;

		g.setFont(titleFont);
		g.setColor(0xffffff);
		g.drawString(title, titleX, titleY, Graphics.TOP
				| Graphics.LEFT);

		drawFooterBar(g, "Back", null, null);
	}

	/**
	 * Shows the owner of the ChatRoom at itemIndex in contactRows as six centred rows, label above
	 * value. Vector.elementAt throws when itemIndex is out of range.
	 */
	private void drawProfile(Graphics g) {
		int contentY = 0;
		contentY = 2 + bodyFont.getHeight() + 2;

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		int imgX = 0;
		int imgY = 0;

		imgX = (getWidth() - icons[3].getWidth()) / 2;

		// Example: a 12-pixel font gives contentY 16, so the icon is drawn at y 20. With a
		// 40-pixel icon, contentY then becomes 58 and the rows start at 62, each 14 pixels apart.
		imgY = contentY + 4;
		drawSprite(g, 3, imgX, imgY, Graphics.TOP
				| Graphics.LEFT);
		contentY += 2;
		contentY += icons[3].getHeight();

		g.setColor(0);
		g.setFont(bodyFont);
		int x = 0;
		int y = 0;

		ChatRoom chatItem = (ChatRoom) this.contactRows.elementAt(this.itemIndex);
		XmlElement owner = chatItem.owner;

		String groupLabel = "Group";

		x = (getWidth() - bodyFont.stringWidth(groupLabel)) / 2;
		y = contentY + 4 + (0 * (2 + bodyFont.getHeight()));

		g.drawString(groupLabel, x, y, Graphics.TOP | Graphics.LEFT);

		String groupValue = "" + owner.getAttribute("gp");

		x = (getWidth() - bodyFont.stringWidth(groupValue)) / 2;
		y = contentY + 4 + (1 * (2 + bodyFont.getHeight()));

		g.drawString(groupValue, x, y, Graphics.TOP | Graphics.LEFT);

		String emailLabel = "E-Mail";

		x = (getWidth() - bodyFont.stringWidth(emailLabel)) / 2;
		y = contentY + 4 + (2 * (2 + bodyFont.getHeight()));

		g.drawString(emailLabel, x, y, Graphics.TOP | Graphics.LEFT);

		String emailValue = "" + owner.getAttribute("frm");

		x = (getWidth() - bodyFont.stringWidth(emailValue)) / 2;
		y = contentY + 4 + (3 * (2 + bodyFont.getHeight()));

		g.drawString(emailValue, x, y, Graphics.TOP | Graphics.LEFT);

		String statusLabel = "Status";

		x = (getWidth() - bodyFont.stringWidth(statusLabel)) / 2;
		y = contentY + 4 + (4 * (2 + bodyFont.getHeight()));

		g.drawString(statusLabel, x, y, Graphics.TOP | Graphics.LEFT);

		// Only the exact string "0" shows Offline; any other value, including a missing attribute
		// turned into text, shows Online.
		String statusValue = ("" + owner.getAttribute("sts")).equals("0") ? "Offline"
				: "Online";

		x = (getWidth() - bodyFont.stringWidth(statusValue)) / 2;
		y = contentY + 4 + (5 * (2 + bodyFont.getHeight()));

		g.drawString(statusValue, x, y, Graphics.TOP | Graphics.LEFT);

		x = 0;

		y = 0;

		drawTopBar(g, x, y, getWidth(), titleFont.getHeight() + 4);

		y = getHeight() - bodyFont.getHeight() - 2 - 2;

		int footerHeight = bodyFont.getHeight() + 4;

		drawBottomBar(g, 0, y, getWidth(), footerHeight + 2);

		String title = "Profile";

		int titleX = (getWidth() - titleFont.stringWidth(title)) / 2;
		int titleY = 1;

		g.setFont(titleFont);
		g.setColor(0xffffff);
		g.drawString(title, titleX, titleY, Graphics.TOP
				| Graphics.LEFT);

		drawFooterBar(g, "Back", null, null);
	}

	/**
	 * Asks whether to accept the first friendRequests entry as a contact. A leading '%' on its frm
	 * attribute is removed to get the name shown.
	 */
	private void drawAddFrenz(Graphics g) {
		XmlElement request = null;
		String nickName = "";
		if (!session.friendRequests.isEmpty()) {

			request = ((XmlElement) this.session.friendRequests.elementAt(0));

			nickName = (request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request
					.getAttribute("frm"));

		}
		// Any failure here, such as elementAt(0) on an empty friendRequests or a missing table, is printed
		// and the prompt is still drawn with the name found so far.
		try {

			request = ((XmlElement) this.session.friendRequests.elementAt(0));

			if (this.accountsByService.containsKey("jab")) {
				Hashtable items = (Hashtable) this.accountsByService.get("jab");
				if (items.containsKey("individual")) {
					items = (Hashtable) items.get("individual");
					for (Enumeration e = items.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();

						ChatRoom chatRoom = (ChatRoom) items.get(key);
						System.out.println("delete delete " + key + " "
								+ request.getAttribute("frm") + " "
								+ chatRoom.owner.getAttribute("id"));
						// For a '%' sender, the name is matched against each room owner's frm and
						// the shortened frm is kept. Otherwise it is matched against the owner's
						// id, and the table key of that room becomes the shown name.
						if(request.getAttribute("frm").charAt(0) == '%') {
							if (chatRoom.owner.getAttribute("frm").equals (( request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request
									.getAttribute("frm")))) {

								nickName = ("" + request.getAttribute("frm").substring(1));
							}
						} else {
							if (chatRoom.owner.getAttribute("id").equals (( request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request
									.getAttribute("frm")))) {

								nickName = ("" + key);
							}
						}

					}

				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// The dialog fills the content area between the header and the two footer rows. It is
		// drawn as a black rectangle offset 2 pixels right and down, covered by a white panel with
		// a black border.
		int dialogTop = headerHeight + 4;

		int dialogHeight = (getHeight() - bodyFont.getHeight() - 2 - bodyFont
				.getHeight())
				- dialogTop;

		int baseX = 2;

		int width = getWidth() - 18 + 6 - 8;

		g.setColor(0);
		g.fillRect(baseX + 8, dialogTop - 2 + 2, width, dialogHeight - 2);

		g.setColor(0xffffff);
		g.fillRect(baseX + 6, dialogTop - 2, width, dialogHeight - 2);
		g.setColor(0);
		g.drawRect(baseX + 6, dialogTop - 2, width, dialogHeight - 2);

		g.setColor(0);

		g.setFont(Fonts.titleFont);
		g.drawString("Add Frenz", (getWidth() - titleFont
				.stringWidth("Add Frenz")) / 2, dialogTop + 2, Graphics.TOP
				| Graphics.LEFT);

		g.setColor(0);

		g.setFont(Fonts.plainFont);

		// long names are shortened to 12 characters plus an ellipsis
		g.drawString((nickName.length() > 15 ? nickName.substring(0, 12) + "..." : nickName) + " :", (getWidth() - Fonts.plainFont
				.stringWidth("\"be my Frenz???\"")) / 2 - 20, (getHeight() - Fonts.plainFont
				.getHeight()) / 2 - Fonts.plainFont.getHeight() - 2, 0);

		// Both lines are centred on the width of the quoted question; the name line sits 20 pixels
		// further left and one text row higher.
		g.drawString("\"be my Frenz???\"", (getWidth() - Fonts.plainFont
				.stringWidth("\"be my Frenz???\"")) / 2, (getHeight() - Fonts.plainFont
				.getHeight()) / 2, 0);
		drawFooter(g, "Yes", "No");

	}

	/**
	 * Slides screens horizontally. Each frame, both offsets shrink by scrollStep, and nextState is
	 * drawn at nextScreenX before screenMode is drawn at currentScreenX on top of it. Example:
	 * width 176 and nextScreenX 176 give offsets 132, 88, 44 and 0, and the following frame
	 * switches screenMode.
	 */
	public final void paint(Graphics g) {
		if (this.sliding) {
			if (this.nextScreenX > 0) {

				this.nextScreenX -= scrollStep;
				this.currentScreenX -= scrollStep;
			} else {
				this.nextScreenX = 0;
				this.currentScreenX = 0;
				this.sliding = false;
				this.screenMode = (byte) this.nextState;
			}
		}
		if (this.sliding) {
			int savedScroll = this.nextScreenX;
			// The translation is undone right after drawing, so the second drawScreen call starts
			// from an untranslated Graphics.
			g.translate(savedScroll, 0);
			drawScreen(g, nextState);
			g.translate(-savedScroll, 0);
		}

		int currentScroll = this.currentScreenX;
		g.translate(currentScroll, 0);
		drawScreen(g, screenMode);
		g.translate(-currentScroll, 0);
	}

	/**
	 * Paints the screen for the given code and then applies the overlays that hold for all
	 * screens: memory debug text, music restart and the add-contact prompt. Unknown codes draw
	 * nothing but still get the overlays.
	 */
	private void drawScreen(Graphics g, int currentScreen) {

		switch (currentScreen) {
		case 0:
			paintAuthenticating(g, currentScreen);
			break;
		case 1:
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			// scrollPos counts frames, so canvasWidth drops by a quarter width every third frame
			// while it is non-zero.
			if (scrollPos > 1) {
				canvasWidth -= getWidth() / 4;
				scrollPos = 0;
			} else {
				if (canvasWidth != 0)
					scrollPos++;
			}
			if (ChatClient.httpMode)
				loggedIn = false;
			paintLogin(g);
			try {
				// Automatic login runs only while loggedIn is true. A stored username with
				// settings.autoLogin equal to 1 starts it. Any other result, or any exception, clears
				// loggedIn so later frames do not try again.
				if (loggedIn) {

					ProfileStore credentials = new ProfileStore("hello");
					this.userName = credentials.getUsername();
					this.password = credentials.getPassword();

					if (!this.userName.equals("")) {
						if (this.settings.autoLogin == 1) {
							loadingFrame = 0;

							statusText = "Connecting";
							paintAuthenticating(g, currentScreen);
							startLogin();
						} else
							loggedIn = false;
					}

					else
						loggedIn = false;
				}
			} catch (Throwable e) {
				loggedIn = false;
			}
			// While ChatClient.connectFailed is true, each frame shows the error text and counts
			// errorTicks. Starting from 0, quit is called on the 22nd such frame.
			if (ChatClient.connectFailed) {
				loadingFrame = 0;
				statusText = " N/W Setting Error...";
				paintAuthenticating(g, currentScreen);
				if (errorTicks > 20) {
					errorTicks = 0;
					quit();
				} else
					errorTicks++;
			}

			break;
		case 3:
			paintSplash(g);
			paintConnectionScreen(g);
			break;
		case 17:
			paintAuthenticating(g, currentScreen);
			break;
		case 2:
			ChatClient.keepAliveEnabled = true;
			paintAuthenticating(g, currentScreen);
			break;
		case 4:
			paintLogin(g);
			this.menuLabels = new String[] { "Register", "Exit               " };
			// Entries of -1 and 0x84 are per-item codes passed with the labels to drawMenu.
			this.menuIcons = new int[] { 0x84, -1 };

			drawMenu(g, this.menuLabels, this.menuIcons);

			drawFooter(g, "Select", "Cancel");
			break;
		case 5:

			if (this.avaActive == false) {

				if (session != null) {
					// A pending friendRequests entry turns on confirmingRequest, so drawScreen lays the
					// add-contact prompt over this screen at the end of the frame.
					if(session.friendRequests != null && !session.friendRequests.isEmpty())
					{
						confirmingRequest = true;
					}
				}
				paintMainList(g);

				// With the panel hidden, statusBoxOffset 0 places the status box at x equal to the
				// canvas width, just past the right edge.
				if (!panelVisible) {
					this.statusBoxOffset = 0;
				}
				drawLoginStatus(g);
			}
			if (this.avaActive == true) {
				paintUpdateStatus(g);
			}

			break;
		case 6:
			if (composing) {
				paintEmoticonPicker(g);
			} else {

				paintSplash(g);
				this.drawChatScreen(g);
			}
			break;
		case 7:
			paintSplash(g);
			drawChatScreen(g);
			ChatRoom chatItem = (ChatRoom) this.tabs
					.elementAt(this.currentIndex);
			// Rooms whose owner element is named "IRC" offer adding the sender as a contact; all
			// others offer inserting a picture.
			if (chatItem.owner.name.equals("IRC")) {
				this.menuLabels = new String[] { "Add Frenz          ",
						" Close" };
				this.menuIcons = new int[] { 0x70, -1 };
			} else {
				this.menuLabels = new String[] {
						" Insert Picture               ", " Close" };
				this.menuIcons = new int[] { 0x70, -1 };
			}

			drawMenu(g, this.menuLabels, this.menuIcons);

			drawFooter(g, "Select", "Cancel");

			break;
		case 8:
			// sentCount must hold a decimal integer, or Integer.parseInt throws. Example: "3" with
			// totalChunks 12 gives 300/12 = 25%.
			drawMessageScreen(g, "Sending Image..."
					+ (Integer.parseInt(this.sentCount) * 100)
					/ this.totalChunks + "%", "Sending...");
			break;

		case 9:
			paintSplash(g);
			drawChatScreen(g);
			drawImageList(g);
			drawFooter(g, "View", "Cancel");
			break;
		case 10:
			System.out.println("abc");
			
			String loc = (String) ((ChatRoom) this.tabs
					.elementAt(currentIndex)).images.elementAt(selectedImage);
			// The name is the text after the first '='. Without '=', indexOf returns -1 and the
			// whole location is used.
			String imName = loc.substring(loc.indexOf("=") + 1);

			String savingMessage = "Saving... Please Wait...";
			// Drawing Border
			g.setColor(0);
			g.fillRect((getWidth() - bodyFont.stringWidth(savingMessage)) / 2
					- 8, (getHeight() - bodyFont.getHeight()) / 2 - 8, bodyFont
					.stringWidth(savingMessage)
					+ 16, bodyFont.getHeight() + 16);
			// Draw Text
			g.setFont(bodyFont);
			g.setColor(0xffffff);
			g.drawRect((getWidth() - bodyFont.stringWidth(savingMessage)) / 2
					- 8, (getHeight() - bodyFont.getHeight()) / 2 - 8, bodyFont
					.stringWidth(savingMessage)
					+ 16, bodyFont.getHeight() + 16);
			g.drawString(savingMessage, (getWidth() - bodyFont
					.stringWidth(savingMessage)) / 2, (getHeight() - bodyFont
					.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

			imName = imName + ".jpg";
			new PhotoSaver(imName, imageBytes).start();
			// The saving message lasts one frame; the next repaint shows screen 6 again.
			setState((byte)6);

			break;
		case 11:
			paintMainList(g);
			this.menuLabels = new String[] { "Chat", "Avatar", "View Profiles",
					"Add Contact          ", "Delete Contact", "Broadcast",
					"Invite Frenz" };
			this.menuIcons = new int[] { -1, 0x70, 0x71, -1, -1, -1, -1 };
			drawLeftMenu(g, this.menuLabels, this.menuIcons);
			drawFooter(g, "Select", "Cancel");

			break;

		case 12:
			paintMainList(g);
			this.menuLabels = new String[] { "Edit MSN", "Edit Yahoo                ", "Settings             ",
					"Minimize", "About", "Edit Profiles",
					"Sign Out", "Quit" };
			this.menuIcons = new int[] { 0x72, 0x73, -1,
					-1, -1, -1, 0x74, -1 };

			drawMenu(g, this.menuLabels, this.menuIcons);

			drawFooter(g, "Select", "Cancel");
			break;
		case 13:
			paintSplash(g);

			drawAddContactForm(g);

			drawFooter(g, "Select", "Cancel");
			break;

		case 14:
			paintSplash(g);
			paintConnectionScreen(g);
			// The alternative connection mode drops "Switch User", so both arrays shrink to four
			// entries to stay paired.
			if (ChatClient.httpMode) {
				this.menuLabels = new String[] { "Edit MSN", "Edit Yahoo                ",
						"Edit Profiles", "Quit" };
				this.menuIcons = new int[] { 0x70, 0x71,
						-1, -1 };
			} else {
				this.menuLabels = new String[] { "Edit MSN", "Edit Yahoo                ", "Switch User",
						"Edit Profiles", "Quit" };
				this.menuIcons = new int[] { 0x70, 0x71, -1,
						-1, -1 };
			}

			drawMenu(g, this.menuLabels, this.menuIcons);

			drawFooter(g, "Select", "Cancel");
			break;
		case 15:
			paintSplash(g);
			drawThreadScreen(g);
			break;
		case 16:
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			paintAbout(g);
			drawFooter(g, null, "Cancel");
			break;

		case 18:
			paintRegistering(g);
			break;
		case 19:
			paintSigningOut(g);
			break;
		case 20:
			paintAuthenticating(g, currentScreen);
			break;
		case 21:
			drawProfile(g);
			break;
		case 22:
			drawLoading(g);
			break;
		case 23:
			paintSplash(g);
			drawThreadScreen(g);
			break;
		case 24:
			paintSplash(g);
			drawThreadScreen(g);
			paintDetail(g);
			break;
		case 25:
			paintSplash(g);
			paintConnectionScreen(g);
			paintDisclaimer(g);
			drawFooter(g, null, "Back");
			break;

		case 26:
			paintSplash(g);
			paintShouts(g);

			g.setColor(0xffffff);

			drawTopBar(g, 0, 0, getWidth(),
					Fonts.titleFont.getHeight() + 4);

			g.setFont(Fonts.plainFont);
			g.setColor(0xffffff);
			// Screens 26, 28 and 32 show the title field in the header, so it must be set before
			// entering them; drawString throws on null.
			g.drawString(title, (getWidth() - Fonts.plainFont
					.stringWidth(title)) / 2, 1, Graphics.TOP
					| Graphics.LEFT);
			break;

		case 28:
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.drawImage(icons[22], (getWidth()-icons[22].getWidth())/2, (getHeight()-icons[22].getHeight())/2, 0);
			drawTopBar(g, 0, 0, getWidth(),
					Fonts.titleFont.getHeight() + 4);

			g.setFont(Fonts.plainFont);
			g.setColor(0xffffff);
			
			g.drawString(title, (getWidth() - Fonts.plainFont
					.stringWidth(title)) / 2, 1, Graphics.TOP
					| Graphics.LEFT);
			
			drawFooter(g, null, "Back");
			break;

		case 30:
			paintUserProfile(g);
			break;

		case 32:
			paintSplash(g);
			paintStatusDetail(g);
			g.setColor(0xffffff);

			drawTopBar(g, 0, 0, getWidth(),
					Fonts.titleFont.getHeight() + 4);

			g.setFont(Fonts.plainFont);
			g.setColor(0xffffff);
			g.drawString(title, (getWidth() - Fonts.plainFont
					.stringWidth(title)) / 2, 1, Graphics.TOP
					| Graphics.LEFT);

			break;

		default:
			break;
		}

		// Debug output: free and total heap bytes, right-aligned in a white band 60 pixels high
		// across the top.
		if (debugMode) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), 60);

			String memory = "" + Runtime.getRuntime().freeMemory() + "/"
					+ Runtime.getRuntime().totalMemory();

			g.setColor(0);
			g.setFont(bodyFont);
			g.drawString(memory, getWidth() - bodyFont.stringWidth(memory),
					0, Graphics.TOP | Graphics.LEFT);
		}

		firstFrame = false;

		// startPlayback is called on every frame while MidiPlayer.playing is true.
		if (MidiPlayer.playing)
			MidiPlayer.startPlayback();
		// Drawn last so the prompt stays on top of whatever screen was painted.
		if (confirmingRequest) {
			drawAddFrenz(g);
		}
	}

    
    /**
     * Paints the status card: avatar, name, age of the latest status, up to two body lines, and a
     * two-column grid of mood verbs with moodChoice highlighted.
     */
    private void paintStatusDetail(final Graphics g) {
        // With a 240 px screen this gives 220.
        final int width = this.getWidth() - 18 + 6 - 8;
        int top = 4 + ChatCanvas.headerHeight - 14 - 5;
        // Leaves room for the footer plus two more body-font lines above the bottom edge.
        int bottomY = this.getHeight() - ChatCanvas.bodyFont.getHeight() - 2;
        bottomY -= ChatCanvas.bodyFont.getHeight() + ChatCanvas.bodyFont.getHeight();
        final int height = bottomY - top;
        // The card sits one line plus 4 px below the prompt, shifted up by shoutScroll - anchor.
        final int cardY = top + (ChatCanvas.bodyFont.getHeight() + 8 - 4) - (this.shoutScroll - this.anchor);
        final MessageLayout recent = this.session.shouts[2 + 3];
        final int centerX = (this.getWidth() - ChatCanvas.bodyFont.stringWidth("What are you doing???")) / 2;
        this.drawSectionBar(g, 0, top);
        g.setColor(0);
        g.setFont(ChatCanvas.bodyFont);
        g.drawString("What are you doing???", centerX, top, 0);
        g.setColor(0);
        // Black copy offset 2 px right and down, painted first so it shows as a shadow behind the
        // card.
        g.fillRect(6, cardY - 2 + 2, width + 8, height - 2);
        g.setColor(16777178);
        g.fillRect(4, cardY - 2, width + 8, height - 2);
        g.setColor(0);
        g.drawRect(4, cardY - 2, width + 8, height - 2);
        g.setColor(0);
        g.setColor(12369084);
        g.fillRect(6, cardY - 2 + 2, 32, 32);
        g.setColor(16777215);
        g.fillRect(6, cardY - 2 + 2, 32, 32);
        g.setColor(16765702);
        g.drawRect(6, cardY - 2 + 2, 32, 32);
        this.avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[this.avatarIndex], 8, cardY + 2);
        g.setColor(1049235);
        g.setFont(ChatCanvas.bodyFont);
        String trimName = this.userName;
        // Names longer than nine characters are cut to their first nine.
        if (trimName.length() > 9) {
            trimName = this.userName.substring(0, 9);
        }
        g.drawString(trimName, 8 + ChatCanvas.icons[19].getWidth() + 2 + 2, cardY, 0);
        g.setColor(10460316);
        if (recent != null) {
            // Each age attribute is drawn right-aligned at the same spot. If several are present,
            // later ones (sec over min over hr over d) paint over earlier ones. The right alignment
            // comes from subtracting the text width.
            if (recent.host.getAttribute("hr") != null) {
                g.drawString(recent.host.getAttribute("hr") + " d ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("hr") + " d ago") - 2, cardY, Graphics.TOP | Graphics.LEFT);
            }
            if (recent.host.getAttribute("jm") != null) {
                g.drawString(recent.host.getAttribute("jm") + " hr ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("jm") + " hr ago") - 2, cardY, Graphics.TOP | Graphics.LEFT);
            }
            if (recent.host.getAttribute("mt") != null) {
                g.drawString(recent.host.getAttribute("mt") + " min ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("mt") + " min ago") - 2, cardY, Graphics.TOP | Graphics.LEFT);
            }
            if (recent.host.getAttribute("sa") != null) {
                g.drawString(recent.host.getAttribute("sa") + " sec ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("sa") + " sec ago") - 2, cardY, Graphics.TOP | Graphics.LEFT);
            }
        }
        int lineY = cardY + (ChatCanvas.bodyFont.getHeight() + 4);
        if (recent != null) {
            g.setColor(0);
            // At most two body lines fit. The second gets "..." appended when more lines follow.
            for (int i = 0; i < recent.bodyLines.length && i < 2; ++i) {
                String noticeText = recent.bodyLines[i];
                if (i == 1 && 2 < recent.bodyLines.length) {
                    noticeText += "...";
                }
                g.drawString(noticeText, 8 + ChatCanvas.icons[19].getWidth() + 2 + 2, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += ChatCanvas.bodyFont.getHeight() + 4;
            }
        }
        // Two parallel rules 2 px apart separate the message from the mood grid.
        lineY += 2;
        g.setColor(0);
        g.drawLine(13, lineY, width, lineY);
        lineY += 2;
        g.drawLine(13, lineY, width, lineY);
        final int col1 = 18;
        // The right column starts half of (width - 10) to the right; with width 220 that is 105.
        final int col2 = (width - 10) / 2;
        lineY += 6;
        if (this.moodChoice == 0) {
            // Highlight bar sits 4 px inside the cell and is sized from the tile height.
            this.drawSelectionBar(g, col1 + 4, lineY + 4, 7, SizedTiledImage.tileHeight() - 8 - 1);
        }
        // Icon 146 serves as the bullet for every verb cell; rows are 20 px apart.
        this.iconDrawer.drawTile(g, 146, col1, lineY);
        g.setColor(0);
        g.drawString("thinks", col1 + 20, lineY + 2, 0);
        if (this.moodChoice == 3) {
            this.drawSelectionBar(g, col1 + col2 + 4, lineY + 4, 7, SizedTiledImage.tileHeight() - 8 - 1);
        }
        this.iconDrawer.drawTile(g, 146, col1 + col2, lineY);
        g.setColor(0);
        g.drawString("loves", col1 + 20 + col2, lineY + 2, 0);
        lineY += 20;
        if (this.moodChoice == 1) {
            this.drawSelectionBar(g, col1 + 4, lineY + 4, 7, SizedTiledImage.tileHeight() - 8 - 1);
        }
        this.iconDrawer.drawTile(g, 146, col1, lineY);
        g.setColor(0);
        g.drawString("was", col1 + 20, lineY + 2, 0);
        if (this.moodChoice == 4) {
            this.drawSelectionBar(g, col1 + col2 + 4, lineY + 4, 7, SizedTiledImage.tileHeight() - 8 - 1);
        }
        this.iconDrawer.drawTile(g, 146, col1 + col2, lineY);
        g.setColor(0);
        g.drawString("is", col1 + 20 + col2, lineY + 2, 0);
        lineY += 20;
        if (this.moodChoice == 2) {
            this.drawSelectionBar(g, col1 + 4, lineY + 4, 7, SizedTiledImage.tileHeight() - 8 - 1);
        }
        this.iconDrawer.drawTile(g, 146, col1, lineY);
        g.setColor(0);
        g.drawString("will", col1 + 20, lineY + 2, 0);
        if (this.moodChoice == 5) {
            this.drawSelectionBar(g, col1 + col2 + 4, lineY + 4, 7, SizedTiledImage.tileHeight() - 8 - 1);
        }
        this.iconDrawer.drawTile(g, 146, col1 + col2, lineY);
        g.setColor(0);
        g.drawString(":", col1 + 20 + col2, lineY + 2, 0);
        this.drawFooter(g, "Select", "Back");
    }

    
    /**
     * Paints the update-status page. The status box height is computed only to place the "Update
     * Status..." link below it, and the avatar carousel is drawn in a band above the footer.
     */
    private void paintUpdateStatus(final Graphics g) {
        this.paintSplash(g);
        g.setColor(16777215);
        this.drawTopBar(g, 0, 0, this.getWidth(), ChatCanvas.titleFont.getHeight() + 4);
        g.setFont(ChatCanvas.bodyFont);
        g.setColor(16777215);
        g.drawString(this.title, (this.getWidth() - ChatCanvas.bodyFont.stringWidth(this.title)) / 2, 1, Graphics.TOP | Graphics.LEFT);
        this.drawFooter(g, "Select", "Back");
        this.drawOwnStatusBox(g, 4 + ChatCanvas.headerHeight);
        int y = 4 + ChatCanvas.headerHeight;
        int height = 0;
        final MessageLayout recent = this.session.shouts[2 + 3];
        // height of the status box: all lines, or two while collapsed
        if (recent != null) {
            // With a 14 px font, three lines give 3 × 18 + 32 = 86. An empty or missing status
            // still reserves one line, 50 px.
            if (this.itemIndex == 0) {
                if (recent.bodyLines.length != 0) {
                    height = recent.bodyLines.length * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
                else {
                    height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
            }
            else if (recent.bodyLines.length > 2) {
                // Collapsed case: a five-line status gives 2 × 18 + 32 = 68 unless avaActive
                // expands it.
                if (!this.avaActive) {
                    height = 2 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
                else if (recent.bodyLines.length != 0) {
                    height = recent.bodyLines.length * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
                else {
                    height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
            }
            else if (recent.bodyLines.length != 0) {
                height = recent.bodyLines.length * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
            }
            else {
                height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
            }
        }
        else {
            height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
        }
        // Places the link 6 px below the status box.
        y += height + 6;
        final String link = "Update Status...";
        if (this.buttonFocused == 1) {
            g.setColor(10064635);
            g.fillRect((this.getWidth() - Fonts.chatFont.stringWidth(link)) / 2 - 2, y - 2, Fonts.chatFont.stringWidth(link) + 4, ChatCanvas.bodyFont.getHeight() + 2 + 4 + 2);
            g.setColor(2035707);
            g.drawRect((this.getWidth() - Fonts.chatFont.stringWidth(link)) / 2 - 2, y - 2, Fonts.chatFont.stringWidth(link) + 4, ChatCanvas.bodyFont.getHeight() + 2 + 4 + 2);
        }
        g.setColor(2035707);
        g.setFont(Fonts.chatFont);
        g.drawString(link, (this.getWidth() - Fonts.chatFont.stringWidth(link)) / 2, y, 0);
        // Underlines the link one body line plus 2 px below its top.
        g.drawLine((this.getWidth() - Fonts.chatFont.stringWidth(link)) / 2, y + ChatCanvas.bodyFont.getHeight() + 2, (this.getWidth() - Fonts.chatFont.stringWidth(link)) / 2 + Fonts.chatFont.stringWidth(link), y + ChatCanvas.bodyFont.getHeight() + 2);
        // Same band position as paintEmoticonPicker: three body lines plus 9 px up from the bottom.
        int bandY = this.getHeight() - ChatCanvas.bodyFont.getHeight();
        bandY -= 2;
        bandY -= ChatCanvas.bodyFont.getHeight() + ChatCanvas.bodyFont.getHeight();
        bandY -= 2;
        bandY -= 5;
        g.setColor(16777178);
        g.fillRect(0, bandY - 4, this.getWidth(), 36);
        g.setColor(0);
        g.drawRect(0, bandY - 4, this.getWidth(), 36);
        // Each paint steps the slide by 10 and queues another repaint, so a slide takes about four
        // frames. At the end the offset and state are cleared and the cursor resynced to
        // carouselStart.
        if (this.slideDirection == -1) {
            if (this.slideOffset < 40) {
                this.slideOffset += 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.slideDirection = 0;
                this.carouselIndex = this.carouselStart;
                this.repaint();
            }
        }
        if (this.slideDirection == 1) {
            if (this.slideOffset > -40) {
                this.slideOffset -= 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.slideDirection = 0;
                this.carouselIndex = this.carouselStart;
                this.repaint();
            }
        }
        if (this.slideDirection == 0) {
            this.carouselIndex = this.carouselStart;
        }
        // Eleven slots 38 px apart span 418 px, so this centres them. On a 240 px screen it is
        // -89, and slot 5 lands at x 101.
        final int firstSlotX = -((418 - this.getWidth()) / 2);
        // Only the sprites use slideOffset; the highlight box stays fixed while the row slides
        // under it.
        final int firstSpriteX = -((418 - this.getWidth()) / 2);
        final int slideOffset2 = this.slideOffset;
        // eleven-slot carousel; slot 5 is the highlighted selection
        for (int i = 0; i < 11; ++i) {
            if (i == 5) {
                g.setColor(12369084);
                g.fillRect(firstSlotX + i * 38, bandY, 32, 32);
                g.setColor(16777215);
                g.fillRect(firstSlotX + i * 38 - 2, bandY - 2, 32, 32);
                g.setColor(16765702);
                g.drawRect(firstSlotX + i * 38 - 2, bandY - 2, 32, 32);
                this.selectedAvatar = this.carouselIndex;
            }
            this.avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[this.carouselIndex], firstSpriteX - slideOffset2 + i * 38, bandY);
            // Wraps to frame 0 so the row repeats the avatar list endlessly.
            if (this.carouselIndex < AvatarSprite.frameIndexes.length - 1) {
                ++this.carouselIndex;
            }
            else {
                this.carouselIndex = 0;
            }
        }
    }

    
    /**
     * Paints the emoticon carousel over a white panel headed by icons[3]. It follows the same
     * slide logic as the avatar carousel, but walks codeTable and uses a 20 px highlight.
     */
    private void paintEmoticonPicker(final Graphics g) {
        int y = this.getHeight() - ChatCanvas.bodyFont.getHeight();
        y -= 2;
        y -= ChatCanvas.bodyFont.getHeight() + ChatCanvas.bodyFont.getHeight();
        y -= 2;
        y -= 5;
        g.setColor(16777215);
        // Panel runs from just above the header image down to the screen bottom.
        g.fillRect(0, y - ChatCanvas.icons[3].getHeight() - 8, this.getWidth(), this.getHeight() - (y - ChatCanvas.icons[3].getHeight() - 8));
        g.setColor(0);
        g.drawRect(0, y - ChatCanvas.icons[3].getHeight() - 8, this.getWidth(), this.getHeight() - (y - ChatCanvas.icons[3].getHeight() - 8));
        g.drawImage(ChatCanvas.icons[3], (this.getWidth() - ChatCanvas.icons[3].getWidth()) / 2, y - ChatCanvas.icons[3].getHeight() - 8 + 4, 0);
        this.drawFooter(g, "Select", "Back");
        g.setColor(16777178);
        g.fillRect(0, y - 4, this.getWidth(), 36);
        g.setColor(0);
        g.drawRect(0, y - 4, this.getWidth(), 36);
        // Clamps carouselStart so codeTable is never indexed past its end.
        if (this.carouselStart > this.codeTable.length - 1) {
            this.carouselStart = 0;
        }
        if (this.slideDirection == -1) {
            if (this.slideOffset < 40) {
                this.slideOffset += 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.slideDirection = 0;
                this.carouselIndex = this.carouselStart;
                this.repaint();
            }
        }
        if (this.slideDirection == 1) {
            if (this.slideOffset > -40) {
                this.slideOffset -= 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.slideDirection = 0;
                this.carouselIndex = this.carouselStart;
                this.repaint();
            }
        }
        if (this.slideDirection == 0) {
            this.carouselIndex = this.carouselStart;
        }
        final int firstSlotX = -((418 - this.getWidth()) / 2);
        final int firstSpriteX = -((418 - this.getWidth()) / 2);
        final int slideOffset2 = this.slideOffset;
        // eleven-slot carousel; slot 5 is the highlighted selection
        for (int i = 0; i < 11; ++i) {
            if (i == 5) {
                g.setColor(12369084);
                g.fillRect(firstSlotX + i * 38, y, 20, 32);
                g.setColor(16777215);
                g.fillRect(firstSlotX + i * 38 - 2, y - 2, 20, 32);
                g.setColor(16765702);
                g.drawRect(firstSlotX + i * 38 - 2, y - 2, 20, 32);
                this.selectedEmoticon = this.carouselIndex;
            }
            // The +2 and +6 offsets place the icon inside the 20 × 32 highlight box.
            this.iconDrawer.drawTile(g, this.codeTable[this.carouselIndex], firstSpriteX - slideOffset2 + i * 38 + 2, y + 6);
            if (this.carouselIndex < this.codeTable.length - 1) {
                ++this.carouselIndex;
            }
            else {
                this.carouselIndex = 0;
            }
        }
    }

    
    /**
     * Pages disclaimerLines in a shadowed box, showing up and down markers when more text lies in
     * either direction.
     */
    private void paintDisclaimer(final Graphics g) {
        final int width = this.getWidth() - 4 - 2;
        int top = 4 + ChatCanvas.headerHeight - 18;
        int bottomY = this.getHeight() - ChatCanvas.bodyFont.getHeight() - 2;
        bottomY -= 2;
        final int height = bottomY - top;
        // Rows are spaced font height minus 3, with one row held back. For example, a 200 px box
        // with a 14 px font gives 200 / 11 − 1 = 17 rows.
        final int maxRows = height / (ChatCanvas.bodyFont.getHeight() - 2 - 1) - 1;
        g.setColor(0);
        g.fillRect(4, top - 2 + 2, width, height - 2);
        g.setColor(16777215);
        g.fillRect(2, top - 2, width, height - 2);
        g.setColor(0);
        g.drawRect(2, top - 2, width, height - 2);
        g.setColor(0);
        // The lower marker shows while lines remain below the visible page.
        if (this.lineOffset < this.disclaimerLines.length - maxRows) {
            g.drawImage(ChatCanvas.icons[14], 4 + width - 10 - 5 - 2, top + height - 10 - 10, 0);
        }
        if (this.lineOffset > 0) {
            g.drawImage(ChatCanvas.icons[15], 4 + width - 10 - 5 - 2, top + 2, 0);
        }
        for (int i = this.lineOffset; i < this.lineOffset + maxRows && i < this.disclaimerLines.length; ++i) {
            g.drawString(this.disclaimerLines[i], 4, top, Graphics.TOP | Graphics.LEFT);
            top += ChatCanvas.bodyFont.getHeight() - 2 - 1;
        }
    }

    
    /**
     * Lists session.entries in a shadowed box from listOffset, centring each row and styling it by
     * its first character, with scroll markers only when the list overflows.
     */
    private void paintUserProfile(final Graphics g) {
        int y = 4 + ChatCanvas.headerHeight;
        int bottomY = this.getHeight() - ChatCanvas.bodyFont.getHeight();
        bottomY -= 2;
        bottomY -= ChatCanvas.bodyFont.getHeight();
        final int height = bottomY - y;
        // One row per body line plus 4 px of spacing.
        final int maxRows = height / (ChatCanvas.bodyFont.getHeight() + 4);
        final int width = this.getWidth() - 18 + 6 - 8;
        g.setColor(0);
        g.fillRect(10, y - 2 + 2, width, height - 2);
        g.setColor(16777215);
        g.fillRect(8, y - 2, width, height - 2);
        g.setColor(0);
        g.drawRect(8, y - 2, width, height - 2);
        // Markers are drawn only when there are more entries than rows fit.
        if (this.session.entries != null && this.session.entries.length > maxRows) {
            if (this.listOffset != 0) {
                g.drawImage(ChatCanvas.icons[15], 8 + width - 10 - 5, y + 2, 0);
            }
            if (this.listOffset != this.session.entries.length - maxRows) {
                g.drawImage(ChatCanvas.icons[14], 8 + width - 10 - 5, y + height - 10 - 10, 0);
            }
        }
        g.setFont(ChatCanvas.bodyFont);
        // With no entries, only the frame and footer are drawn.
        if (this.session.entries != null) {
            for (int i = this.listOffset; i < this.listOffset + maxRows && i < this.session.entries.length; ++i) {
                final String entry = this.session.entries[i];
                try {
                    // '~' marks a heading, '*' a title-font line
                    if (entry.length() > 1) {
                        if (entry.charAt(0) == '~') {
                            g.setFont(ChatCanvas.bodyFont);
                            g.setColor(0);
                            g.drawString(entry.substring(1), (this.getWidth() - ChatCanvas.bodyFont.stringWidth(entry.substring(1))) / 2, y, 0);
                        }
                        else if (entry.charAt(0) == '*') {
                            g.setFont(ChatCanvas.titleFont);
                            g.setColor(0);
                            // The title-font line is centred with the body font's width.
                            g.drawString(entry.substring(1), (this.getWidth() - ChatCanvas.bodyFont.stringWidth(entry.substring(1))) / 2, y, 0);
                        }
                        else {
                            g.setFont(ChatCanvas.bodyFont);
                            g.setColor(8947077);
                            g.drawString(entry, (this.getWidth() - ChatCanvas.bodyFont.stringWidth(entry)) / 2, y, 0);
                        }
                    }
                }
                catch (final Throwable t) {}
                y += ChatCanvas.bodyFont.getHeight() + 4;
            }
        }
        // Left soft key reads "Add " followed by contactName.
        this.drawFooter(g, "Add " + this.session.contactName, "Cancel");
    }

  /**
   * Draws the user's own entry from layouts[5], then every other slot except the last. Each box is
   * sized from its wrapped bodyLines, so a two-line own entry with a 14 px font is 2 * 18 + 38 =
   * 74 px tall.
   */
  private void paintShouts(Graphics g) {
    // Starts 10 px above the header bottom and moves up by shoutScroll so the whole list scrolls;
    // with headerHeight 46 and scroll 20, y becomes 16.
    int y = headerHeight + 4 - 14;
    // Box x is 4 and box width is w + 8, so the right edge lands 8 px from the screen edge.
    int w = getWidth() - 18 + 6 - 8;
    y -= shoutScroll;

    drawSectionBar(g, 0, y);
    g.setColor(0x000000);
    g.setFont(bodyFont);
    g.drawString("What are you doing???", (getWidth() - bodyFont.stringWidth("What are you doing???")) / 2, y, 0);
    y += bodyFont.getHeight() + 8;

    // Slot 5 holds the user's own entry
    MessageLayout box = session.shouts[5];
    int itemHeight;
    if (box != null) {
      // An own entry with no layout still reserves one text row, so the avatar area keeps its
      // size.
      itemHeight = box.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8 + 2;
    } else {
      itemHeight = 1 * (bodyFont.getHeight() + 4) + 28 + 8 + 2;
    }

    // Background of current "what are you doing" box (plain surface)
    g.setColor(0x000000);
    // Black copy offset by 2 px and drawn first, so the real box covers it and it shows as a drop
    // shadow.
    g.fillRect(6, y - 2 + 2, w + 8, itemHeight - 2);
    if (selectedRow == 5) {
      g.setColor(0xfd6408); // kondisi item yang sorot
    } else {
      g.setColor(0xffffda); // kondisi item normal
    }

    // Current "what are you doing" box
    g.fillRect(4, y - 2, w + 8, itemHeight - 2);
    shoutTops[5] = y - 2;
    shoutBottoms[5] = y - 2 + itemHeight - 2;
    g.setColor(0x000000);
    g.drawRect(4, y - 2, w + 8, itemHeight - 2);

    // Avatar of current "what are you doing" person
    g.setColor(0x000000);
    g.setColor(0xbcbcbc);
    g.fillRect(6, y - 2 + 2, 32, 32);
    g.setColor(0xffffff);
    g.fillRect(6, y - 2 + 2, 32, 32);
    g.setColor(0xffd306);
    g.drawRect(6, y - 2 + 2, 32, 32);
    // avatarIndex must be a valid index into AvatarSprite.frameIndexes.
    avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[avatarIndex], 8, y + 2);

    // Screen name color for current "what are you doing" person
    g.setColor(0x100293);
    g.setFont(bodyFont);
    // Names are cut to 9 characters so they fit left of the right-aligned post time.
    g.drawString(userName.length() > 9 ? userName.substring(0, 9) : userName,
      8 + icons[19].getWidth() + 2 + 2, y, 0);

    // Post time color for current "what are you doing" person
    g.setColor(0x9f9c9c);
    // Each time attribute that is present is drawn right-aligned, ending 2 px left of w, on the
    // header row; "hr" is labelled in days, "jm" in hours, "mt" in minutes and "sa" in seconds.
    if (box != null) {
      if (box.host.getAttribute("hr") != null) {
        g.drawString(box.host.getAttribute("hr") + " d ago",
          w - bodyFont.stringWidth(box.host.getAttribute("hr") + " d ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (box.host.getAttribute("jm") != null) {
        g.drawString(box.host.getAttribute("jm") + " hr ago",
          w - bodyFont.stringWidth(box.host.getAttribute("jm") + " hr ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (box.host.getAttribute("mt") != null) {
        g.drawString(box.host.getAttribute("mt") + " min ago",
          w - bodyFont.stringWidth(box.host.getAttribute("mt") + " min ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (box.host.getAttribute("sa") != null) {
        g.drawString(box.host.getAttribute("sa") + " sec ago",
          w - bodyFont.stringWidth(box.host.getAttribute("sa") + " sec ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    y += bodyFont.getHeight() + 4;

    // Current "what are you doing" body text
    if (box != null) {
      g.setColor(0x000000);
      for (int i = 0; i < box.bodyLines.length; i++) {
        g.drawString(box.bodyLines[i], 8 + icons[19].getWidth() + 2 + 2 + 2, y, Graphics.TOP | Graphics.LEFT);
        y += bodyFont.getHeight() + 4;
      }
    }
    // Header row plus n body rows plus this step totals n * (fh + 4) + 38, which matches
    // itemHeight. Keep the two in step, or boxes overlap or leave gaps.
    y += 2 + (36 - (bodyFont.getHeight() + 4));

    // What others doing title
    drawSectionBar(g, 0, y);
    g.setColor(0x000000);
    g.setFont(bodyFont);
    g.drawString("What others doing???", (getWidth() - bodyFont.stringWidth("What others doing???")) / 2, y, 0);
    y += bodyFont.getHeight() + 8;

    // Others "what are you doing" boxes
    for (int i = 0; i < session.shouts.length - 1; i++) {
      box = session.shouts[i];
      if (box != null) {
        // Each box is 36 px plus its rows, and one more fh + 2 when a birthday attribute "b" will
        // add a line.
        itemHeight = box.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8;
        if (box.host.getAttribute("b") != null) {
          itemHeight += bodyFont.getHeight() + 2;
        }
      }

      // Background of others "what are you doing" box (plain surface)
      if (box != null) {
        g.setColor(0x000000);
        g.fillRect(6, y - 2 + 2, w + 8, itemHeight - 2);
      }
      // If the selection sits on an empty slot, it moves to the own entry (5) during the paint,
      // which also changes the footer chosen below in this same pass.
      if (selectedRow == i) {
        if (box == null) {
          selectedRow = 5;
        }
        g.setColor(0xfd6408); // kondisi item yang sorot
      } else {
        g.setColor(0xffffda); // kondisi item normal
      }
      // An empty slot is not drawn, so no tap finds it.
      shoutTops[i] = y - 2;
      shoutBottoms[i] = box != null ? y - 2 + itemHeight - 2 : y - 2;
      if (box != null) {
        // Others "what are you doing" box
        g.fillRect(4, y - 2, w + 8, itemHeight - 2);
        g.setColor(0x000000);
        g.drawRect(4, y - 2, w + 8, itemHeight - 2);
        g.setColor(0x000000);
      }

      // Avatar of others "what are you doing" person
      try {
        // "av" is parsed as a frame index; a non-number or out-of-range value lands in the catch,
        // which draws frame 2 instead.
        if (box != null && box.host.getAttribute("av") != null) {
          avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[Integer.parseInt(box.host.getAttribute("av"))], 8, y + 2);
        }
      }
      catch (Throwable t) {
        System.out.println("paintShout > AVATAR ERROR");
        avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[2], 8, y + 2);
      }

      // Screen name color for others "what are you doing" person
      g.setColor(0x100293);
      g.setFont(bodyFont);
      if (box != null) {
        // Every non-null slot needs a "frm" attribute, because length() is called on it directly.
        g.drawString(box.host.getAttribute("frm").length() > 9
          ? box.host.getAttribute("frm").substring(0, 9) : box.host.getAttribute("frm"),
          8 + icons[19].getWidth() + 2 + 2, y, 0);
      }

      // Post time color for others "what are you doing" person
      g.setColor(0x9f9c9c);
      if (box != null) {
        if (box.host.getAttribute("hr") != null) {
          g.drawString(box.host.getAttribute("hr") + " d ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("hr") + " d ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }

        if (box.host.getAttribute("jm") != null) {
          g.drawString(box.host.getAttribute("jm") + " hr ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("jm") + " hr ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }

        if (box.host.getAttribute("mt") != null) {
          g.drawString(box.host.getAttribute("mt") + " min ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("mt") + " min ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }

        if (box.host.getAttribute("sa") != null) {
          g.drawString(box.host.getAttribute("sa") + " sec ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("sa") + " sec ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }
      }

      // Birthday color for others "what are you doing" person
      if (box != null) {
        y += bodyFont.getHeight() + 4;
      }
      if (box != null && box.host.getAttribute("b") != null) {
        g.setColor(0x9f9c9c);
        // "b" holds days until the birthday: "1" gives the singular text, "0" draws icon 28 with a
        // greeting 12 px to its right, and any other value gives the plural text.
        if ((box.host.getAttribute("b")).equals("1")) {
          g.drawString("Birthday " + box.host.getAttribute("b") + " day to go...",
                       8 + icons[19].getWidth() + 2 + 2 + 2, y, 0);
        }
        else if ((box.host.getAttribute("b")).equals("0")) {
          g.drawImage(icons[28], 8 + icons[19].getWidth() + 2 + 2 + 2, y, 0);
          g.setColor(0x9f9c9c);
          g.drawString("Happy Birthday...", 8 + icons[19].getWidth() + 2 + 2 + 2 + 12, y, 0);
        }
        else {
          g.drawString("Birthday " + box.host.getAttribute("b") + " days to go...",
                       8 + icons[19].getWidth() + 2 + 2 + 2, y, 0);
        }
        if (box != null) {
          y += bodyFont.getHeight() + 2;
        }
      }

      // Others "what are you doing" body text
      g.setColor(0x000000);
      if (box != null) {
        for (int j = 0; j < box.bodyLines.length; j++) {
          g.drawString(box.bodyLines[j], 8 + icons[19].getWidth() + 2 + 2 + 2, y, Graphics.TOP | Graphics.LEFT);
          y += bodyFont.getHeight() + 4;
        }
      }
      if (box != null) {
        // Same closing step as the own entry, so this box's total height equals its itemHeight.
        y += 2 + (36 - (bodyFont.getHeight() + 4));
      }
    }

    // Footer text
    if (selectedRow == 5) {
      drawFooter(g, "Edit", "Close");
    }
    else {
      drawFooter(g, "Add Frenz...", "Close");
    }

    // Left/right navigation arrow
    if (pageNumber > 0) {
      g.drawImage(icons[21], 4, (getHeight() - icons[21].getHeight()) / 2, 0);
    }
    if (pageNumber < 3) {
      g.drawImage(icons[20], getWidth() - icons[20].getWidth() - 4,
                  (getHeight() - icons[20].getHeight()) / 2, 0);
    }
  }

  /**
   * Shows the line at selectedLine of the ChatRoom at currentIndex. room.images is read with the
   * same index, so it must run in parallel with room.lines.
   */
  private void paintDetail(Graphics g) {
    int y = headerHeight + 4;
    // Leaves two font heights plus 2 px at the bottom for the footer area.
    int contentBottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
    int textHeight = contentBottom - y;
    int textWidth = getWidth() - 18 + 6 - 8;

    // Number of fh + 2 rows that fit inside the box after 4 px of padding; with textHeight 200 and
    // fh 14 that is 196 / 16 = 12.
    this.detailRows = (textHeight - 4) / (bodyFont.getHeight() + 2);

    ChatRoom room = ((ChatRoom) tabs.elementAt(currentIndex));
    Vector contents = room.lines;
    Vector vIcons = room.images;

    // Set top y-coordinate of text box
    if (contents.elementAt(selectedLine) instanceof MessageLayout) {
      MessageLayout box = ((MessageLayout) contents.elementAt(selectedLine));
      String[] bodyText = box.bodyLines;

      // A first body line of the literal text "null" marks an image-only message; bodyLines must
      // hold at least one entry.
      if (bodyText[0].equals("null") || bodyText.length < detailRows) {
        y = headerHeight + 4;
        textHeight = contentBottom - y;
      }
    }

    // Background of message box (plain surface)
    g.setColor(0x000000);
    g.fillRect(10, y, textWidth, textHeight - 2);
    // Message box
    g.setColor(0xffffff);
    g.fillRect(8, y - 2, textWidth, textHeight - 2);
    g.setColor(0x000000);
    g.drawRect(8, y - 2, textWidth, textHeight - 2);
    g.setColor(0);
    // Height of the message content
    int contentHeight = 0;

    // First pass only measures: it adds up the content height (attached image, embedded images,
    // text rows) to decide the scroll arrows, and draws nothing.
    if (contents.elementAt(selectedLine) instanceof MessageLayout) {
      MessageLayout box = ((MessageLayout) contents.elementAt(selectedLine));
      String[] bodyText = box.bodyLines;
      if (!bodyText[0].equals("null")) {
        if (box.host.getAttribute("img") != null) {
          if (box.host.getAttribute("img").equals("null")) {}
          else {
            contentHeight += ((IconLoader) vIcons.elementAt(selectedLine)).icon.getHeight() + 2;
          }
        }

        for (int i = 0; i < bodyText.length; i++) {
          String line = bodyText[i];
          if (line.indexOf("[m]") != -1) {
            try {
              // The text between the "[m]" marker and the last character is parsed as an index
              // into box.images, so "ab[m]3x" yields "3". A bad index or number is swallowed and
              // adds no height.
              String indexText = line.substring(line.indexOf("[m]") + 3, line.length() - 1);
              if (!indexText.equals("")) {
                IconLoader loader = (IconLoader) box.images.elementAt(Integer.parseInt(indexText));
                if (loader.icon != null) {
                  contentHeight += loader.icon.getHeight() + 2;
                }
              }
            }
            catch (Throwable e) {}
          }
          else {
            contentHeight += bodyFont.getHeight() + 2; //height of a text line
          }
        }
      }
      else {
        vIcons.elementAt(selectedLine);
      }
    }

    //untuk menentukan gambar keatas, kebawah diatas scroll
    if (contents.elementAt(selectedLine) instanceof MessageLayout) {
      if (itemScroll > 0) {
        g.drawImage(icons[15], 8 + textWidth - 10 - 5, y + 2, 0);
      }
      if (itemScroll < (contentHeight > textHeight - 2 - 2 ? contentHeight - textHeight - 4 : 0)) {
        g.drawImage(icons[14], 8 + textWidth - 10 - 5, y + textHeight - 10 - 10, 0);
      }
    }
    if (contents.elementAt(selectedLine) instanceof MessageLayout) {
      MessageLayout box = ((MessageLayout) contents.elementAt(selectedLine));
      String[] bodyText = box.bodyLines;
      if (!bodyText[0].equals("null")) {

        if (box.host.getAttribute("img") != null) {
          if (box.host.getAttribute("img").equals("null")) {
            // Clips to the inside of the box so scrolled content cannot spill over the header or
            // footer; the clip is reset to the full canvas after drawing.
            g.setClip(12, y, textWidth - 8, textHeight - 2 - 2 - 2);
            // Any nonzero scroll shifts content by an extra 10 px, so the first step jumps by
            // itemScroll + 10.
            y -= (this.itemScroll == 0 ? this.itemScroll : itemScroll + 10);
          }
          else {
            g.setClip(12, y, textWidth - 8, textHeight - 2 - 2 - 2);
            y -= (this.itemScroll == 0 ? this.itemScroll : itemScroll + 10);
            IconLoader loader = (IconLoader) vIcons.elementAt(selectedLine);
            // Centres the attached image within the box's inner width.
            g.drawImage(loader.icon, 12 + (textWidth - 8 - 8 - loader.icon.getWidth()) / 2, y,
                        Graphics.TOP | Graphics.LEFT);
            y += loader.icon.getHeight() + 2;
          }
        }

        if (box.host.getAttribute("img") == null) {
          // Without an "img" attribute, icon 13 is drawn before the scroll shift and the clip, so
          // it stays fixed 20 px above the content start.
          g.drawImage(icons[13], 3, y - 20, 0);
          g.setClip(12, y, textWidth - 8, textHeight - 2 - 2 - 2);
          y -= (this.itemScroll == 0 ? this.itemScroll : itemScroll + 10);
        }

        g.setColor(0x000000);
        g.setFont(bodyFont);

        for (int i = 0; i < bodyText.length; i++) {
          String line = bodyText[i];
          if (line.indexOf("[m]") != -1) {
            try {
              String indexText = line.substring(line.indexOf("[m]") + 3, line.length() - 1);
              if (!indexText.equals("")) {
                IconLoader loader = (IconLoader) box.images.elementAt(Integer.parseInt(indexText));

                if (loader.icon != null) {
                  g.drawImage(loader.icon, 18, y, 0);
                  y += loader.icon.getHeight() + 2;
                }
              }
            }
            catch (Throwable e) {}
          }
          else {
            // Lines holding "[lk]" are not drawn and do not move y.
            if (line.indexOf("[lk]") != -1) {

            }
            else {
              g.drawString(line, 18, y, Graphics.TOP | Graphics.LEFT);
              y += bodyFont.getHeight() + 2;
            }
          }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if (box.host.getAttribute("img") != null) {
          // y is reset to the unscrolled box top so icon 13 sits in the same place whatever the
          // scroll.
          y = headerHeight + 4;
          g.drawImage(icons[13], 3, y - 20, 0);
        }
      }
      else {
        // Image-only message: only the attached image is drawn, scrolled and clipped like text
        // content.
        g.setClip(12, y, textWidth - 8, textHeight - 2 - 2 - 2);
        y -= (this.itemScroll == 0 ? this.itemScroll : itemScroll + 10);

        IconLoader loader = (IconLoader) vIcons.elementAt(selectedLine);
        g.drawImage(loader.icon, 12 + (textWidth - 8 - 8 - loader.icon.getWidth()) / 2, y,
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
        y = headerHeight + 4;
        g.drawImage(icons[13], 3, y - 20, 0);
      }
    }
  }

  private void paintSplash(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    drawSprite(g, 2, (getWidth() - icons[2].getWidth()) / 2,
               (getHeight() - icons[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Stacks two centred icons and three centred text lines under the top bar. dy gathers each
   * height plus a small gap, and 20 px is added at draw time. Text is measured with the Graphics
   * object's current font, not with bodyFont.
   */
  private void paintAbout(Graphics g) {
    //top bar
    drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

    g.setColor(0x000000);
    int dy = 0;
    String version = "VERSION: " + beoFrenz.getInstance().VERSION;
    try {
      Image img = icons[3];
      g.drawImage(img,
                  (getWidth() - img.getWidth()) / 2, 20,
                  Graphics.TOP | Graphics.LEFT);
      dy = img.getHeight();
      dy += 4;
      img = icons[18];
      g.drawImage(img,
                  (getWidth() - img.getWidth()) / 2, dy + 20,
                  Graphics.TOP | Graphics.LEFT);
      dy += img.getHeight();
      dy += 4;
      int dx = (getWidth() - g.getFont().stringWidth(version)) / 2;
      dy += 2;
      g.drawString(version, dx, dy + 20,
                   Graphics.TOP | Graphics.LEFT);
      dy += g.getFont().getHeight();
      String company = "developed by Example Studio";
      dx = (getWidth() - g.getFont().stringWidth(company)) / 2;
      dy += 2;
      g.drawString(company, dx, dy + 20,
                   Graphics.TOP | Graphics.LEFT);
      dy += g.getFont().getHeight();
      String site = "www.app.example";
      dx = (getWidth() - g.getFont().stringWidth(site)) / 2;
      dy += 2;
      g.drawString(site, dx, dy + 20,
                   Graphics.TOP | Graphics.LEFT);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Mixes each channel separately: the result is c2 + (c1 − c2) * percent / 100, so 100 gives c1
   * and 0 gives c2. Blending 0xFF0000 with 0x000000 at 50 gives red 127, that is 0x7F0000. Alpha
   * bits are dropped, and a percent outside 0 to 100 can push a channel past 0..255 into its
   * neighbour.
   */
  private static int blendColor(int c1, int c2, int percent) {
    int r1 = (c1 & 0xFF0000) >> 16;
    int g1 = (c1 & 0x00FF00) >> 8;
    int b1 = (c1 & 0x0000FF);
    int r2 = (c2 & 0xFF0000) >> 16;
    int g2 = (c2 & 0x00FF00) >> 8;
    int b2 = (c2 & 0x0000FF);
    int r3 = r2 + (r1 - r2) * percent / 100;
    int g3 = g2 + (g1 - g2) * percent / 100;
    int b3 = b2 + (b1 - b2) * percent / 100;
    return (r3 << 16) | (g3 << 8) | b3;
  }

    
    
    /**
     * Stacks the form with body font height H and tile height T: id box at y=4+H+2, "Service:" at
     * 2H+12, service rows from R=3H+14 spaced T+2 apart, and the button at R+3(T+2). With H=14 and
     * T=16 the rows sit at 56, 74 and 92 and the button at 110.
     */
    private void drawAddContactForm(Graphics g)
    {
    g.setColor(0);
    g.setFont(ChatCanvas.bodyFont);
    g.drawString("Contact Id:",4,4,Graphics.LEFT|Graphics.TOP);
    
    g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2,getWidth()-4-4 , ChatCanvas.bodyFont.getHeight()+2+2);
    g.drawString(contactId,6,4+ChatCanvas.bodyFont.getHeight()+2+1,Graphics.LEFT|Graphics.TOP);
    
    g.drawString("Service:",4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2,Graphics.LEFT|Graphics.TOP);

    // The first column shows tile 146 in every row; drawAddContactCursor may later draw tile 147
    // over one of them.
    iconDrawer.drawTile(g,146,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2);
    iconDrawer.drawTile(g,146,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2);
    iconDrawer.drawTile(g,146,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2);
    
    // The second column sits at x=4+W+2 with tile width W, and the row labels sit one more column
    // over at 4+2(W+2).
    iconDrawer.drawTile(g,0,4+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2);
    iconDrawer.drawTile(g,32,4+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2);
    iconDrawer.drawTile(g,48,4+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2);
    
    g.drawString("Beo Group",4+SizedTiledImage.tileWidth()+2+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2,Graphics.LEFT|Graphics.TOP);
    g.drawString("Yahoo",4+SizedTiledImage.tileWidth()+2+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2,Graphics.LEFT|Graphics.TOP);
    g.drawString("MSN",4+SizedTiledImage.tileWidth()+2+SizedTiledImage.tileWidth()+2,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2,Graphics.LEFT|Graphics.TOP);
    
    // The button is the text width plus 6 wide and H+2 tall; drawAddContactCursor repeats these
    // sizes for its frame.
    drawButton(g, "Add", 4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2,ChatCanvas.bodyFont.stringWidth("Add")+6,ChatCanvas.bodyFont.getHeight()+2);
    // Called last so the selection frame and the swapped tile paint over the finished form.
    drawAddContactCursor(g);
    }

   private void drawAddContactCursor(Graphics g)
   {
   // Draws at exactly the coordinates of a tile 146 in drawAddContactForm, so it must run after
   // that tile is drawn.
   if(contactService==1){ iconDrawer.drawTile(g,147,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2);}
   if(contactService==2){ iconDrawer.drawTile(g,147,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2);}
   if(contactService==3){ iconDrawer.drawTile(g,147,4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2);}
   
   g.setColor(0);
   // Each frame reuses the form coordinates, so any layout change in drawAddContactForm has to be
   // repeated here.
   if(cursorPosition==0){ g.drawRect(3,4+ChatCanvas.bodyFont.getHeight()+2-1,getWidth()-4-4+2 , ChatCanvas.bodyFont.getHeight()+2+2+2);}
   if(cursorPosition==1){ g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2,SizedTiledImage.tileWidth()-1-1-1-1 , SizedTiledImage.tileHeight()-1-1-1-1);}
   if(cursorPosition==2){ g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2,SizedTiledImage.tileWidth()-1-1-1-1 , SizedTiledImage.tileHeight()-1-1-1-1);}
   if(cursorPosition==3){ g.drawRect(4,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2,SizedTiledImage.tileWidth()-1-1-1-1 , SizedTiledImage.tileHeight()-1-1-1-1);}
   if(cursorPosition==4){ g.drawRect(3,4+ChatCanvas.bodyFont.getHeight()+2+ChatCanvas.bodyFont.getHeight()+2+2+2+ChatCanvas.bodyFont.getHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2+SizedTiledImage.tileHeight()+2-1,ChatCanvas.bodyFont.stringWidth("Add")+6+2,ChatCanvas.bodyFont.getHeight()+2+2);}
   
   }

    
  /**
   * Fills the right half of the screen between top=4+H and bottom=height-2H-2. Rows start under
   * the title strip and are H+2 apart. With height 200, H=14 and a 16 px title font, rows start at
   * 38 and lineLimit is 130/16 = 8.
   */
  private void drawImageList(Graphics g)
    {
    int top = 4 + bodyFont.getHeight();
    int bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
    g.setColor(0x00FFFFFF);
    g.fillRect(getWidth()/2, top + 1, getWidth()/2, bottom-top-1);
    g.setColor(Colors.gray);
    g.drawRect(getWidth()/2, top + 1, getWidth()/2- 2, bottom-top-1- 2);
    g.drawRect(getWidth()/2 + 1, top + 1+1, (getWidth()/2- 2)-1-1, 2+titleFont.getHeight());
    g.setFont(titleFont);
    g.drawString("Image List", getWidth()/2+1+2,top + 1+1, Graphics.TOP | Graphics.LEFT);

            int y = top + (2 + ChatCanvas.titleFont.getHeight() + 2);
            lineLimit=(bottom-y)/(ChatCanvas.bodyFont.getHeight()+2);
            ChatRoom room=(ChatRoom) tabs.elementAt(currentIndex);
            Vector images = room.images;
            // With more images than lineLimit, a first index of 0 draws lineLimit rows; otherwise
            // the rows run from firstVisibleIndex towards the end of the list, lineLimit at most.
            // For example, 12 images with the list starting at 4 gives 8 rows, 4 to 11.
            int  itemCount=(images.size()>lineLimit)?((firstVisibleIndex==0)?(lineLimit):Math.min(lineLimit, images.size()-firstVisibleIndex)):( (firstVisibleIndex==0)?(images.size()):(images.size()-firstVisibleIndex));
            // The highlight is a 50 blend of gray and white, placed at imageCursorRow rows below the
            // first row.
            g.setColor(blendColor(Colors.gray, 0x00FFFFFF, 50));
            g.drawRect(getWidth()/2+2, y+imageCursorRow*(bodyFont.getHeight() + 2), (getWidth()/2- 2)-1-1-2, bodyFont.getHeight());
            g.setColor(Colors.gray);
            g.setFont(bodyFont);
            for(int i = firstVisibleIndex; i<firstVisibleIndex+itemCount;i++){
                // show only the part before the "@"
                String itemText=""+images.elementAt(i);
                // Every entry's text must contain "@"; with none, indexOf gives -1 and substring
                // throws StringIndexOutOfBoundsException.
                itemText=itemText.substring(0,itemText.indexOf("@"));
			 g.drawString(itemText,getWidth()/2+1+2,y,Graphics.TOP | Graphics.LEFT);
			 y=y+ChatCanvas.bodyFont.getHeight()+2;
			
            }
}

private void drawMessageScreen(Graphics g, String outcome, String reason)
{
    // Total height of the stacked content, used to center it vertically; icons[1] only adds height
    // and is not drawn here.
    int yy = icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + icons[5].getHeight() + 2 + icons[1].getHeight() + 2+8;

    int top = (getHeight() - yy) / 2;

    g.setColor(0x00FFFFFF);
    // Clears the whole screen to white, so nothing from the previous screen shows through.
    g.fillRect(0, 0, getWidth(), getHeight());
    drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, top + 4, Graphics.LEFT | Graphics.TOP);
    g.setColor(0);
    g.setFont(bodyFont);
    g.drawString(outcome, (getWidth() - bodyFont.stringWidth(outcome)) / 2, top + 4 + icons[3].getHeight() + 2, Graphics.LEFT | Graphics.TOP);

     // yy is reused as the y of the marker row, just below the outcome text.
     yy = top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;

    // row of 8 progress markers, the current one highlighted
    for(int p = 0; p < 8; p++)
    {
	 // Each slot is the icon width plus 8 and the row of eight is centered. With width 176 and a
	 // 10 px icon, the slots are 18 wide, the margin is 16 and marker p sits at 16+18p.
	 drawSprite(g, 0, p * (icons[0].getWidth()+8 ) + (getWidth() - (icons[0].getWidth()+8) * 8) / 2, yy, Graphics.LEFT | Graphics.TOP);
    }

    // Uses the same slot formula, so sprite 5 sits over marker number loadingFrame.
    drawSprite(g, 5, loadingFrame * (icons[0].getWidth()+8 ) + (getWidth() - (icons[0].getWidth()+8) * 8) / 2, yy, Graphics.LEFT | Graphics.TOP);

    // The bars are drawn after the content, so they cover the screen edges; the reason text is
    // then centered in white inside the top bar.
    drawTopBar(g,0,0,getWidth(),ChatCanvas.titleFont.getHeight() +4);
    drawBottomBar(g,0,getHeight()-bodyFont.getHeight()-2-2,getWidth(),ChatCanvas.bodyFont.getHeight() +4+2);
    g.setFont(titleFont);
    g.setColor(0x00FFFFFF);

    g.drawString(reason, (getWidth() - titleFont.stringWidth(reason)) / 2, 1, Graphics.LEFT | Graphics.TOP);

    drawFooterBar(g, null, null, "Cancel");
}

  /**
   * Anchored bottom right above the footer. Its width is the longest label plus 20 for a 16 px
   * icon and its height is (T+2)*count+5. With H=14, T=16, three items, a 60 px label and a
   * 176x208 screen, it spans x 91..171 and y 133..192.
   */
  private void drawMenu(Graphics g, String labels[], int menuIcons[])
    {
        menuItemCount=labels.length;
        String longest = "";
        for(int l = 0; l < labels.length; l++)
        {
            String label = labels[l];
            // Picks the label with the most characters, not the most pixels; on a tie the earlier
            // one is kept.
            if(longest.length() < label.length())
                longest = label;
        }

        int footerHeight = bodyFont.getHeight() + 2;
        int bottom = getHeight() - footerHeight;
        int width = bodyFont.stringWidth(longest) + 2+16+2;
        int height = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;
        int x = getWidth() - width - 5;
        int y = bottom - height;
        g.setColor(0);
        // A black fill offset 2 right and 1 up, drawn before the panel, shows as a shadow.
        g.fillRect(x + 2, y - 1, width, height);
        g.setColor(0xd1f696);
        g.fillRect(x, y, width, height);
        g.setColor(Colors.gray);
        g.drawRect(x, y, width, height);
        g.setColor(Colors.gray); 
        fillTranslucentRect(g, x + 1, y + menuSelection * (SizedTiledImage.tileHeight() + 2) + 1, width - 2, SizedTiledImage.tileHeight() + 2 - 2);
        g.setFont(bodyFont);

        for(int l = 0; l < labels.length; l++)
        {
            String label = labels[l];

            g.setColor(0);
            // Anchor 0 is treated by MIDP as TOP|LEFT; the text is centered vertically in a T-tall
            // row.
            g.drawString(label, x + 1 + 3, y + (SizedTiledImage.tileHeight() - bodyFont.getHeight()) / 2, 0);
            // -1 in menuIcons means no icon; menuIcons must be at least as long as labels.
            if(menuIcons[l]!=-1){
            // Icons are treated as 16 px high: centered when rows are taller, otherwise drawn at
            // the row top.
            if(SizedTiledImage.tileHeight()>16)
                iconDrawer.drawTile(g, menuIcons[l], getWidth() - 16 - 2 - 5, y + (SizedTiledImage.tileHeight() - 16) / 2);
            else
                iconDrawer.drawTile(g, menuIcons[l], getWidth() - 16 - 2 - 5, y);
            }
            y += (SizedTiledImage.tileHeight() + 2);
          
        }
    }

/**
 * Uses the same sizes as drawMenu mirrored to the left edge: the panel starts at x=2, the shadow
 * at x=4, and the icons at width-21 inside the panel's right side.
 */
private void drawLeftMenu(Graphics g, String labels[], int menuIcons[])
    {
        menuItemCount=labels.length;
        String longest = "";
        for(int l = 0; l < labels.length; l++)
        {
            String label = labels[l];
            if(longest.length() < label.length())
                longest = label;
        }

        int footerHeight = bodyFont.getHeight() + 2;
        int bottom = getHeight() - footerHeight;
        int width = bodyFont.stringWidth(longest) + 2+16+2;
        int height = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;
        int y = bottom - height;
        
        g.setColor(0);
        g.fillRect(2+2, y - 1, width, height);
        g.setColor(0xd1f696);
        g.fillRect(2, y, width, height);
        g.setColor(Colors.gray);
        g.drawRect(2, y, width, height);
         
        g.setColor(Colors.gray); 
        fillTranslucentRect(g, 1+2, y + menuSelection * (SizedTiledImage.tileHeight() + 2) + 1, width - 2, SizedTiledImage.tileHeight() + 2 - 2);
        g.setFont(bodyFont);

        for(int l = 0; l < labels.length; l++)
        {
            String label = labels[l];

            g.setColor(0);
            g.drawString(label, 3+2, y + (SizedTiledImage.tileHeight() - bodyFont.getHeight()) / 2, 0);
            if(menuIcons[l]!=-1){
            if(SizedTiledImage.tileHeight()>16)
                iconDrawer.drawTile(g, menuIcons[l],width+2-16 - 2 - 5, y + (SizedTiledImage.tileHeight() - 16) / 2);
            else
                iconDrawer.drawTile(g, menuIcons[l], width+2-16 - 2 - 5, y);
            }
            y += (SizedTiledImage.tileHeight() + 2);
          
        }
    }

    /**
     * Clears a 7 px strip at the right and draws a 2 px track. Above 3 lines a 10 px thumb is
     * placed with gap=(bottom-headerHeight)/(lines-1). With height 208, H=14 and headerHeight 46,
     * ten lines give a gap of 15, and selectedLine 9 puts the thumb at 181.
     */
    private void drawListScrollbar(Graphics g)
    {
     

        g.setColor(0x00FFFFFF);
        g.fillRect(getWidth() - 6 - 1, 0, 7, getHeight());
        g.setColor(0);
        g.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
        ChatRoom chatRoom = (ChatRoom)tabs.elementAt(currentIndex);
        Vector lines = chatRoom.lines;

        // Besides hiding the thumb for short rooms, this keeps the divisor lines-1 above zero.
        if(lines.size() > 3)
        {
            int top = headerHeight;
            int bottom = getHeight() - bodyFont.getHeight() - 2  - 10;
            int trackHeight = bottom - top;
            int gap = trackHeight / (lines.size() - 1);
            int y = top + selectedLine * gap;
            g.setColor(0xf8800b);
            g.fillRect(getWidth() - 6 , y, 4, 10);
        }
    }

    
    
  /**
   * Painted back to front: chat lines, scrollbar, top bar with title, footer and finally the
   * tab strip, which covers anything drawn before it.
   */
  private void drawChatScreen(Graphics g)
    {
    drawChatLines(g);
    drawListScrollbar(g);
    g.setColor(Colors.gray);
    drawTopBar(g,0,0,getWidth(),ChatCanvas.titleFont.getHeight() +4);
        g.setFont(bodyFont);
        g.setColor(0x00FFFFFF);
        // title is centered with the body font and must be non-null for stringWidth.
        g.drawString(title, (getWidth() - bodyFont.stringWidth(title)) / 2, 1, Graphics.LEFT | Graphics.TOP);
  g.setFont(bodyFont);
	ChatRoom chatRoom = (ChatRoom)tabs.elementAt(currentIndex);
	// An owner named IRC with tag "rq" shows Write only when attribute "qt" equals "1", and a null
	// attribute would throw. Any other IRC tag gets Write/Options, and every other owner gets
	// Write and " Close".
	if (chatRoom.owner.name.equals("IRC"))
	{
		if(chatRoom.owner.tag.equals("rq"))
		{
			if(chatRoom.owner.getAttribute("qt").equals("1"))
			{
				drawFooter(g,"Write", "Close");
			}
			else
			{
				drawFooter(g,null, "Close");
			}
		}
		else
	    {
	    	    drawFooter(g,"Write", "Options");
	    }
	}
	else
	{
	    drawFooter(g,"Write", " Close");
	}               
    paintTabStrip(g);
    }

    
    /**
     * Same as drawListScrollbar, but the thumb already appears at 3 lines, and the size check
     * keeps the divisor at 2 or more.
     */
    private void drawShortListScrollbar(Graphics g)
    {
        
        g.setColor(0x00FFFFFF);
        g.fillRect(getWidth() - 6 - 1, 0, 7, getHeight());
        g.setColor(0);
        g.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
        ChatRoom chatRoom = (ChatRoom)tabs.elementAt(currentIndex);
        Vector lines = chatRoom.lines;

        if(lines.size() > 2)
        {
            int top = headerHeight;
            int bottom = getHeight() - bodyFont.getHeight() - 2  - 10;
            int trackHeight = bottom - top;
            int gap = trackHeight / (lines.size() - 1);
            int y = top + selectedLine * gap;
            g.setColor(0xf8800b);
            g.fillRect(getWidth() - 6 , y, 4, 10);
        }
    }

	/**
	 * Sends four "lou" elements named 1, 2, 3 and 0 in that order, plus a "kill" element only when
	 * ChatClient.httpMode is set, before clearing alive and destroying the MIDlet.
	 */
	private void quit() {
		XmlElement go_offline_element = new XmlElement();
		go_offline_element.name = "1";
		go_offline_element.tag = "lou";
		MessageHub.send(go_offline_element);
		go_offline_element = new XmlElement();
		go_offline_element.name = "2";
		go_offline_element.tag = "lou";
		MessageHub.send(go_offline_element);
		go_offline_element = new XmlElement();
		go_offline_element.name = "3";
		go_offline_element.tag = "lou";
		MessageHub.send(go_offline_element);
		go_offline_element = new XmlElement();
		go_offline_element.name = "0";
		go_offline_element.tag = "lou";
		MessageHub.send(go_offline_element);

		if (ChatClient.httpMode) {
			go_offline_element = new XmlElement();
			go_offline_element.name = "0";
			go_offline_element.tag = "kill";
			MessageHub.send(go_offline_element);

		}

		alive = false;
		// In screen mode 20 the owning MIDlet, cast to its concrete subclass, gets updateAvailable
		// before the app is destroyed.
		if (screenMode == 20)
			((beoFrenz) midlet).updateAvailable();
		midlet.notifyDestroyed();
	}

	/**
	 * updateType must be non-null here, because equals is called on it whenever -7 arrives.
	 */
	private void handleUpdatePromptKey(int key) {

		switch (key) {
		case -7:
			if (!updateType.equals("3"))
				session.dismissPrompt();
			break;
		case -6:
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			quit();
			return;
		}
	}

	/**
	 * The menu sits at x 2 just above the bottom bar; its width is the measured width of the label
	 * with the most characters plus 20, and each row is tile height plus 2. Example with 3 items
	 * and a tile height of 16: h = 18 * 3 + 5 = 59, so the menu spans the 59 pixels above the bar.
	 * A tap inside on row i sets menuSelection to i and sends -6; a tap outside sends -7.
	 */
	private void handleMenuTap(String[] menu, int x, int y) {
		menuItemCount = menu.length;

		// get length of largest item
		String longest = "";
		for (int i = 0; i < menu.length; i++) {
			String option = menu[i];
			if (longest.length() < option.length())
				longest = option;
		}

		int barHeight = bodyFont.getHeight() + 2;
		int menuBottom = getHeight() - barHeight;
		int w = bodyFont.stringWidth(longest) + 2 + 6 * 3;
		int h = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;
		int startY = menuBottom - h;

		if (x > 2 && x < 2 + w && y > startY && y < startY + h) {
			int y2 = startY;
			for (int i = 0; i < menu.length; i++) {
				int x2 = 0;
				int width = w;
				int height = SizedTiledImage.tileHeight() + 2;
				if (x > x2 && x < x2 + width && y > y2 && y < y2 + height) {
					menuSelection = i;
					keyPressed(-6);

				}
				y2 += SizedTiledImage.tileHeight() + 2;
			}
		} else {
			keyPressed(-7);
		}
	}

	/**
	 * Same geometry as handleMenuTap, but anchored 5 pixels from the right edge, and a row's hit
	 * area starts 4 pixels inside the menu's left edge.
	 */
	private void handleMenuTapRight(String[] menu, int x, int y) {
		menuItemCount = menu.length;

		// get length of largest item
		String longest = "";
		for (int i = 0; i < menu.length; i++) {
			String option = menu[i];
			if (longest.length() < option.length())
				longest = option;
		}

		int barHeight = bodyFont.getHeight() + 2;
		int menuBottom = getHeight() - barHeight;
		int w = bodyFont.stringWidth(longest) + 2 + 6 * 3;
		int h = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;

		int startX = getWidth() - w - 5;
		int startY = menuBottom - h;
		if (x > startX && x < startX + w && y > startY && y < startY + h) {
			int y2 = startY;
			for (int i = 0; i < menu.length; i++) {
				int x2 = startX + 1 + 3;
				int width = getWidth();
				int height = SizedTiledImage.tileHeight() + 2;
				if (x > x2 && x < x2 + width && y > y2 && y < y2 + height) {
					menuSelection = i;
					keyPressed(-6);
				}
				y2 += SizedTiledImage.tileHeight() + 2;
			}
		} else {
			keyPressed(-7);
		}
	}

	/**
	 * Three option rows are stacked under the title; a tap sets selectedIndex and sends KEY_NUM5.
	 * Example with title height 14 and tile height 16: row 0 covers y 40 to 56 and row 1 covers y
	 * 60 to 76.
	 */
	private void handleOptionTap(int x, int y) {
		int cmdy = 2 + titleFont.getHeight() + 4; // space+title+space

		cmdy += 4 + SizedTiledImage.tileHeight();
		int x2 = 2;
		int width = getWidth();
		int height = SizedTiledImage.tileHeight();
		if (x > x2 && x < x2 + width && y > cmdy && y < cmdy + height) {
			selectedIndex = 0;
			keyPressed(Canvas.KEY_NUM5);
		}

		cmdy += 4 + SizedTiledImage.tileHeight();
		x2 = 2;
		width = getWidth();
		height = SizedTiledImage.tileHeight();
		if (x > x2 && x < x2 + width && y > cmdy && y < cmdy + height) {
			selectedIndex = 1;
			keyPressed(Canvas.KEY_NUM5);
		}

		// The third row starts one pixel higher and uses a body-font-based height instead of the
		// tile height.
		cmdy += 4 + SizedTiledImage.tileHeight() - 1;
		x2 = 2;
		width = getWidth();
		height = bodyFont.getHeight() + 4 + 2 + 2;
		if (x > x2 && x < x2 + width && y > cmdy && y < cmdy + height) {
			selectedIndex = 2;
			keyPressed(Canvas.KEY_NUM5);
		}
	}

	private void handleListTap(int x, int y) {
		int y2 = headerHeight;

		// Rows are body font height plus 4; example with screen height 320, font 16 and header 48
		// gives (320 - 16 - 2 - 48) / 20 = 12 visible rows.
		visibleRows = (getHeight() - bodyFont.getHeight() - 2 - y2)
				/ (bodyFont.getHeight() + 4);

		// max is the number of items scanned from firstVisibleRow; when unscrolled and the list
		// overflows, one extra row beyond visibleRows is included.
		int max;
		if (contactRows.size() > visibleRows) {
			if (firstVisibleRow == 0) {
				max = visibleRows + 1;
			} else {
				max = contactRows.size() - firstVisibleRow;
			}

		} else {
			if (firstVisibleRow == 0) {
				max = contactRows.size();
			} else {
				max = contactRows.size() - firstVisibleRow;
			}
		}

		Object item;

		int j = 0;
		for (int i = firstVisibleRow; i < firstVisibleRow + max && i - firstVisibleRow < rowTops.length; i++) {
			item = contactRows.elementAt(i);
			// Each row starts where paintContactList drew it: the profile card and the
			// announcement's lines make the rows above them taller.
			y2 = rowTops[i - firstVisibleRow];
			if (item instanceof String) {
				isCollapsed("" + item);

				String info = "" + item;
				// String items must be non-empty because charAt(0) is read; rows starting with '@'
				// are indented by the tile width and narrower.
				if (info.charAt(0) == '@') {
					int x2 = 4 + SizedTiledImage.tileWidth() - 2;
					int height = bodyFont.getHeight() + 4;
					int width = (getWidth() - 6 + 1 - 5 - 5 - 20) - x2;
					int top = y2;
					if (x > x2 && x < x2 + width && y > top && y < top + height) {
						// The first tap on a row only selects it; a second tap on the already
						// selected row sends FIRE.
						if (itemIndex == i) {
							keyPressed(Canvas.FIRE);
						} else {
							// j counts only String and ChatRoom rows, so cursorRow is the
							// on-screen row while itemIndex is the index in contactRows.
							cursorRow = j;
							itemIndex = i;
						}
					}
				} else {
					int height = bodyFont.getHeight() + 4;
					int width = (getWidth() - 6 + 1 - 5 + 3) - 2;
					int top = y2 - 1;

					if (x > 2 && x < 2 + width && y > top && y < top + height) {
						if (itemIndex == i) {
							keyPressed(Canvas.FIRE);
						} else {
							cursorRow = j;
							itemIndex = i;
						}
					}
				}
				j++;

			}

			if (item instanceof ChatRoom) {
				int height = bodyFont.getHeight();
				int width = getWidth() - 6 - 2;
				if (x > 2 && x < 2 + width && y > y2 && y < y2 + height) {
					if (itemIndex == i) {
						keyPressed(Canvas.FIRE);
					} else {
						cursorRow = j;
						itemIndex = i;
						// Selecting a ChatRoom row, as UP and DOWN do, lets a long name slide
						// again and sets dialogWidth to 8 plus three tile widths.
						scrollReset = false;
						dialogWidth = 8 + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth()
								+ SizedTiledImage.tileWidth();
					}
				}
				j++;
			}
		}

	}

	/**
	 * Hit-tests the horizontal strip of tabs under the title: the current item takes a wide
	 * slot (width3 for a String, width2 for a ChatRoom) and every other item an 18-pixel icon on a
	 * 20-pixel step.
	 */
	private void handleIconBarTap(int x, int y) {
		int cx = 4;
		int width = getWidth() - 4;
		int y2 = 1 + bodyFont.getHeight() + 2 + 2;
		int height = SizedTiledImage.tileHeight();
		int width2 = bodyFont.stringWidth("WWWWWWW..") + 4;

		// Example with a 240-pixel screen: width is 236, so (236 - 4) / 18 = 12 slots are scanned.
		int max = (width - 4) / 18;

		int width3 = bodyFont.stringWidth("Beo") + 4;

		// scroll the icon bar so that the selected item stays visible
		int diff = width2 / 18 + 1;
		// firstVisibleTab moves by at most one position per call, so a large jump of currentIndex
		// takes several taps to bring back into view.
		if (currentIndex < firstVisibleTab
				|| currentIndex > firstVisibleTab + max - diff) {
			if (currentIndex > firstVisibleTab + max - diff)
				firstVisibleTab++;
			if (currentIndex < firstVisibleTab)
				firstVisibleTab--;
		}

		for (int i2 = firstVisibleTab; i2 < firstVisibleTab + max && i2 < tabs.size(); i2++) {
			if (tabs.elementAt(i2) instanceof String) {
				if (i2 == currentIndex) {
					cx = cx + width3 + 2;
				} else {
					int x1 = cx;
					int y1 = y2;

					if (x > x1 && x < x1 + 18 && y > y1 && y < y1 + height) {
						// Sets currentIndex one below the tapped index and sends RIGHT, so the
						// RIGHT key handling performs the final move onto the tapped item.
						currentIndex = i2 - 1;
						keyPressed(Canvas.RIGHT);
					}
					cx += 20;
				}

			}
			if (tabs.elementAt(i2) instanceof ChatRoom) {
				if (i2 == currentIndex) {
					cx = cx + width2 + 2;
				} else {
					int x1 = cx;
					int y1 = y2;

					if (x > x1 && x < x1 + 18 && y > y1 && y < y1 + height) {
						currentIndex = i2 - 1;
						keyPressed(Canvas.RIGHT);
					}
					cx += 20;
				}

			}
		}

	}

	public final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);
		System.out.println("ponterPressed " + x + " " + y);
		// soft key area at the bottom of the screen
		int y1 = getHeight() - bodyFont.getHeight() - 2 - 2 - 3;
		int width = getWidth() / 2;

		if (x > 0 && x < width && y > y1) {
			System.out.println("l " + x + " " + y);
			keyPressed(-6);
			return;
		}
		if (x > width && x < getWidth() && y > y1) {
			System.out.println("hr " + x + " " + y);
			keyPressed(-7);
			return;
		}
		switch (screenMode) {
		case 1: {
			// Mode 1 has two option rows placed below icons[4] and icons[3], so both images must
			// be loaded before a tap arrives.
			int y2 = icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 - 1;
			int width2 = getWidth() - 4 - 4 + 2;
			int height = bodyFont.getHeight() + 2 + 2 + 2;
			if (x > 3 && x < 3 + width2 && y > y2 && y < y2 + height) {
				selectedIndex = 0;
				keyPressed(Canvas.KEY_NUM5);
			}
			y2 = icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2
					+ bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 - 1;
			width2 = getWidth() - 4 - 4 + 2;
			height = bodyFont.getHeight() + 2 + 2 + 2;
			if (x > 3 && x < 3 + width2 && y > y2 && y < y2 + height) {
				selectedIndex = 1;
				keyPressed(Canvas.KEY_NUM5);
			}
			break;
		}
		case 3:
			handleOptionTap(x, y);
			break;
		case 4:
		case 7:
		case 12:
		case 14:
			handleMenuTapRight(menuLabels, x, y);
			break;
		case 5:
			handleIconBarTap(x, y);
			handleListTap(x, y);
			break;
		case 6:
		case 15:
		case 23:
			handleIconBarTap(x, y);
			break;
		case 11:
			handleMenuTap(menuLabels, x, y);
			break;
		case 26:
			handleShoutTap(x, y);
			break;
		}
		// Repaints after every tap that reaches the mode dispatch, including taps that hit
		// nothing.
		repaint();
	}

	/**
	 * Picks the box under the finger where paintShouts drew it: the own status (slot 5) at the
	 * top, then the others' posts. A second tap on the own status opens the status picker; a tap
	 * on a page arrow turns the page.
	 */
	private void handleShoutTap(int x, int y) {
		int arrowY = (getHeight() - icons[21].getHeight()) / 2;
		if (y > arrowY && y < arrowY + icons[21].getHeight()) {
			if (x > 4 && x < 4 + icons[21].getWidth()) {
				keyPressed(Canvas.LEFT);
				return;
			}
			if (x > getWidth() - icons[20].getWidth() - 4 && x < getWidth() - 4) {
				keyPressed(Canvas.RIGHT);
				return;
			}
		}
		int rowWidth = getWidth() - 18 + 6 - 8;
		for (int i = 0; i < session.shouts.length; i++) {
			System.out.println(i + " >> " + x + ", " + y + ", " + shoutTops[i] + ", " + shoutBottoms[i]);
			if (x > 4 && x < 4 + rowWidth + 8 && y > shoutTops[i] && y < shoutBottoms[i]) {
				if (i == 5 && selectedRow == i) {
					keyPressed(Canvas.KEY_NUM5);
				} else {
					selectedRow = i;
				}
			}
		}
	}

	public final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	public final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		System.out.println("ponterDragged " + x + " " + y);
		// lastDragY holds the previous drag y and lastDragX the previous x; each drag event below
		// the header sends one DOWN or UP step compared with the last y, and each event above it
		// sends one sideways step.
		switch (screenMode) {

		case 5:
			if (y > headerHeight) {
				if (y > lastDragY) {
					keyPressed(Canvas.DOWN);
					lastDragY = y;
				} else {
					keyPressed(Canvas.UP);
					lastDragY = y;
				}
			} else {
				// In mode 5 a horizontal drag only sends RIGHT, and lastDragX is updated only
				// when moving right.
				if (x > lastDragX) {
					keyPressed(Canvas.RIGHT);
					lastDragX = x;
				}
			}
			break;
		case 6:
		case 15:
		case 23:
		case 26:
			if (y > headerHeight) {
				if (y > lastDragY) {
					keyPressed(Canvas.DOWN);
					lastDragY = y;
				} else {
					keyPressed(Canvas.UP);
					lastDragY = y;
				}
			} else {
				if (x > lastDragX) {
					keyPressed(Canvas.RIGHT);
					lastDragX = x;
				} else {
					keyPressed(Canvas.LEFT);
					lastDragX = x;
				}
			}
			break;
		}

		repaint();
	}

	/**
	 * Handles the avatar screen: UP and DOWN toggle buttonFocused between 0 and 1, and LEFT
	 * or RIGHT cycle carouselStart through AvatarSprite.frameIndexes with wrap-around, recording
	 * the direction in slideDirection (1 for left, -1 for right).
	 */
	private void handleAvatarKey(final int key) {

		switch (key) {
		case -7:
			setState((byte) 5);
			buttonFocused = 0;
			avaActive = false;
			break;
		case -6:
		case Canvas.FIRE:
			// Button 0 sends an "rvu" element carrying the session profile fields and av, stores
			// selectedAvatar in avatarIndex, and returns to mode 5.
			if (buttonFocused == 0) {
				XmlElement profileUpdate = new XmlElement();
				profileUpdate.name = "6";
				profileUpdate.tag = "rvu";
				profileUpdate.setAttribute("pn",
						session.mobileNumber);
				profileUpdate.setAttribute("ctr",
						session.countryCode);
				profileUpdate.setAttribute("cty",
						session.city);
				profileUpdate.setAttribute("g",
						session.gender);
				profileUpdate.setAttribute("dob",
						session.dateOfBirth);
				profileUpdate.setAttribute("fn",
						session.firstName);
				profileUpdate.setAttribute("ln",
						session.lastName);
				profileUpdate.setAttribute("e",
						session.email);
				profileUpdate.setAttribute("mn",
						session.mobileNumber);

				profileUpdate.setAttribute("av", selectedAvatar
						+ "");
				avatarIndex = selectedAvatar;
				MessageHub.send(profileUpdate);
				setState((byte) 5);
				// Resetting to 0 here also stops the button-1 branch below from running in the
				// same press.
				buttonFocused = 0;
				avaActive = false;
			}
			// Button 1 sends an "ls" element with the current pageNumber followed by an "orq"
			// element, then switches to mode 26.
			if (buttonFocused == 1) {
				XmlElement request = new XmlElement();
				request.name = "7";
				request.tag = "ls";

				request.setAttribute("pg", pageNumber
						+ "");
				MessageHub.send(request);
				request = new XmlElement();
				request.name = "7";
				request.tag = "orq";
				MessageHub.send(request);
				setState((byte) 26);
				return;
			}

			break;
		case Canvas.UP:
			if (buttonFocused == 0) {
				buttonFocused = 1;
				return;
			}
			buttonFocused = 0;
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			if (carouselStart > 0)
				carouselStart--;
			else
				carouselStart = AvatarSprite.frameIndexes.length - 1;
			slideDirection = 1;
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (carouselStart < AvatarSprite.frameIndexes.length - 1)
				carouselStart++;
			else
				carouselStart = 0;
			slideDirection = -1;
			return;
		case Canvas.DOWN:
			if (buttonFocused == 0) {
				buttonFocused = 1;
				return;
			}
			buttonFocused = 0;
			return;
		}

	}

	/**
	 * Both soft keys leave the canvas for a TextBox of at most 500 characters, with freshly
	 * created Send and insert-icon commands, and stopLoop is called before the Display switches.
	 */
	private void handleComposeAction(final int key) {

		switch (key) {
		case -7:

			setState((byte) 6);
			composing = false;
			composeBox = new TextBox("Compose", composeText, 500, TextField.ANY);
			okCommand = new Command("Send", Command.OK, 1);
			insertIconCommand = new Command(insertIconLabel, Command.OK, 1);
			composeBox.addCommand(okCommand);
			composeBox.addCommand(insertIconCommand);
			composeBox.setCommandListener(this);
			stopLoop();
			Display.getDisplay(midlet).setCurrent(composeBox);

			break;
		case -6:

			setState((byte) 6);
			composing = false;
			// -6 inserts the selected emoticon text at caretPos, which must lie within
			// composeText; example: "hi there" with caretPos 2 and emoticon 0 becomes "hi:)
			// there", and an empty composeText becomes just the emoticon.
			composeBox = new TextBox(
					"Compose",
					((composeText.length() > 0) ? (composeText.substring(0,
							caretPos)
							+ emoticonTexts[selectedEmoticon] + composeText
							.substring(caretPos))
							: (composeText + emoticonTexts[selectedEmoticon])), 500,
					TextField.ANY);

			okCommand = new Command("Send", Command.OK, 1);
			insertIconCommand = new Command(insertIconLabel, Command.OK, 1);

			composeBox.addCommand(okCommand);
			composeBox.addCommand(insertIconCommand);
			composeBox.setCommandListener(this);
			stopLoop();
			Display.getDisplay(midlet).setCurrent(composeBox);

			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			// Wraps over the 15 codeTable positions, so LEFT from 0 gives 14 and RIGHT from 14
			// gives 0.
			if (carouselStart > 0)
				carouselStart--;
			else
				carouselStart = codeTable.length - 1;
			slideDirection = 1;
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (carouselStart < codeTable.length - 1)
				carouselStart++;
			else
				carouselStart = 0;
			slideDirection = -1;
			return;
		}
	}

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // The listed negative codes fold onto -7 and -6, so the switches below test only those
            // two values for the soft keys: -7 acts as back or cancel and -6 as select or accept.
            case -35:
            case -22:
            case -7:
                keyCode = -7;
                break;
            case -32:
            case -21:
                keyCode = -6;
                break;
            // Digits, '*' and '#' keep their character codes, so branches can accept both a game
            // action, such as 1 for up, and its keypad digit, such as 50 for '2'.
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
            // The touch handlers pass game actions, which keep their values too.
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.FIRE:
                break;
            // Every other code becomes a MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8).
            // If the lookup throws, the raw code is kept.
            default:
                try {
                    keyCode = getGameAction(keyCode);
                } catch (Throwable t) {
                }
        }
        // A code with no game action comes back as 0 and is treated as the left soft key. The
        // other cases map each value to itself and change nothing.
        switch (keyCode) {
            case 0:
                keyCode = -6;
                break;
            case Canvas.UP:
                keyCode = Canvas.UP;
                break;
            case Canvas.LEFT:
                keyCode = Canvas.LEFT;
                break;
            case Canvas.RIGHT:
                keyCode = Canvas.RIGHT;
                break;
            case Canvas.DOWN:
                keyCode = Canvas.DOWN;
                break;
        }
        // '#' toggles the flag and then still reaches the current screen's handler as code 35.
        if (keyCode == Canvas.KEY_POUND) {
            debugMode = !debugMode;
        }
        // While a request prompt is up only the two soft keys act, every other key just repaints,
        // and screenMode is not consulted. session.friendRequests must not be empty here, because
        // elementAt(0) throws on an empty vector.
        if (confirmingRequest) {
            switch (keyCode) {
                // Accept: sends a contact add for the requester. A leading '%' on the requester id
                // is stripped, so "%abc" is sent as "abc".
                case -6: {
                    XmlElement request = (XmlElement) session.friendRequests.elementAt(0);
                    XmlElement action = new XmlElement();
                    action.name = "3";
                    action.tag = "ct";
                    action.setAttribute("t", "add");
                    action.setAttribute("to", (request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request.getAttribute("frm")));
                    MessageHub.send(action);
                    // The answered request is removed only after the reply is sent, so the next
                    // request, if any, moves to index 0; trimToSize shrinks the backing array to
                    // the remaining count.
                    session.friendRequests.removeElementAt(0);
                    session.friendRequests.trimToSize();
                    confirmingRequest = false;
                    break;
                }
                // Reject: sends a delete with an empty from value, then drops any chat session
                // already opened for the requester.
                case -7: {
                    XmlElement request = (XmlElement) session.friendRequests.elementAt(0);
                    XmlElement action = new XmlElement();
                    action.name = "3";
                    action.tag = "ct";
                    action.setAttribute("to", (request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request.getAttribute("frm")));
                    action.setAttribute("from", "");
                    action.setAttribute("t", "delete");
                    MessageHub.send(action);
                    try {
                        Hashtable jabGroups;
                        // If the "jab" service or its "individual" group is missing, no session is
                        // removed and only the request itself is dropped.
                        if (accountsByService.containsKey("jab") && (jabGroups = (Hashtable) accountsByService.get("jab")).containsKey("individual")) {
                            Hashtable individuals = (Hashtable) jabGroups.get("individual");
                            for (Enumeration enumeration = individuals.keys(); enumeration.hasMoreElements();) {
                                String key = (String) enumeration.nextElement();
                                ChatRoom chatSession = (ChatRoom) individuals.get(key);
                                // Ids that start with '%' are matched on the session's "frm" value
                                // and removed under the stripped id; plain ids are matched on "id"
                                // and removed under the enumerated key.
                                if (request.getAttribute("frm").charAt(0) == '%') {
                                    if (chatSession.owner.getAttribute("frm").equals(request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request.getAttribute("frm"))) {
                                        individuals.remove(request.getAttribute("frm").substring(1));
                                    }
                                } else if (chatSession.owner.getAttribute("id").equals(request.getAttribute("frm").charAt(0) == '%' ? request.getAttribute("frm").substring(1) : request.getAttribute("frm"))) {
                                    individuals.remove(key);
                                }
                            }
                        }
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                    }
                    session.friendRequests.removeElementAt(0);
                    session.friendRequests.trimToSize();
                    confirmingRequest = false;
                    break;
                }
            }
            repaint();
            return;
        }
        // Each mode sends the key either to its own handler method or to the inline logic that
        // follows.
        switch (screenMode) {
            case 0:
                switch (keyCode) {
                    case -7:
                        quit();
                        break;
                }
                break;
            case 1:
                // Screen 1 ignores every key while ChatClient.connectFailed is set.
                if (!ChatClient.connectFailed) {
                    handleLoginFormKey(keyCode);
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        quit();
                        break;
                }
                break;
            case 3:
                handleConnectionScreenKey(keyCode);
                break;
            case 4:
                handleScreen4Key(keyCode);
                break;
            case 5:
                // Screens 5 and 6 each have a sub-state flag that sends keys to a different
                // handler without changing screenMode.
                if (avaActive) {
                    handleAvatarKey(keyCode);
                    break;
                }
                handleContactListKey(keyCode);
                break;
            case 6:
                if (composing) {
                    handleComposeAction(keyCode);
                    break;
                }
                handleChatKey(keyCode);
                break;
            case 7:
                handleConversationKey(keyCode);
                break;
            case 8:
                handleConversationSelectKey(keyCode);
                break;
            case 9:
                handleImageListKey(keyCode);
                break;
            case 11:
                handleContactMenuKey(keyCode);
                break;
            case 12:
                handleMainMenuKey(keyCode);
                break;
            case 13:
                handleAddContactKey(keyCode);
                break;
            case 14:
                handleImMenuKey(keyCode);
                break;
            case 15:
                handleThreadKey(keyCode);
                break;
            case 16:
                switch (keyCode) {
                    case -7:
                        setState((byte) 5);
                        break;
                }
                break;
            case 17:
                switch (keyCode) {
                    case -7:
                        // Right soft key on screen 17: if no send is running, sessions are closed
                        // and the screen changes on a new thread, so the key callback returns
                        // without waiting. During a send it only refreshes.
                        if (!ChatClient.httpMode) {
                            new Thread() {
                                // loggedIn is cleared only after closeSession returns, and the
                                // move to screen 3 comes last.
                                public final void run() {
                                    closeSession();
                                    loggedIn = false;
                                    setState((byte) 3);
                                }
                            }.start();
                            break;
                        }
                        quit();
                        break;
                }
                break;
            case 18:
                // Any key dismisses screen 18. The registered flag decides between going back to
                // screen 1 and leaving the canvas for the form, with the loop stopped first.
                if (registered) {
                    ChatClient.keepAliveEnabled = false;
                    setState((byte) 1);
                    break;
                }
                ChatClient.keepAliveEnabled = false;
                setState((byte) 4);
                stopLoop();
                Display.getDisplay(midlet).setCurrent(form);
                break;
            case 20:
                handleUpdatePromptKey(keyCode);
                break;
            case 21:
                handleBackSelectKey(keyCode);
                break;
            case 22:
                handleOkKey(keyCode);
                break;
            case 23:
                handleThreadKey(keyCode);
                break;
            // Screen 24 scrolls one message of the current chat session, the message at
            // selectedLine, by itemScroll pixels.
            case 24:
                switch (keyCode) {
                    case Canvas.UP:
                    case Canvas.KEY_NUM2: {
                        ChatRoom chatSession = (ChatRoom) tabs.elementAt(currentIndex);
                        Vector messages = chatSession.lines;
                        Vector images = chatSession.images;
                        if (messages.elementAt(selectedLine) instanceof MessageLayout) {
                            MessageLayout box = (MessageLayout) messages.elementAt(selectedLine);
                            if (!box.bodyLines[0].equals("null")) {
                                if (box.host.getAttribute("img") != null && !box.host.getAttribute("img").equals("null")) {
                                    ((IconLoader) images.elementAt(selectedLine)).icon.getHeight();
                                }
                            } else {
                                ((IconLoader) images.elementAt(selectedLine)).icon.getHeight();
                            }
                        }
                        if (messages.elementAt(selectedLine) instanceof MessageLayout) {
                            // Up steps the offset back by 15, but only while it is positive.
                            if (itemScroll > 0) {
                                itemScroll -= 15;
                            }
                        }
                        break;
                    }
                    // Left, right and their digits do nothing. Any other key, including both soft
                    // keys, leaves for screen 23.
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                        break;
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        ChatRoom chatSession = (ChatRoom) tabs.elementAt(currentIndex);
                        Vector messages = chatSession.lines;
                        Vector images = chatSession.images;
                        // The viewport runs from below the header to two font lines above the
                        // bottom. With a 320-pixel canvas and a 16-pixel font, top is 52, bottom
                        // is 286 and visibleHeight is 234.
                        int top = headerHeight + 4;
                        int bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
                        int visibleHeight = bottom - top;
                        int contentHeight = 0;
                        // contentHeight is the message's drawn height: its attached image plus 2,
                        // then for each text line the font height plus 2, or, for a line carrying
                        // a media tag, that image's height plus 2.
                        if (messages.elementAt(selectedLine) instanceof MessageLayout) {
                            MessageLayout box = (MessageLayout) messages.elementAt(selectedLine);
                            String[] lines = box.bodyLines;
                            if (!lines[0].equals("null")) {
                                if (box.host.getAttribute("img") != null && !box.host.getAttribute("img").equals("null")) {
                                    contentHeight = ((IconLoader) images.elementAt(selectedLine)).icon.getHeight() + 2;
                                }
                                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                                    String line = lines[lineIndex];
                                    // The media index is the text after "[m]" without the final
                                    // character, so a line "[m]3]" reads box.images at 3. An
                                    // empty index, a bad number or a missing image adds nothing.
                                    if (line.indexOf("[m]") != -1) {
                                        try {
                                            IconLoader imageItem;
                                            if (!line.substring(line.indexOf("[m]") + 3, line.length() - 1).equals("")
                                                    && (imageItem = (IconLoader) box.images.elementAt(Integer.parseInt(line.substring(line.indexOf("[m]")
                                                    + 3, line.length() - 1)))).icon != null) {
                                                contentHeight += imageItem.icon.getHeight() + 2;
                                            }
                                        } catch (Throwable e) {
                                            // a malformed or missing media index adds no height
                                        }
                                    } else {
                                        contentHeight += bodyFont.getHeight() + 2;
                                    }
                                }
                            } else {
                                // A first line of "null" marks a message that is only an image,
                                // whose height comes from the session's images vector at the same
                                // index.
                                contentHeight = ((IconLoader) images.elementAt(selectedLine)).icon.getHeight() + 2;
                            }
                        }
                        if (messages.elementAt(selectedLine) instanceof MessageLayout) {
                            // The limit is contentHeight - visibleHeight - 4 once content
                            // overflows, otherwise 0. With 260 and 234 the limit is 22, so the
                            // offset steps 0, 15, 30 and stops; it can overshoot the limit by up
                            // to 14.
                            if (itemScroll < (contentHeight > visibleHeight - 2 - 2 ? contentHeight - visibleHeight - 4 : 0)) {
                                itemScroll += 15;
                            }
                        }
                        break;
                    }
                    default:
                        setState((byte) 23);
                        break;
                }
                break;
            // Screen 25 scrolls disclaimerLines one line per key through lineOffset; any other key
            // returns to screen 3.
            case 25:
                switch (keyCode) {
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        if (lineOffset > 0) {
                            lineOffset--;
                        }
                        break;
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        // visibleLines = visibleHeight / (font height - 3) - 1. With a 320-pixel
                        // canvas and a 16-pixel font, top is 34 and bottom is 300, so 266 / 13 - 1
                        // = 19 lines, and lineOffset stops at length - 19.
                        int top = headerHeight + 4 - 18;
                        int bottom = getHeight() - bodyFont.getHeight() - 2 - 2;
                        int visibleHeight = bottom - top;
                        int visibleLines = visibleHeight / (bodyFont.getHeight() - 2 - 1) - 1;
                        if (lineOffset < disclaimerLines.length - visibleLines) {
                            lineOffset++;
                        }
                        break;
                    }
                    default:
                        setState((byte) 3);
                        break;
                }
                break;
            // Screen 26 lists shouts. Slots 0 to 4 of session.shouts hold the current page, and
            // the code treats slot 5, the last one, as a block laid out above them.
            case 26:
                switch (keyCode) {
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // Selecting slot 5 opens the status picker on screen 32. Selecting a page
                        // row asks for that poster's details with service 6 "rv", sets
                        // profileOrigin to 1 and moves to screen 30.
                        if (selectedRow == 5) {
                            setState((byte) 32);
                            break;
                        }
                        String from = session.shouts[selectedRow].host.getAttribute("frm");
                        XmlElement request = new XmlElement();
                        request.name = "6";
                        request.setAttribute("n", from);
                        request.tag = "rv";
                        MessageHub.send(request);
                        profileOrigin = 1;
                        setState((byte) 30);
                        break;
                    }
                    case Canvas.UP:
                    case Canvas.KEY_NUM2: {
                        // Up moves only onto a filled row and wraps from row 0 to slot 5, which
                        // needs no scroll.
                        if (selectedRow > 0) {
                            if (session.shouts[selectedRow - 1] != null) {
                                selectedRow--;
                            }
                        } else {
                            selectedRow = 5;
                        }
                        if (selectedRow == 5) {
                            shoutScroll = 0;
                            break;
                        }
                        // Replays the layout to keep the selected row visible. The running bottom
                        // adds a header (font height plus 8), slot 5's block, 2 pixels and a
                        // second header, then for each page row an optional "b" line (font height
                        // plus 4) and a block of lines times (font height plus 4) plus 36. An
                        // empty slot counts as one line.
                        int top = headerHeight + 4 - 14;
                        int bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
                        int visibleHeight = bottom - top;
                        int headerBottom = top + (bodyFont.getHeight() + 8);
                        MessageLayout ownShout = session.shouts[5];
                        int ownBottom;
                        if (ownShout != null) {
                            ownBottom = headerBottom + (ownShout.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8);
                        } else {
                            ownBottom = headerBottom + bodyFont.getHeight() + 4 + 28 + 8;
                        }
                        ownBottom += 2;
                        int rowBottom = ownBottom + (bodyFont.getHeight() + 8);
                        int row = 0;
                        while (true) {
                            if (row >= session.shouts.length - 1) {
                                break;
                            }
                            MessageLayout shout = session.shouts[row];
                            if (shout != null && shout.host.getAttribute("b") != null) {
                                rowBottom += bodyFont.getHeight() + 4;
                            }
                            if (shout != null) {
                                rowBottom += shout.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8;
                            } else {
                                rowBottom += 1 * (bodyFont.getHeight() + 4) + 28 + 8;
                            }
                            // When the selected row's bottom passes visibleHeight, shoutScroll
                            // becomes the overflow; otherwise it keeps its old value. With a
                            // 320-pixel canvas, a 16-pixel font, a two-line slot 5, a one-line row
                            // 0 and a two-line row 1 with "b", visibleHeight is 248 and the bottom
                            // reaches 164, then 220 and 318, so row 1 gives 70.
                            if (selectedRow == row && visibleHeight < rowBottom) {
                                shoutScroll = rowBottom - visibleHeight;
                                break;
                            }
                            rowBottom += 2;
                            row++;
                        }
                        break;
                    }
                    // Left and right page between 0 and 3. The page's slots 0 to 4 are cleared and
                    // service 7 "ls" is asked for the new page, while slot 5 keeps its content and
                    // becomes the selection.
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4:
                        if (pageNumber > 0) {
                            --pageNumber;
                            session.shoutCount = 0;
                            selectedRow = 5;
                            shoutScroll = 0;
                            XmlElement request = new XmlElement();
                            request.name = "7";
                            request.tag = "ls";
                            request.setAttribute("pg", "" + pageNumber);
                            MessageHub.send(request);
                            for (int i = 0; i < 5; ++i) {
                                session.shouts[i] = null;
                            }
                        }
                        break;
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6:
                        if (pageNumber < 3) {
                            ++pageNumber;
                            session.shoutCount = 0;
                            selectedRow = 5;
                            shoutScroll = 0;
                            XmlElement request = new XmlElement();
                            request.name = "7";
                            request.tag = "ls";
                            request.setAttribute("pg", "" + pageNumber);
                            MessageHub.send(request);
                            for (int i = 0; i < 5; ++i) {
                                session.shouts[i] = null;
                            }
                        }
                        break;
                    // Down moves only onto a filled next row. From slot 5 it wraps to row 0 if
                    // that row is filled, and landing on slot 5 resets the scroll.
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8: {
                        if (selectedRow < session.shouts.length - 1) {
                            if (session.shouts[selectedRow + 1] != null) {
                                selectedRow++;
                            }
                        } else if (session.shouts[0] != null) {
                            selectedRow = 0;
                        }
                        if (selectedRow == 5) {
                            shoutScroll = 0;
                            break;
                        }
                        // This replay has to match the copy in the up branch, so that both keys
                        // scroll a given row to the same position.
                        int top = headerHeight + 4 - 14;
                        int bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
                        int visibleHeight = bottom - top;
                        int headerBottom = top + (bodyFont.getHeight() + 8);
                        MessageLayout ownShout = session.shouts[5];
                        int ownBottom;
                        if (ownShout != null) {
                            ownBottom = headerBottom + (ownShout.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8);
                        } else {
                            ownBottom = headerBottom + bodyFont.getHeight() + 4 + 28 + 8;
                        }
                        ownBottom += 2;
                        int rowBottom = ownBottom + (bodyFont.getHeight() + 8);
                        int row = 0;
                        while (true) {
                            if (row >= session.shouts.length - 1) {
                                break;
                            }
                            MessageLayout shout = session.shouts[row];
                            if (shout != null && shout.host.getAttribute("b") != null) {
                                rowBottom += bodyFont.getHeight() + 4;
                            }
                            if (shout != null) {
                                rowBottom += shout.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8;
                            } else {
                                rowBottom += 1 * (bodyFont.getHeight() + 4) + 28 + 8;
                            }
                            if (selectedRow == row && visibleHeight < rowBottom) {
                                shoutScroll = rowBottom - visibleHeight;
                                break;
                            }
                            rowBottom += 2;
                            row++;
                        }
                        break;
                    }
                    // Any other key clears the selection and scroll and returns to screen 5.
                    default:
                        selectedRow = 0;
                        shoutScroll = 0;
                        setState((byte) 5);
                        break;
                }
                break;
            // Any key on screen 28 clears menuSelection and returns to screen 5.
            case 28:
                menuSelection = 0;
                setState((byte) 5);
                break;
            // Screen 30 shows a profile with a contact list. Select sends a "ct" add from
            // userName, up and down scroll session.entries, and other keys go back to the screen
            // that profileOrigin names.
            case 30:
                switch (keyCode) {
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // profileOrigin 2 means the profile was opened from a chat entry. Only IRC
                        // sessions act: they add the entry's "n" value when the entry at
                        // selectedLine is a XmlElement that has one, then return to screen 6. For
                        // other services, select does nothing.
                        if (profileOrigin == 2) {
                            ChatRoom chatSession = (ChatRoom) tabs.elementAt(currentIndex);
                            if (chatSession.owner.name.equals("IRC")) {
                                Object entry = chatSession.targets.elementAt(selectedLine);
                                XmlElement entryItem;
                                if (entry instanceof XmlElement && (entryItem = (XmlElement) entry).getAttribute("n") != null) {
                                    String contact = entryItem.getAttribute("n");
                                    XmlElement request = new XmlElement();
                                    request.setAttribute("t", "add");
                                    request.name = "3";
                                    request.setAttribute("frm", userName);
                                    request.setAttribute("to", contact);
                                    request.tag = "ct";
                                    MessageHub.send(request);
                                }
                                setState((byte) 6);
                                menuSelection = 0;
                            }
                            break;
                        }
                        // Otherwise the target is the poster of the selected shout on screen 26,
                        // and control returns there with the contact list reset to its top.
                        String contact = session.shouts[selectedRow].host.getAttribute("frm");
                        XmlElement request = new XmlElement();
                        request.setAttribute("t", "add");
                        request.name = "3";
                        request.setAttribute("frm", userName);
                        request.setAttribute("to", contact);
                        request.tag = "ct";
                        MessageHub.send(request);
                        listOffset = 0;
                        setState((byte) 26);
                        break;
                    }
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        // Up and down do nothing while session.entries is null.
                        if (session.entries != null && listOffset > 0) {
                            listOffset--;
                        }
                        break;
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8:
                        if (session.entries != null) {
                            int top = headerHeight + 4;
                            int bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
                            int visibleHeight = bottom - top;
                            // visibleRows = visibleHeight / (font height + 4). With a 320-pixel
                            // canvas and a 16-pixel font this is 234 / 20 = 11, so listOffset
                            // stops at entries.length - 11.
                            int visibleRows = visibleHeight / (bodyFont.getHeight() + 4);
                            if (listOffset < session.entries.length - visibleRows) {
                                listOffset++;
                            }
                        }
                        break;
                    default:
                        if (profileOrigin == 2) {
                            setState((byte) 6);
                            menuSelection = 0;
                            break;
                        }
                        listOffset = 0;
                        setState((byte) 26);
                        break;
                }
                break;
            // Screen 32 picks one of six status prefixes in moodChoice, then opens a text box that
            // starts with it.
            case 32:
                switch (keyCode) {
                    case -7:
                        setState((byte) 26);
                        moodChoice = 0;
                        break;
                    case -6:
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5: {
                        // Choice 5 has no prefix, so the box opens holding a single space.
                        String prefix = "";
                        switch (moodChoice) {
                            case 0:
                                prefix = "thinks";
                                break;
                            case 1:
                                prefix = "was";
                                break;
                            case 2:
                                prefix = "will";
                                break;
                            case 3:
                                prefix = "loves";
                                break;
                            case 4:
                                prefix = "is";
                                break;
                            case 5:
                                prefix = "";
                                break;
                        }
                        // The box allows up to 100 characters with constraint 0, the MIDP ANY
                        // mode. The command fields are overwritten with Send and Back, this canvas
                        // becomes their listener, and the loop stops before the box is shown.
                        composeBox = new TextBox("What are you doing right now?", prefix + " ", 100, TextField.ANY);
                        okCommand = new Command("Send", Command.OK, 1);
                        cancelCommand = new Command("Back", Command.BACK, 1);
                        composeBox.addCommand(okCommand);
                        composeBox.addCommand(cancelCommand);
                        composeBox.setCommandListener(this);
                        moodChoice = 0;
                        stopLoop();
                        Display.getDisplay(midlet).setCurrent(composeBox);
                        break;
                    }
                    // Up steps back through all six choices, wrapping from 0 to 5.
                    case Canvas.UP:
                    case Canvas.KEY_NUM2:
                        switch (moodChoice) {
                            case 0:
                                moodChoice = 5;
                                break;
                            case 1:
                                moodChoice = 0;
                                break;
                            case 2:
                                moodChoice = 1;
                                break;
                            case 3:
                                moodChoice = 2;
                                break;
                            case 4:
                                moodChoice = 3;
                                break;
                            case 5:
                                moodChoice = 4;
                                break;
                        }
                        break;
                    // Left and right do the same thing: they add 3 modulo 6, which swaps each
                    // choice in 0 to 2 with the one at the same position in 3 to 5.
                    case Canvas.LEFT:
                    case Canvas.KEY_NUM4:
                        switch (moodChoice) {
                            case 0:
                                moodChoice = 3;
                                break;
                            case 1:
                                moodChoice = 4;
                                break;
                            case 2:
                                moodChoice = 5;
                                break;
                            case 3:
                                moodChoice = 0;
                                break;
                            case 4:
                                moodChoice = 1;
                                break;
                            case 5:
                                moodChoice = 2;
                                break;
                        }
                        break;
                    case Canvas.RIGHT:
                    case Canvas.KEY_NUM6:
                        switch (moodChoice) {
                            case 0:
                                moodChoice = 3;
                                break;
                            case 1:
                                moodChoice = 4;
                                break;
                            case 2:
                                moodChoice = 5;
                                break;
                            case 3:
                                moodChoice = 0;
                                break;
                            case 4:
                                moodChoice = 1;
                                break;
                            case 5:
                                moodChoice = 2;
                                break;
                        }
                        break;
                    // Down steps forward through all six choices, wrapping from 5 to 0.
                    case Canvas.DOWN:
                    case Canvas.KEY_NUM8:
                        switch (moodChoice) {
                            case 0:
                                moodChoice = 1;
                                break;
                            case 1:
                                moodChoice = 2;
                                break;
                            case 2:
                                moodChoice = 3;
                                break;
                            case 3:
                                moodChoice = 4;
                                break;
                            case 4:
                                moodChoice = 5;
                                break;
                            case 5:
                                moodChoice = 0;
                                break;
                        }
                        break;
                }
                break;
            // Modes without a branch ignore the key but still repaint below.
            default:
                break;
        }
        // Every key outside the request prompt triggers a repaint, whether or not any state
        // changed.
        repaint();
    }

    // Opens the selected open conversation in the view that fits its type.
    private void handleConversationSelectKey(int key) {
        // Only the three select keys act here. Index 0 is the String entry and leads to the list
        // screen (state 5); a room goes to state 15 for "adv", 23 for "VM" and 6 for any other
        // owner.
        switch (key) {
                    case Canvas.FIRE:
                    case Canvas.KEY_NUM5:
                    case -6:
                        if (tabs.elementAt(currentIndex) instanceof String){
                            setState((byte) 5);
                        }else if (tabs.elementAt(currentIndex) instanceof ChatRoom){
                                ChatRoom room=(ChatRoom) tabs.elementAt(currentIndex);
                                if(room.owner.name.equals("adv")){
                                    setState((byte) 15);
                                }else if(room.owner.name.equals("VM")){
                                    setState((byte) 23);
                                }else{
                                setState((byte) 6);
                                }
                        }
        }
    }

    // Add-contact screen: choose a service, enter the contact id and send the request.
    private void handleAddContactKey(int key) {
        // The add-contact screen has five rows: 0 enters the id, 1 to 3 pick a service, and 4
        // sends the request.
        switch (key) {
            // Leaving discards the typed id and the chosen service, so the screen opens empty next
            // time.
            case -7:
                contactId="";
                contactService=0;
                cursorPosition=0;
                setState((byte) 5);
                break;
            // Up wraps from row 0 to row 4, while down wraps at contactFormRows - 1, which is also
            // 4 with the default contactFormRows of 5.
            case Canvas.UP:
                if (cursorPosition > 0)
                    cursorPosition--;
                else
                    cursorPosition = 4;
                break;
            case Canvas.DOWN:
                if (cursorPosition < contactFormRows - 1)
                    cursorPosition++;
                else
                    cursorPosition = 0;
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                // The canvas stops its loop before the TextBox replaces it, and this object
                // receives the box's OK and Cancel commands.
                if(cursorPosition==0){
                    okCommand=new Command("OK",Command.OK,1);
                    cancelCommand = new Command("Cancel",Command.OK,1);
                    // The TextBox accepts up to 100 characters with constraint 0, so any text is
                    // allowed.
                    inputBox=new TextBox("Contact Id:","",100,TextField.ANY);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(cancelCommand);
                    inputBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(inputBox);
                }
                // Rows 1 to 3 work as a radio group: pressing a row selects its service, and
                // pressing the selected row again clears it. For example, with contactService 2,
                // pressing on row 1 gives 1, and pressing row 1 again gives 0.
                if (cursorPosition == 1){
                    if (contactService == 1)
                        contactService = 0;
                    else
                        contactService = 1;
                }
                if (cursorPosition == 2){
                    if (contactService == 2)
                        contactService = 0;
                    else
                        contactService = 2;
                }
                if (cursorPosition == 3){
                    if (contactService == 3)
                        contactService = 0;
                    else
                        contactService = 3;
                }
                // The request goes out only when a service is chosen and an id has been typed;
                // otherwise the press does nothing.
                if (cursorPosition == 4) {
                    if (contactService != 0) {
                        if (!contactId.equals("")) {
                            // The request has tag "ct" and t="add", and its name is the service
                            // code: "3", "1" or "2" for services 1, 2 and 3. "frm" is added only
                            // when that service's ProfileStore holds a non-empty username.
                            XmlElement request=new XmlElement();
                            request.setAttribute("t", "add");
                            if (contactService == 1) {
                                // Each service keeps its own ProfileStore, opened by its store
                                // name, to supply the sender's username.
                                ProfileStore store=new ProfileStore("hello");
                                request.name="3";
                                String user;
                                if ((user=store.getUsername()) != null && !user.equals(""))
                                    request.setAttribute("frm", user);
                            }
                            if (contactService == 2) {
                                ProfileStore store=new ProfileStore("ym");
                                request.name = "1";
                                String user;
                                if ((user=store.getUsername()) != null && !user.equals(""))
                                    request.setAttribute("frm", user);
                            }
                            if (contactService == 3){
                                ProfileStore store=new ProfileStore("msn");
                                request.name = "2";
                                String user;
                                if ((user=store.getUsername()) != null && !user.equals(""))
                                    request.setAttribute("frm", user);
                            }
                            // "to" is set after the service branches, so every add request carries
                            // the typed id.
                            request.setAttribute("to", contactId);
                            request.tag = "ct";
                            MessageHub.send(request);
                            // Clearing the fields after sending prevents a second press on row 4
                            // from sending the request again.
                            contactId="";
                            contactService=0;
                            cursorPosition=0;
                            setState((byte) 5);
                        }
                    }
                }
        }
    }

    // Moves through the image list of the current room; the list wraps at both ends.
    private void handleImageListKey(int key) {
        // Up and down keep selectedImage = firstVisibleIndex + imageCursorRow and wrap at both ends
        // of room.images.
        switch (key) {
            case -7:
                setState((byte) 6);
                break;
            // When the cursor is on the first image, up jumps to the last one. With 7 images and
            // lineLimit 5, this gives selectedImage 6, firstVisibleIndex 2 and imageCursorRow 4.
            case Canvas.UP:
                ChatRoom room2=(ChatRoom)tabs.elementAt(currentIndex);
                if (imageCursorRow > 0) {
                    imageCursorRow--;
                    selectedImage--;
                } else if (imageCursorRow == 0 && selectedImage > 0) {
                    firstVisibleIndex--;
                    selectedImage--;
                } else {
                    if (room2.images.size() > lineLimit) {
                        selectedImage = room2.images.size() - 1;
                        firstVisibleIndex = room2.images.size() - lineLimit;
                        imageCursorRow = lineLimit - 1;
                    } else {
                        selectedImage = room2.images.size() - 1;
                        imageCursorRow = room2.images.size() - 1;
                        firstVisibleIndex = 0;
                    }
                }
                break;
            case Canvas.DOWN:
                ChatRoom room=(ChatRoom) tabs.elementAt(currentIndex);
                // The cursor moves down within the visible rows only while images remain below it;
                // otherwise the view scrolls.
                if (imageCursorRow < lineLimit - 1 && imageCursorRow < room.images.size() - 1) {
                    imageCursorRow++;
                    // If the view is scrolled and the cursor is already on the last image, down
                    // goes back to the first image instead of moving past the end.
                    if (firstVisibleIndex != 0 && selectedImage == room.images.size() - 1) {
                        firstVisibleIndex = 0;
                        selectedImage = 0;
                        imageCursorRow = 0;
                    } else
                        selectedImage++;
                } else{
                    // With the cursor on the bottom row, the view scrolls by one until the last
                    // image, then returns to the top.
                    if (selectedImage < room.images.size()-1) {
                        selectedImage++;
                        firstVisibleIndex++;
                    } else {
                        firstVisibleIndex = 0;
                        selectedImage = 0;
                        imageCursorRow = 0;
                    }
                }
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                // The chosen image is looked up through selectedImage in the session.
                session.openSelectedImage();
                break;
        }
    }

    /**
     * Any select key returns to the list screen (state 5).
     */
    private void handleBackSelectKey(int key) {
        switch (key) {
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                setState((byte) 5);
                break;
        }
    }

    /**
     * Any select key moves to state 1.
     */
    private void handleOkKey(int key) {
        switch (key) {
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                setState((byte) 1);
                break;
        }
    }

    // Menu of actions on the selected contact-list item.
    private void handleContactMenuKey(int key) {
        // The menu applies to contactRows at itemIndex, and the action taken depends on
        // menuSelection and the item's type.
        switch (key) {
            case -7:
                setState((byte) 5);
                break;
            // Up and down wrap menuSelection within menuItemCount entries.
            case Canvas.UP:
                if (menuSelection != 0)
                    menuSelection--;
                else
                    menuSelection = menuItemCount - 1;
                break;
            case Canvas.DOWN:
                if (menuSelection != menuItemCount - 1){
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                break;
            // Key 1 is a shortcut for entry 1: it returns to the list and starts the avatar timer,
            // just like selecting entry 1.
            case Canvas.KEY_NUM1: {
                menuSelection = 1;
                if (contactRows.elementAt(itemIndex) instanceof ChatRoom) {
                    ChatRoom room = (ChatRoom) contactRows.elementAt(itemIndex);
                    if (room.owner.name.equals("adv")) {
                        room.owner.name.equals("VM");
                    }
                }
                setState((byte) 5);
                avaActive=true;
                // Steps back 5 from avatarIndex and wraps over 22; for example, avatarIndex 2
                // gives 19.
                carouselStart=(avatarIndex-5<0)?22+(avatarIndex-5):avatarIndex-5;
                break;
            }
            // Key 2 goes to state 11, or to state 21 when the item is a room.
            case Canvas.KEY_NUM2:
                setState((byte) 11);
                menuSelection = 2;
                if (contactRows.elementAt(itemIndex) instanceof ChatRoom) {
                    setState((byte) 21);
                }
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                // Entry 0 on a String item reacts only to one prompt text; substring(1) skips the
                // item's first character before the compare.
                if (menuSelection == 0) {
                    if (contactRows.elementAt(itemIndex) instanceof String) {
                        String text=(String)contactRows.elementAt(itemIndex);
                        if(text.substring(1).equals("What are you doing right now?")){
                            // Two requests for service 7 are sent, first tag "ls" and then "orq",
                            // before moving to state 26.
                            XmlElement request=new XmlElement();
                            request.name="7";
                            request.tag="ls";
                            MessageHub.send(request);
                            request=new XmlElement();
                            request.name="7";
                            request.tag="orq";
                            MessageHub.send(request);
                            setState((byte) 26);
                        }
                    }else if(contactRows.elementAt(itemIndex) instanceof ChatRoom) {
                    // The loop looks for an open room with the same owner name and "id" attribute,
                    // so a contact is never opened twice.
                    ChatRoom newItem = (ChatRoom)contactRows.elementAt(itemIndex);
                    boolean find = false;
                    int pos=-1;
                    for (int i = 0; i < tabs.size(); i++) {
                        if(tabs.elementAt(i) instanceof ChatRoom){
                            ChatRoom room=(ChatRoom)tabs.elementAt(i);
                            if (room.owner.name.equals(newItem.owner.name)) {
                                if (room.owner.getAttribute("id").equals(newItem.owner.getAttribute("id"))) {
                                        find = true;
                                        pos=i;
                                        break;
                                } else if (room.owner.getAttribute("ic")!=null && "1".equals(newItem.owner.getAttribute("ic")) && room.owner.getAttribute("ic").equals("1")) {
                                    // only one room with the "ic" flag is kept open
                                    ((ChatRoom)tabs.elementAt(i)).clear();
                                    // Removing the old "ic" room ends the search with find still
                                    // false, so the new room is added in its place at the end.
                                    tabs.removeElementAt(i);
                                    tabs.trimToSize();
                                    break;
                                }
                            }
                        }
                    }
                    // The new room goes at the end and becomes current, and previousIndex is set
                    // to the entry before it. For example, with 3 entries before the add,
                    // currentIndex becomes 3 and previousIndex 2.
                    if (!find) {
                        tabs.addElement(newItem);
                        previousIndex=tabs.size()-2;
                        currentIndex=tabs.size()-1;
                        highlightIndex=currentIndex;
                        XmlElement owner=((ChatRoom)tabs.elementAt(currentIndex)).owner;
                        if(owner.name.equals("adv")){
                            setState((byte) 15);
                        }else if(owner.name.equals("VM")){
                            setState((byte) 23);
                        }else{
                            setState((byte) 6);
                        }
                        // Opening a room also asks its service for content: "adv" rooms send a
                        // "request" body, "VM" rooms add page "0", and "IRC" rooms send a "lin"
                        // join with the channel id and userName.
                        if(newItem.owner.name.equals("adv")){
                            XmlElement query=new XmlElement();
                            query.name="4";
                            query.tag="m";
                            query.setAttribute("to", newItem.owner.getAttribute("id"));
                            query.setAttribute("bd", "request");
                            MessageHub.send(query);
                            System.out.println(query);
                        }
                        if(newItem.owner.name.equals("VM")){
                            XmlElement query=new XmlElement();
                            query.name="5";
                            query.tag="m";
                            query.setAttribute("to", newItem.owner.getAttribute("id"));
                            query.setAttribute("bd", "request");
                            query.setAttribute("pg", "0");
                            MessageHub.send(query);
                        }
                        if(newItem.owner.name.equals("IRC")){
                            XmlElement query=new XmlElement();
                            query.name="6";
                            query.tag="lin";
                            query.setAttribute("ch", newItem.owner.getAttribute("id"));
                            query.setAttribute("un", userName);
                            query.setAttribute("pd", "");
                            MessageHub.send(query);
                        }
                        // Index 0 is the String entry, so only a real room gets its last item
                        // selected.
                        if(currentIndex!=0) selectLastItem(((ChatRoom)tabs.elementAt(currentIndex)));
                    } else {
                        // An existing room is reused: it becomes current with the same screen
                        // choice, and nothing is sent.
                        previousIndex=pos-1;
                        currentIndex=pos;
                        highlightIndex=currentIndex;
                        XmlElement owner=((ChatRoom)tabs.elementAt(currentIndex)).owner;
                        if(owner.name.equals("adv")){
                            setState((byte) 15);
                        }else if(owner.name.equals("VM")){
                            setState((byte) 23);
                        }else{
                            setState((byte) 6);
                        }
                        if(currentIndex!=0) selectLastItem(((ChatRoom)tabs.elementAt(currentIndex)));
                    }
                    }
                }
                // Entry 1 returns to the list and starts the avatar timer.
                if (menuSelection == 1 ){
                    setState((byte) 5);
                    avaActive=true;
                    carouselStart=(avatarIndex-5<0)?22+(avatarIndex-5):avatarIndex-5;
                }
                if (menuSelection == 2 && contactRows.elementAt(itemIndex) instanceof ChatRoom){
                    setState((byte) 21);
                }
                if (menuSelection == 3){
                    setState((byte) 13);
                }
                // Entry 4 deletes a contact. Only rooms whose owner is neither "adv" nor "VM" send
                // a "ct" request with t="delete", coded by serviceCode, and then drop the entry
                // from accountsByService.
                if (menuSelection == 4){
                    if ((contactRows.elementAt(itemIndex) instanceof String) == false && (contactRows.elementAt(itemIndex) instanceof ChatRoom)){
                    XmlElement owner=((ChatRoom)contactRows.elementAt(itemIndex)).owner;
                    if(!owner.name.equals("adv") && !owner.name.equals("VM")){
                    XmlElement request=new XmlElement();
                    request.name=serviceCode(owner.name);
                    request.tag="ct";
                    request.setAttribute("to",owner.getAttribute("id"));
                    request.setAttribute("from","");
                    request.setAttribute("t","delete");
                    MessageHub.send(request);
                    removeContact(owner);
                    // When the last item is removed, the list scroll goes back to the top so
                    // itemIndex does not point past the end.
                    if (itemIndex==contactRows.size()-1){
                        firstVisibleRow=0;cursorRow=0;itemIndex=0;
                    }
                    }
                    }
                    setState((byte) 5);
                }
                // Entry 5 composes a message to a String item. An item such as "@bob (x)~123"
                // gives the name "bob", from index 1 up to one character before "(", and the value
                // "123" after "~". Any other item passes the whole text and an empty string.
                if (menuSelection == 5 && (contactRows.elementAt(itemIndex) instanceof String)) {
                    String name = "" + contactRows.elementAt(itemIndex);
                    if (name.charAt(0) == '@') {
                            broadcaster = new ContactNotifier(this, name.substring(name.indexOf("~") + 1), name.substring(1, name.indexOf("(") - 1));
                            System.out.println(name+" "+name.substring(1, name.indexOf("(") - 1)+" "+name.substring(name.indexOf("~") + 1));
                    } else
                        broadcaster = new ContactNotifier(this, name, "");
                    // The compose box holds up to 500 characters, and its Send and Back commands
                    // return to this object.
                    composeBox = new TextBox("Compose", "", 500, TextField.ANY);
                    okCommand=new Command("Send",Command.OK,1);
                    cancelCommand = new Command("Back",Command.BACK,1);
                    composeBox.addCommand(okCommand);
                    composeBox.addCommand(cancelCommand);
                    composeBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(composeBox);
                }
                if (menuSelection==6){
                    showInviteForm();
                }
                if(menuSelection == 7)
                    setState((byte) 28);
                break;
        }
}

    // Main menu; keys 3, 4 and 5 are shortcuts for its entries.
    private void handleMainMenuKey(int key) {
        // Up, down and the select keys move within menuItemCount entries, while number keys 3, 4
        // and 5 act at once and return.
        switch (key) {
            // Keys 3 and 4 open account info on page 0 or page 1 and mark the matching entry.
            case Canvas.KEY_NUM3:
                setState((byte) 12);
                menuSelection = 0;
                selectedIndex = 0;
                showAccountInfo();
                return;
            case Canvas.KEY_NUM4:
                setState((byte) 12);
                menuSelection = 1;
                selectedIndex = 1;
                showAccountInfo();
                return;
            // Sign-out sends a "lou" request for services 1, 2 and 3 before closeSession, while
            // the session can still send them. It then clears the status and shows "Signing
            // Out..." in state 19.
            case Canvas.KEY_NUM5: {
                setState((byte) 12);
                menuSelection = 6;
                XmlElement request=new XmlElement();
                request.name="1";
                request.tag="lou";
                MessageHub.send(request);
                request=new XmlElement();
                request.name="2";
                request.tag="lou";
                MessageHub.send(request);
                request=new XmlElement();
                request.name="3";
                request.tag="lou";
                MessageHub.send(request);
                closeSession();
                resetStatus();
                loggedIn = false;
                statusText = "Signing Out...";
                menuSelection = 0;
                setState((byte) 19);
                return;
            }
            case -7:
                setState((byte) 5);
                return;
            case Canvas.UP:
                if (menuSelection != 0)
                    menuSelection--;
                else
                    menuSelection = menuItemCount - 1;
                return;
            case Canvas.DOWN:
                if (menuSelection != menuItemCount - 1){
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                return;
            // Key 5 (53) is handled as the sign-out shortcut above, so only FIRE and -6 select the
            // highlighted entry here.
            case Canvas.FIRE:
            case -6:
                if (menuSelection == 0) {
                    selectedIndex = 0;showAccountInfo();
                }
                if (menuSelection == 1) {
                    selectedIndex = 1;showAccountInfo();
                }
                if (menuSelection == 2 ){
                    // The settings form takes over the display, so the canvas loop is stopped
                    // first.
                    Form form=settingsForm.buildForm();
                    form.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(form);
                }
                if (menuSelection == 3 ){
                    // Passing null to setCurrent asks the platform to move the MIDlet to the
                    // background.
                    Display.getDisplay(midlet).setCurrent(null);
                }
                if (menuSelection == 5) {
                    showEditProfile();
                }
                // The same sign-out sequence as key 5, run when entry 6 is selected.
                if (menuSelection == 6){
                    XmlElement request=new XmlElement();
                    request.name="1";
                    request.tag="lou";
                    MessageHub.send(request);
                    request=new XmlElement();
                    request.name="2";
                    request.tag="lou";
                    MessageHub.send(request);
                    request=new XmlElement();
                    request.name="3";
                    request.tag="lou";
                    MessageHub.send(request);
                    closeSession();
                    resetStatus();
                    loggedIn = false;
                    statusText = "Signing Out...";
                    menuSelection = 0;
                    setState((byte) 19);
                }
                if (menuSelection == 4) {
                    setState((byte) 16);                }
                if (menuSelection == 7){
                    quit();
                }
                break;
        }
    }

    // Closes all open rooms and clears every contact and room list.
    public final void closeSession(){
        // Entry 0 is the String entry and is skipped. Rooms send "bd"="close" for "adv" owners and
        // an IRC "lou" with the room's "ch" for "IRC" owners.
        for (int i = 0; i < tabs.size(); i++) {
            if (i != 0) {
                ChatRoom room = (ChatRoom) tabs.elementAt(i);
                XmlElement owner=room.owner;
                if(owner.name.equals("adv")){
                    XmlElement query=new XmlElement();
                    query.name="4";
                    query.tag="m";
                    query.setAttribute("to", owner.getAttribute("id"));
                    query.setAttribute("bd", "close");
                    MessageHub.send(query);
                }
                if(owner.name.equals("IRC")){
                    XmlElement query=new XmlElement();
                    query.name="6";
                    query.tag="lou";
                    query.setAttribute("ch", owner.getAttribute("ch"));
                    MessageHub.send(query);
                }

            }
        }
            // After the close messages, resources are released and every list is replaced.
            // tabs gets its String entry back, so index 0 stays valid.
            releaseResources();
            contactRows = new Vector();
            accountsByService.clear();
            accountsByService = new Hashtable();
            adsByKey = new Hashtable();
            tabs = new Vector();
            tabs.addElement("Beo");
            currentIndex = 0;
            previousIndex = 0;
            // highlightIndex starts at 1, the first slot a room can take.
            highlightIndex = 1;
            firstVisibleRow = 0;
            cursorRow = 0;
            itemIndex = 0;
            collapsedItems = new Vector();
            System.gc();
    }

    /**
     * Like closeSession, but it sends no IRC leave messages and does not release resources. The
     * logout requests are sent after the lists are rebuilt.
     */
    private void resetSession() {
        for (int i = 0; i < tabs.size(); i++) {
            if (i != 0) {
                ChatRoom room = (ChatRoom) tabs.elementAt(i);
                XmlElement owner=room.owner;
                if(owner.name.equals("adv")){
                    XmlElement query=new XmlElement();
                    query.name="4";
                    query.tag="m";
                    query.setAttribute("to", owner.getAttribute("id"));
                    query.setAttribute("bd", "close");
                    MessageHub.send(query);
                }
            }
        }
            contactRows = new Vector();
            accountsByService = new Hashtable();
            adsByKey = new Hashtable();
            tabs = new Vector();
            tabs.addElement("Beo");
            currentIndex = 0;
            previousIndex = 0;
            highlightIndex = 1;
            firstVisibleRow = 0;
            cursorRow = 0;
            itemIndex = 0;
            collapsedItems = new Vector();
            System.gc();
            sendLogoutRequests();
    }

    /**
     * The service table under the item's name and the group under its "gp" attribute must already
     * exist; only the entry keyed by "frm" is removed.
     */
    private void removeContact(XmlElement item) {
        Hashtable accounts=(Hashtable)accountsByService.get(item.name);
        Hashtable group=(Hashtable)accounts.get(item.getAttribute("gp"));
        group.remove(item.getAttribute("frm"));
    }

    // Menu of the open conversation: view a member (IRC) or contact details, or close the room.
    private void handleConversationKey(int key) {
        // The menu works on the room at currentIndex. For IRC rooms, selectedLine selects a member
        // in room.targets.
        switch (key) {
            case Canvas.UP:
                if (menuSelection != 0)
                    menuSelection--;
                else
                    menuSelection = menuItemCount - 1;
                return;
            case Canvas.DOWN:
                if (menuSelection != menuItemCount - 1){
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                return;
            // Key 1 acts like entry 0. In an IRC room it requests the selected member's details by
            // nick "n" (service 6, tag "rv") and sets profileOrigin 2 for state 30; other rooms
            // open state 7 and reset menuSelection.
            case Canvas.KEY_NUM1:
                ChatRoom room=(ChatRoom)tabs.elementAt(currentIndex);
                if(room.owner.name.equals("IRC")){
                    Object user=selectedLine<0?null:room.targets.elementAt(selectedLine);
                    if (user instanceof XmlElement){
                        XmlElement xe=(XmlElement)user;
                        // Entries in targets that are not XmlElements or have no "n" attribute are
                        // ignored, as is the banner below the lines (-1).
                        if(xe.getAttribute("n")!=null){
                            String name=xe.getAttribute("n");
                            xe=new XmlElement();
                            xe.setAttribute("n",name);
                            xe.name="6";
                            xe.tag="rv";
                            MessageHub.send(xe);
                            profileOrigin=2;
                            setState((byte) 30);
                        }
                    }
            }else{
                    setState((byte) 7);
                    menuSelection=0;
                    // Insert Picture: the phone's pictures, one of which is sent to this room
                    Display.getDisplay(midlet).setCurrent(new ImageCanvas(Display.getDisplay(midlet), session));
            }
                return;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
            case -6:
                if (menuSelection == 0) {
                    room=(ChatRoom)tabs.elementAt(currentIndex);
                    if(room.owner.name.equals("IRC")){
                        Object user=selectedLine<0?null:room.targets.elementAt(selectedLine);
                        if (user instanceof XmlElement){
                            XmlElement xe=(XmlElement)user;
                            if(xe.getAttribute("n")!=null){
                                String name=xe.getAttribute("n");
                                xe=new XmlElement();
                                xe.setAttribute("n",name);
                                xe.name="6";
                                xe.tag="rv";
                                MessageHub.send(xe);
                                profileOrigin=2;
                                setState((byte) 30);
                        }
                    }
                }else{
                        setState((byte) 7);
                        menuSelection=0;
                        Display.getDisplay(midlet).setCurrent(new ImageCanvas(Display.getDisplay(midlet), session));
                }
            }
                // Entry 1 closes the current room. An IRC room first sends a "lou" leave for its
                // channel, then the room is cleared and removed from tabs.
                if (menuSelection == 1) {
                    room=(ChatRoom)tabs.elementAt(currentIndex);
                    if(room.owner.name.equals("IRC")){
                        XmlElement leave=new XmlElement();
                        leave.name="6";
                        leave.tag="lou";
                        leave.setAttribute("ch", room.owner.getAttribute("ch"));
                        MessageHub.send(leave);
                    }
                    // The index is saved because currentIndex moves before the removal. For
                    // example, closing A in [String, A, B] gives closed 1 and currentIndex 0 before
                    // the remove.
                    int closed=currentIndex;
                    if(currentIndex>0){
                        highlightIndex=currentIndex;
                        currentIndex--;
                        previousIndex=currentIndex;
                    }else{
                        highlightIndex=currentIndex;
                        currentIndex=tabs.size()-1;
                        previousIndex=currentIndex;
                    }
                    ((ChatRoom)tabs.elementAt(closed)).clear();
                    tabs.removeElementAt(closed);
                    tabs.trimToSize();
                    // When currentIndex equals previousIndex, the selection moves to the entry
                    // before the last, with the highlight on the last. In the example, [String, B]
                    // gives currentIndex 0 and highlightIndex 1, and a result of -1 falls back to
                    // the same values.
                    if(currentIndex==previousIndex){
                        currentIndex=tabs.size()-2;
                        highlightIndex=tabs.size()-1;
                        previousIndex=currentIndex;
                        if(currentIndex==-1){
                            currentIndex=0;
                            highlightIndex=1;
                            previousIndex=0;
                        }
                    }else if(currentIndex==highlightIndex){
                        currentIndex=tabs.size()-1;
                        highlightIndex=currentIndex;
                        previousIndex=tabs.size()-2;
                    }
                    // A previousIndex of -1 would point before the list, so all three indexes are
                    // reset to the String entry.
                    if(previousIndex==-1){
                            currentIndex=0;
                            highlightIndex=1;
                            previousIndex=0;
                    }
                    // Index 0 is the String entry and leads to the list screen; a room picks its
                    // screen by owner name, as when it was opened.
                    if(currentIndex!=0){
                    XmlElement xe=((ChatRoom)tabs.elementAt(currentIndex)).owner;
                    if(xe.name.equals("adv")){
                        setState((byte) 15);
                    }else if(xe.name.equals("VM")){
                        setState((byte) 23);
                    }else{
                        setState((byte) 6);
                    }
                    }else{
                        setState((byte) 5);
                    }
                    // The list scroll is reset because the rooms shown after the removal have
                    // changed.
                    cursorRow = 0;
                    itemIndex = 0;
                    firstVisibleRow = 0;
                    if(currentIndex!=0) selectLastItem(((ChatRoom)tabs.elementAt(currentIndex)));
                }
                break;
            // Leaving the menu returns to the conversation screen (state 6).
            case -7:
                setState((byte) 6);
                break;
        }
    }

    public final void showPicture(byte[] imageBuffer) {
        imageBytes = imageBuffer;
        Form form = new Form("Picture");

        okCommand = new Command("Save", Command.OK, 1);
        cancelCommand = new Command("Back", Command.BACK, 1);
        Image picImage = Image.createImage(imageBytes, 0, imageBytes.length);

        form.append(picImage);

        form.addCommand(okCommand);
        form.addCommand(cancelCommand);

        form.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(form);
    }

    public static void addReceivedImage(byte[] bytes, ChatRoom room) {
        room.addImage(bytes, (byte) 1);
    }

    // Key handling on the ad and service rooms: switch tabs, move the selection, close the room or
    // open the selected item.
    private void handleThreadKey(int key) {
        switch (key) {
            case Canvas.LEFT:
                if(currentIndex>0){
                    highlightIndex = currentIndex;
                    currentIndex--;
                    previousIndex = currentIndex;
                } else {
                    highlightIndex = currentIndex;
                    currentIndex = tabs.size()-1;
                    previousIndex = currentIndex;
                }
                if (currentIndex != 0) {
                   XmlElement item = ((ChatRoom) tabs.elementAt(currentIndex)).owner;
                   if(item.name.equals("adv")){
                       setState((byte) 15);
                   }else if(item.name.equals("VM")){
                        setState((byte) 23);
                    }else {
                       setState((byte) 6);
                   }
                } else {
                    setState((byte) 5);
                }
                if (currentIndex != 0) {
                    selectLastItem((ChatRoom) tabs.elementAt(currentIndex));
                }
                break;
            case Canvas.UP:
                ChatRoom room = (ChatRoom) tabs.elementAt(currentIndex);
                if(selectedRowInPage>0){
                    selectedLine--;
                    selectedRowInPage--;
                }else if(selectedRowInPage==0&&selectedLine>0){
                    selectedLine--;
                    firstVisibleItemIndex--;
                }else
                if(room.lines.size()>maxVisibleItems){
                    selectedLine=room.lines.size()-1;
                    selectedRowInPage= maxVisibleItems-1;
                    firstVisibleItemIndex= room.lines.size()-maxVisibleItems;
                } else {
                    selectedLine = room.lines.size() - 1;
                    selectedRowInPage = room.lines.size() - 1;
                    firstVisibleItemIndex = 0;
                }
                if (selectedLine <= -1) {
                    selectedLine = 0;
                    selectedRowInPage = 0;
                    threadScroll = 0;
                }else if (selectedLine == 0){
                     selectedLine = 0;
                    selectedRowInPage = 0;
                    threadScroll = 0;
                }

                Vector items = ((ChatRoom) tabs.elementAt(currentIndex)).lines;
                final Vector views = ((ChatRoom) tabs.elementAt(currentIndex)).images;
                int curY = 0;

                int listTop=headerHeight+ 2 + bodyFont.getHeight()+2+bodyFont.getHeight();
                if(room.owner.name.equals("adv")){
                     listTop=headerHeight+ 2 + bodyFont.getHeight();
                }
                int listBottom=getHeight()-bodyFont.getHeight()-2-bodyFont.getHeight();
                int chatHeight=listBottom-listTop-20;

                for (int i = 0; i < items.size(); i++) {
                                                if (items.elementAt(i) instanceof String) {
                                                    curY += SizedTiledImage.tileHeight() + 2;
                                                    if((selectedLine==i)&&curY>chatHeight){
                                                        threadScroll=curY-chatHeight;
                                                    }
                                                }
                                                if (items.elementAt(i) instanceof Image) {
                                                    Image image = (Image) items.elementAt(i);
                                                    curY += image.getHeight()+2;
                                                    if((selectedLine==i)&&curY>chatHeight){
                                                        threadScroll=curY-chatHeight;
                                                    }
                                                }
                                                if (items.elementAt(i) instanceof MessageLayout) {
                                                    MessageLayout layout = (MessageLayout) items.elementAt(i);
                                                    IconLoader loader = (IconLoader) views.elementAt(i);
                                                    String titleLines[] = layout.titleLines;
                                                    if(loader.started){
                                                        curY += loader.icon.getHeight()+2;
                                                        if(!titleLines[0].equals("null")){
                                                            if(layout.host.getAttribute("url")!=null){
                                                                curY+=(layout.urlLines.length * (bodyFont.getHeight() + 2))+2;
                                                            }

                                                            curY+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }else{
                                                        if(!titleLines[0].equals("null")){
                                                            if(layout.host.getAttribute("url")!=null){
                                                                curY+=(layout.urlLines.length * (bodyFont.getHeight() + 2))+2;
                                                            }
                                                            curY+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }

                                                    if(selectedLine==i){
                                                        if(curY>chatHeight){
                                                            int innerY=0;
                                                            if(loader.started){
                                                                innerY+=(loader.icon.getHeight() + 2);
                                                                 if(!titleLines[0].equals("null")){
                                                                    if(layout.host.getAttribute("url")!=null){
                                                                        innerY+=(layout.urlLines.length * (bodyFont.getHeight() + 2))+2;
                                                                    }
                                                                    innerY+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }else{
                                                                 if(!titleLines[0].equals("null")){
                                                                     if(layout.host.getAttribute("url")!=null){
                                                                        innerY+=(layout.urlLines.length * (bodyFont.getHeight() + 2))+2;
                                                                    }
                                                                    innerY+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }
                                                            System.out.println((curY-threadScroll)+" "+listTop);
                                                            if(innerY<chatHeight){
                                                                if(curY-threadScroll>listTop&&curY-threadScroll<listBottom-20&&curY-threadScroll+innerY>listTop&&curY-threadScroll+innerY<listBottom-20){break;}
                                                                threadScroll=curY-innerY-10;

                                                            }else{
                                                                if(curY-threadScroll>listTop&&curY-threadScroll<listBottom-20&&curY-threadScroll+innerY>listTop&&curY-threadScroll+innerY<listBottom-20){break;}
                                                                threadScroll=curY-chatHeight-10;

                                                            }
                                                            break;
                                                        }else{
                                                            threadScroll=0;
                                                            break;                                                        }
                                                    }
                                                }
                }
                break;
            case Canvas.RIGHT:
                if(currentIndex<tabs.size()-1){
                    previousIndex = currentIndex;
                    currentIndex++;
                    highlightIndex = currentIndex;
                } else {
                    currentIndex=0;
                    previousIndex = 0;
                    highlightIndex = 1;
                }
                if (currentIndex != 0) {
                   XmlElement item = ((ChatRoom) tabs.elementAt(currentIndex)).owner;
                   if(item.name.equals("adv")){
                       setState((byte) 15);
                   }else if(item.name.equals("VM")){
                        setState((byte) 23);
                    }else {
                       setState((byte) 6);
                   }
                } else {
                    setState((byte) 5);
                }
                if (currentIndex != 0) {
                    selectLastItem((ChatRoom) tabs.elementAt(currentIndex));
                }
                break;
            case Canvas.DOWN:
                ChatRoom room2 = (ChatRoom) tabs.elementAt(currentIndex);

                if(selectedRowInPage<maxVisibleItems-1&&selectedRowInPage<room2.lines.size()-1){
                    if(firstVisibleItemIndex==0||selectedLine!=room2.lines.size()-1){
                        selectedLine++;
                        selectedRowInPage++;
                    }else {
                        firstVisibleItemIndex = 0;
                        selectedLine = 0;
                        selectedRowInPage = 0;

                    }
                }else{
                    if(selectedLine<room2.lines.size()-1){
                        selectedLine++;
                        firstVisibleItemIndex++;
                    }else {
                        firstVisibleItemIndex=0;
                        selectedLine = 0;
                        selectedRowInPage = 0;
                        
                    }
                }
                if (selectedLine <= -1) {
                    selectedLine = 0;
                    selectedRowInPage = 0;
                    threadScroll = 0;
                }else if (selectedLine == 0){
                     selectedLine = 0;
                    selectedRowInPage = 0;
                    threadScroll = 0;
                }

                Vector items2 = room2.lines;
                final Vector views2 = room2.images;
                int curY2 = 0;

                int listTop2=headerHeight+ 2 + bodyFont.getHeight()+2+bodyFont.getHeight();
                if(room2.owner.name.equals("adv")){
                     listTop2=headerHeight+ 2 + bodyFont.getHeight();
                }

                int listBottom2=getHeight()-bodyFont.getHeight()-2-bodyFont.getHeight();
                int chatHeight2=listBottom2-listTop2-40;

                for (int i = 0; i < items2.size(); i++) {
                                                if (items2.elementAt(i) instanceof String) {
                                                    curY2 += SizedTiledImage.tileHeight() + 2;
                                                    if((selectedLine==i)&&curY2>chatHeight2){
                                                        threadScroll=curY2-chatHeight2;
                                                    }
                                                }
                                                if (items2.elementAt(i) instanceof Image) {
                                                    Image image = (Image) items2.elementAt(i);
                                                    curY2 += image.getHeight()+2;
                                                    if((selectedLine==i)&&curY2>chatHeight2){
                                                        threadScroll=curY2-chatHeight2;
                                                    }
                                                }
                                                if (items2.elementAt(i) instanceof MessageLayout) {
                                                    MessageLayout layout = (MessageLayout) items2.elementAt(i);
                                                    IconLoader loader = (IconLoader) views2.elementAt(i);
                                                    String titleLines[] = layout.titleLines;
                                                    if(loader.started){
                                                        curY2 += loader.icon.getHeight()+2;
                                                        if(!titleLines[0].equals("null")){
                                                            if(layout.host.getAttribute("url")!=null){
                                                                curY2+=(layout.urlLines.length * (bodyFont.getHeight() + 2))+2;
                                                            }
                                                            curY2+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }else{
                                                        if(!titleLines[0].equals("null")){
                                                             if(layout.host.getAttribute("url")!=null){
                                                                curY2+=(layout.urlLines.length * (bodyFont.getHeight() + 2))+2;
                                                            }
                                                            curY2+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                        }
                                                    }

                                                    if((selectedLine==i)&&curY2>chatHeight2){
                                                            int innerY2=0;
                                                            if(loader.started){
                                                                innerY2+=(loader.icon.getHeight() + 2);
                                                                 if(!titleLines[0].equals("null")){
                                                                    innerY2+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }else{
                                                                 if(!titleLines[0].equals("null")){
                                                                    innerY2+=(titleLines.length * (bodyFont.getHeight() + 2))+2;
                                                                }
                                                            }
                                                            if(innerY2>chatHeight2){
                                                                innerY2+=20;
                                                                if(curY2-threadScroll>listTop2&&curY2-threadScroll<listBottom2-20&&curY2-threadScroll+innerY2>listTop2&&curY2-threadScroll+innerY2<listBottom2-20){break;}
                                                                threadScroll=curY2-innerY2-10;
                                                            }else{
                                                                innerY2+=20;
                                                                if(curY2-threadScroll>listTop2&&curY2-threadScroll<listBottom2-20&&curY2-threadScroll+innerY2>listTop2&&curY2-threadScroll+innerY2<listBottom2-20){break;}
                                                                threadScroll=curY2-chatHeight2-10;
                                                            }
                                                            break;
                                                    }
                                                }
                }
                break;
            case -7:
               // soft key: close the current chat
               XmlElement cancelRequest;
               XmlElement item = ((ChatRoom) tabs.elementAt(currentIndex)).owner;

                cancelRequest = new XmlElement();

                                    cancelRequest.name = "4";
                                    cancelRequest.tag = "m";
                                    cancelRequest.setAttribute("to", item.getAttribute("id"));
                                    cancelRequest.setAttribute("bd", "close");
                                    if(item.getAttribute("id").charAt(0)!='x'&&item.getAttribute("id").charAt(0)!='t'){
                                    MessageHub.send(cancelRequest);}

                int oldIndex=0;
                if (currentIndex > 0) {
                    highlightIndex = currentIndex;
                    oldIndex=currentIndex;
                    currentIndex--;
                    previousIndex = currentIndex;
                } else {
                    oldIndex=currentIndex;
                    highlightIndex = currentIndex;
                    currentIndex = tabs.size()-1;
                    previousIndex = currentIndex;
                }
                ((ChatRoom) tabs.elementAt(oldIndex)).clear();
                tabs.removeElementAt(oldIndex);
                tabs.trimToSize();

                currentIndex = tabs.size()-1;
                highlightIndex = tabs.size()-1;
                previousIndex = tabs.size()-2;
                if(previousIndex==-1) previousIndex=0;
                if (currentIndex != 0) {
                   item = ((ChatRoom) tabs.elementAt(currentIndex)).owner;
                   if(item.name.equals("adv")){
                       setState((byte) 15);
                   }else if(item.name.equals("VM")){
                        setState((byte) 23);
                    }else {
                       setState((byte) 6);
                   }
                } else {
                    setState((byte) 5);
                }
                if (currentIndex != 0) {
                    selectLastItem((ChatRoom) tabs.elementAt(currentIndex));
                }
                break;
            default:
                        items = ( (ChatRoom) tabs.elementAt(currentIndex)).lines;
                        // before the room's items have come there is nothing to act on
                        if (selectedLine < 0 || selectedLine >= items.size()) {
                            break;
                        }
                        item = ( (MessageLayout) items.elementAt(selectedLine)).host;

                        XmlElement request = new XmlElement();

                        request.name = "5";
                        request.tag = "m";
                        request.setAttribute("bd", "request");
                        request.setAttribute("to", item.getAttribute("frm"));
                        if (item.getAttribute("pg") != null) {
                            if (!item.getAttribute("pg").equals("-1")) {
                                request.setAttribute("pg", item.getAttribute("pg"));
                                ( (ChatRoom) tabs.elementAt(currentIndex)).clear();
                                scrollToSelected((ChatRoom) tabs.elementAt(currentIndex));
                                MessageHub.send(request);

                                return;
                            }
                            break;
                        }else if(item.tag.equals("ch")){
                                request = new XmlElement();
                                request.name = "4";
                                request.tag = "m";
                                request.setAttribute("bd",item.getAttribute("id"));
                                request.setAttribute("to", item.getAttribute("frm"));
                                MessageHub.send(request);
                                return;
                            }
                        if (item.getAttribute("bd").indexOf("[click]") != -1) {

                            ((beoFrenz)midlet).browser(item.getAttribute("link"));
                        } else if(item.getAttribute("smsbd")==null) {
                                itemScroll = 0;
                                setState((byte) 24);
                        }
                        if(item.getAttribute("smsbd")!=null){

                             final String smsText=item.getAttribute("smsbd").substring(item.getAttribute("smsbd").indexOf(" sms=")+5);
                             final String smsNumber=item.getAttribute("smsbd").substring(0,item.getAttribute("smsbd").indexOf(" sms="));
                             new Thread(){
                                 public void run(){
                                     try{
                                         SmsSender.sendSms(smsText,smsNumber);
                                     }catch(Exception e){
                                         e.printStackTrace();
                                     }
                                 }
                             }.start();
                        }

                            System.out.println("onClick");
                            if (item.getAttribute("url") != null) {

                                ((beoFrenz)midlet).browser(item.getAttribute("url"));
                            }
                        break;
        }
    }

   /**
    * Dispatches one key code. The values 1, 2, 5, 6 and 8 match the Canvas game actions UP, LEFT,
    * RIGHT, DOWN and FIRE, and 49 to 53 match KEY_NUM1 to KEY_NUM5. Navigation cases return or
    * break. Cases that pick an answer set chosenAnswer and leave the switch, so the answer block
    * below acts on them, but only for request tabs.
    */
   private void handleChatKey(int key) {
      this.chosenAnswer = "-1";
      switch (key) {
         case -7: {
            // close the current tab
            ChatRoom tab;
            // An IRC tab that is not a request is not removed here. State 7 is set and the switch
            // is left with chosenAnswer "-1", so the answer block returns without sending anything.
            if ((tab = (ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.name.equals("IRC")) {
               if (!tab.owner.tag.equals("rq")) {
                  this.menuSelection = 0;
                  this.setState((byte) 7);
                  break;
               }

               ChatRoom current;
               // For a request tab, the matching entry in session.requestTabs is flagged done,
               // then a type "12" message with command "rq" is sent before the tab is removed.
               if ((current = (ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.name.equals("IRC") && tab.owner.tag.equals("rq")) {
                  // mark the matching request as done
                  for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                     // Each match is taken out, given done "1" and appended at the end of
                     // requestTabs, and session.update() runs after every such move.
                     if (((ChatRoom) this.session.requestTabs.elementAt(i)).owner.getAttribute("no").equals(current.owner.getAttribute("no"))) {
                        ChatRoom done = (ChatRoom) this.session.requestTabs.elementAt(i);
                        this.session.requestTabs.removeElementAt(i);
                        this.session.requestTabs.trimToSize();
                        done.owner.setAttribute("done", "1");
                        this.session.requestTabs.addElement(done);
                        this.session.update();
                     }
                  }

                  XmlElement reply = new XmlElement();
                  reply.name = "12";
                  reply.tag = "rq";
                  MessageHub.send(reply);
               }

               // The selection steps back one tab, or wraps to the last tab when closing index 0.
               // This is computed before the removal shifts the later indexes down by one.
               int closed = this.currentIndex;
               if (this.currentIndex > 0) {
                  this.highlightIndex = this.currentIndex;
                  --this.currentIndex;
                  this.previousIndex = this.currentIndex;
               } else {
                  this.highlightIndex = this.currentIndex;
                  this.currentIndex = this.tabs.size() - 1;
                  this.previousIndex = this.currentIndex;
               }

               ((ChatRoom) this.tabs.elementAt(closed)).clear();
               this.tabs.removeElementAt(closed);
               this.tabs.trimToSize();
               // After the step above, currentIndex always equals previousIndex, so the selection
               // lands on the next-to-last remaining tab. Example: closing index 1 of 5 tabs
               // leaves 4, with currentIndex 2 and highlightIndex 3.
               if (this.currentIndex == this.previousIndex) {
                  this.currentIndex = this.tabs.size() - 2;
                  this.highlightIndex = this.tabs.size() - 1;
                  this.previousIndex = this.currentIndex;
                  // With only one tab left, size-2 is -1, so the selection resets to the first tab
                  // with highlight 1.
                  if (this.currentIndex == -1) {
                     this.currentIndex = 0;
                     this.highlightIndex = 1;
                     this.previousIndex = 0;
                  }
               } else if (this.currentIndex == this.highlightIndex) {
                  this.currentIndex = this.tabs.size() - 1;
                  this.highlightIndex = this.currentIndex;
                  this.previousIndex = this.tabs.size() - 2;
               }

               if (this.previousIndex == -1) {
                  this.currentIndex = 0;
                  this.highlightIndex = 1;
                  this.previousIndex = 0;
               }

               // The new state follows the tab's type: "adv" gives 15, "VM" gives 23, any other
               // type gives 6, and the first tab gives 5. selectLastItem is called only for tabs past
               // index 0.
               if (this.currentIndex != 0) {
                  XmlElement info;
                  if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).name.equals("adv")) {
                     this.setState((byte) 15);
                  } else if (info.name.equals("VM")) {
                     this.setState((byte) 23);
                  } else {
                     this.setState((byte) 6);
                  }
               } else {
                  this.setState((byte) 5);
               }

               if (this.currentIndex != 0) {
                  this.selectLastItem((ChatRoom) this.tabs.elementAt(this.currentIndex));
               }
               return;
            }

            ChatRoom other;
            if ((other = (ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.name.equals("IRC")) {
               XmlElement leave = new XmlElement();
               leave.name = "6";
               leave.tag = "lou";
               leave.setAttribute("ch", other.owner.getAttribute("ch"));
               MessageHub.send(leave);
            }

            // Other tabs close with the same sequence as request tabs, but without updating
            // requestTabs or sending an "rq" message.
            int closed = this.currentIndex;
            if (this.currentIndex > 0) {
               this.highlightIndex = this.currentIndex;
               --this.currentIndex;
               this.previousIndex = this.currentIndex;
            } else {
               this.highlightIndex = this.currentIndex;
               this.currentIndex = this.tabs.size() - 1;
               this.previousIndex = this.currentIndex;
            }

            ((ChatRoom) this.tabs.elementAt(closed)).clear();
            this.tabs.removeElementAt(closed);
            this.tabs.trimToSize();
            // Same index repair as above. Example: closing the first of 4 tabs leaves 3, and the
            // selection moves to index 1 with highlight 2.
            if (this.currentIndex == this.previousIndex) {
               this.currentIndex = this.tabs.size() - 2;
               this.highlightIndex = this.tabs.size() - 1;
               this.previousIndex = this.currentIndex;
               if (this.currentIndex == -1) {
                  this.currentIndex = 0;
                  this.highlightIndex = 1;
                  this.previousIndex = 0;
               }
            } else if (this.currentIndex == this.highlightIndex) {
               this.currentIndex = this.tabs.size() - 1;
               this.highlightIndex = this.currentIndex;
               this.previousIndex = this.tabs.size() - 2;
            }

            if (this.previousIndex == -1) {
               this.currentIndex = 0;
               this.highlightIndex = 1;
               this.previousIndex = 0;
            }

            // Same choice of state by tab type as in the request-tab close path.
            if (this.currentIndex != 0) {
               XmlElement info;
               if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).name.equals("adv")) {
                  this.setState((byte) 15);
               } else if (info.name.equals("VM")) {
                  this.setState((byte) 23);
               } else {
                  this.setState((byte) 6);
               }
            } else {
               this.setState((byte) 5);
            }

            if (this.currentIndex != 0) {
               this.selectLastItem((ChatRoom) this.tabs.elementAt(this.currentIndex));
            }
            return;
         }
         case Canvas.UP: {
            ChatRoom tab = (ChatRoom) this.tabs.elementAt(this.currentIndex);
            // Moves the cursor up. From 0 it goes to -1 (the banner), and from -1 it wraps to the
            // last line, so with 3 lines the order is 0, -1, 2.
            if (this.selectedLine > -1) {
               --this.selectedLine;
               break;
            }

            this.selectedLine = tab.lines.size() - 1;
            break;
         }
         case Canvas.LEFT:
            // Selects the previous tab, wrapping from index 0 to the last tab.
            if (this.currentIndex > 0) {
               this.highlightIndex = this.currentIndex;
               --this.currentIndex;
               this.previousIndex = this.currentIndex;
            } else {
               this.highlightIndex = this.currentIndex;
               this.currentIndex = this.tabs.size() - 1;
               this.previousIndex = this.currentIndex;
            }

            // Picks the state from the newly selected tab's type, then activates that tab unless
            // it is index 0.
            if (this.currentIndex != 0) {
               XmlElement info;
               if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).name.equals("adv")) {
                  this.setState((byte) 15);
               } else if (info.name.equals("VM")) {
                  this.setState((byte) 23);
               } else {
                  this.setState((byte) 6);
               }
            } else {
               this.setState((byte) 5);
            }

            if (this.currentIndex != 0) {
               this.selectLastItem((ChatRoom) this.tabs.elementAt(this.currentIndex));
            }
            break;
         case Canvas.RIGHT:
            // Selects the next tab, wrapping from the last tab back to index 0 with highlightIndex
            // 1.
            if (this.currentIndex < this.tabs.size() - 1) {
               this.previousIndex = this.currentIndex;
               ++this.currentIndex;
               this.highlightIndex = this.currentIndex;
            } else {
               this.currentIndex = 0;
               this.previousIndex = 0;
               this.highlightIndex = 1;
            }

            // Same state choice by tab type as for the left move.
            if (this.currentIndex != 0) {
               XmlElement info;
               if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).name.equals("adv")) {
                  this.setState((byte) 15);
               } else if (info.name.equals("VM")) {
                  this.setState((byte) 23);
               } else {
                  this.setState((byte) 6);
               }
            } else {
               this.setState((byte) 5);
            }

            if (this.currentIndex != 0) {
               this.selectLastItem((ChatRoom) this.tabs.elementAt(this.currentIndex));
            }
            break;
         case Canvas.DOWN: {
            ChatRoom tab = (ChatRoom) this.tabs.elementAt(this.currentIndex);
            // Moves the cursor down. After the last line it wraps to -1, the banner position.
            if (this.selectedLine < tab.lines.size() - 1) {
               ++this.selectedLine;
               break;
            }

            this.selectedLine = -1;
            break;
         }
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
            try {
               // On the banner position, fire or key 5 opens that banner's "url" value through the
               // midlet's browser method.
               if (this.selectedLine == -1) {
                  ((beoFrenz) this.midlet).browser(this.session.banners[this.bannerIndex].owner.getAttribute("url"));
                  break;
               }

               if (!((ChatRoom) this.tabs.elementAt(this.currentIndex)).lines.isEmpty()) {
                  // If the line at the cursor starts with '#', a session command runs instead of
                  // composing. An empty line makes charAt throw, and the catch below prints the
                  // stack trace and leaves the switch.
                  Object line = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).lines.elementAt(this.selectedLine);
                  // A received picture is an Image line: the room keeps no bytes of it to show or
                  // save, so the key does nothing there.
                  if (line instanceof Image) {
                     break;
                  }
                  if (((String) line).charAt(0) == '#') {
                     this.session.runCommand();
                     break;
                  }

                  XmlElement info;
                  // Request tabs get a compose box only when "qt" parses to 1; other request tabs
                  // do nothing on this key.
                  if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).tag.equals("rq")) {
                     if (Integer.parseInt(info.getAttribute("qt")) == 1) {
                        // Opens a free-text reply box of up to 500 characters with constraint 0
                        // (TextField.ANY), offering Send and Back. stopLoop runs before the box
                        // replaces the canvas on the display.
                        this.composeBox = new TextBox("Compose", "", 500, TextField.ANY);
                        this.okCommand = new Command("Send", Command.OK, 1);
                        this.cancelCommand = new Command("Back", Command.BACK, 1);
                        this.composeBox.addCommand(this.okCommand);
                        this.composeBox.addCommand(this.cancelCommand);
                        this.composeBox.setCommandListener(this);
                        this.stopLoop();
                        Display.getDisplay(this.midlet).setCurrent(this.composeBox);
                     }
                     break;
                  }

                  // Ordinary tabs get a compose box with Send and an icon command labelled by
                  // insertIconLabel.
                  this.composeBox = new TextBox("Compose", "", 500, TextField.ANY);
                  this.okCommand = new Command("Send", Command.OK, 1);
                  this.insertIconCommand = new Command(this.insertIconLabel, Command.OK, 1);
                  this.composeBox.addCommand(this.okCommand);
                  this.composeBox.addCommand(this.insertIconCommand);
                  this.composeBox.setCommandListener(this);
                  this.stopLoop();
                  Display.getDisplay(this.midlet).setCurrent(this.composeBox);
               }
               break;
            } catch (Throwable e) {
               e.printStackTrace();
               break;
            }
         case Canvas.KEY_NUM1: {
            ChatRoom tab;
            // Key 1 does nothing on tabs of type "sht".
            if (!(tab = (ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.name.equals("sht")) {
               if (!tab.owner.tag.equals("rq")) {
                  if (tab.owner.name.equals("IRC")) {
                     // add the selected channel member as a contact
                     Object member;
                     XmlElement memberInfo;
                     // The member at selectedLine is added only if it is a XmlElement with an "n"
                     // value. It is sent as a type "3" message with command "ct", carrying t=add,
                     // frm set to userName and to set to the member's name.
                     if ((member = this.selectedLine < 0 ? null : tab.targets.elementAt(this.selectedLine)) instanceof XmlElement && (memberInfo = (XmlElement) member).getAttribute("n") != null) {
                        String name = memberInfo.getAttribute("n");
                        XmlElement contact = new XmlElement();
                        contact.setAttribute("t", "add");
                        contact.name = "3";
                        contact.setAttribute("frm", this.userName);
                        contact.setAttribute("to", name);
                        contact.tag = "ct";
                        MessageHub.send(contact);
                     }

                     this.setState((byte) 6);
                     this.menuSelection = 0;
                  } else {
                     // Other chats: key 1 opens their options menu, whose first entry inserts a
                     // picture.
                     this.setState((byte) 7);
                     this.menuSelection = 0;
                  }
                  break;
               }

               XmlElement info;
               // On request tabs, key 1 either opens the reply box when "qt" is 1, or selects
               // answer 1 for the block after the switch.
               if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).tag.equals("rq")) {
                  if (Integer.parseInt(info.getAttribute("qt")) == 1) {
                     this.composeBox = new TextBox("Compose", "", 500, TextField.ANY);
                     this.okCommand = new Command("Send", Command.OK, 1);
                     this.cancelCommand = new Command("Back", Command.BACK, 1);
                     this.composeBox.addCommand(this.okCommand);
                     this.composeBox.addCommand(this.cancelCommand);
                     this.composeBox.setCommandListener(this);
                     this.stopLoop();
                     Display.getDisplay(this.midlet).setCurrent(this.composeBox);
                     break;
                  }

                  this.chosenAnswer = "1";
               }
            }
            break;
         }
         default: {
            XmlElement info;
            // On request tabs, keys 2, 3 and 4 select answers 2 to 4, and any other key leaves
            // chosenAnswer at "-1". A "qt" of 1 opens the reply box instead of answering.
            if ((info = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner).tag.equals("rq")) {
               int questionType = Integer.parseInt(info.getAttribute("qt"));
               switch (key) {
                  case Canvas.KEY_NUM2:
                     this.chosenAnswer = "2";
                     break;
                  case Canvas.KEY_NUM3:
                     this.chosenAnswer = "3";
                     break;
                  case Canvas.KEY_NUM4:
                     this.chosenAnswer = "4";
                     break;
                  default:
                     break;
               }

               if (questionType == 1) {
                  this.composeBox = new TextBox("Compose", "", 500, TextField.ANY);
                  this.okCommand = new Command("Send", Command.OK, 1);
                  this.cancelCommand = new Command("Back", Command.BACK, 1);
                  this.composeBox.addCommand(this.okCommand);
                  this.composeBox.addCommand(this.cancelCommand);
                  this.composeBox.setCommandListener(this);
                  this.stopLoop();
                  Display.getDisplay(this.midlet).setCurrent(this.composeBox);
                  return;
               }
               break;
            }

            // Any other key on a non-request tab opens the ordinary compose box and returns,
            // skipping the answer block.
            this.composeBox = new TextBox("Compose", "", 500, TextField.ANY);
            this.okCommand = new Command("Send", Command.OK, 1);
            this.insertIconCommand = new Command(this.insertIconLabel, Command.OK, 1);
            this.composeBox.addCommand(this.okCommand);
            this.composeBox.addCommand(this.insertIconCommand);
            this.composeBox.setCommandListener(this);
            this.stopLoop();
            Display.getDisplay(this.midlet).setCurrent(this.composeBox);
            return;
         }
      }

      // answer the request in the current tab with the chosen option
      try {
         // Proceeds only for request tabs past index 0. Exceptions here, such as a missing or
         // non-numeric "qt" or a missing "done" entry, end the method silently through the empty
         // catch.
         int answer = Integer.parseInt(this.chosenAnswer);
         ChatRoom tab;
         if (this.currentIndex == 0 || !(tab = (ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.tag.equals("rq")) {
            return;
         }

         String questionType = tab.owner.getAttribute("qt");
         // "qt" also serves as the highest accepted answer. With qt "3", key 4 selects answer 4,
         // which exceeds 3, so nothing is sent; key 3 sends answer 3.
         int maxAnswer = Integer.parseInt(questionType);
         XmlElement answerMessage = new XmlElement();
         XmlElement pollMessage = new XmlElement();
         switch (answer) {
            case -1:
               break;
            case 1:
               // A first answer flags the request done, then sends a type "12" "qa" message
               // carrying no, qt and the answer in "a", followed by a "qp" message carrying no and
               // qt. A rejected answer, or any answer when qt is "1", returns without sending
               // anything.
               if (!tab.owner.getAttribute("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatRoom) this.session.requestTabs.elementAt(i)).owner.getAttribute("no").equals(tab.owner.getAttribute("no"))) {
                           ChatRoom done = (ChatRoom) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.owner.setAttribute("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.name = "12";
                     answerMessage.tag = "qa";
                     answerMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     answerMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     answerMessage.setAttribute("a", "" + answer);
                     MessageHub.send(answerMessage);
                     pollMessage.name = "12";
                     pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     pollMessage.tag = "qp";
                     MessageHub.send(pollMessage);
                     break;
                  }
                  return;
               }

               // An already answered request only sends the "qp" message again.
               pollMessage.name = "12";
               pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
               pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
               pollMessage.tag = "qp";
               MessageHub.send(pollMessage);
               break;
            case 2:
               // Same sequence as answer 1, applied to answer 2.
               if (!tab.owner.getAttribute("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatRoom) this.session.requestTabs.elementAt(i)).owner.getAttribute("no").equals(tab.owner.getAttribute("no"))) {
                           ChatRoom done = (ChatRoom) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.owner.setAttribute("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.name = "12";
                     answerMessage.tag = "qa";
                     answerMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     answerMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     answerMessage.setAttribute("a", "" + answer);
                     MessageHub.send(answerMessage);
                     pollMessage.name = "12";
                     pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     pollMessage.tag = "qp";
                     MessageHub.send(pollMessage);
                     break;
                  }
                  return;
               }

               pollMessage.name = "12";
               pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
               pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
               pollMessage.tag = "qp";
               MessageHub.send(pollMessage);
               break;
            case 3:
               // Same sequence as answer 1, applied to answer 3.
               if (!tab.owner.getAttribute("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatRoom) this.session.requestTabs.elementAt(i)).owner.getAttribute("no").equals(tab.owner.getAttribute("no"))) {
                           ChatRoom done = (ChatRoom) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.owner.setAttribute("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.name = "12";
                     answerMessage.tag = "qa";
                     answerMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     answerMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     answerMessage.setAttribute("a", "" + answer);
                     MessageHub.send(answerMessage);
                     pollMessage.name = "12";
                     pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     pollMessage.tag = "qp";
                     MessageHub.send(pollMessage);
                     break;
                  }
                  return;
               }

               pollMessage.name = "12";
               pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
               pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
               pollMessage.tag = "qp";
               MessageHub.send(pollMessage);
               break;
            case 4:
               // Same sequence as answer 1, applied to answer 4, which passes only when qt is at
               // least 4.
               if (!tab.owner.getAttribute("done").equals("1")) {
                  if (!questionType.equals("1") && answer <= maxAnswer) {
                     for (int i = 0; i < this.session.requestTabs.size(); ++i) {
                        if (((ChatRoom) this.session.requestTabs.elementAt(i)).owner.getAttribute("no").equals(tab.owner.getAttribute("no"))) {
                           ChatRoom done = (ChatRoom) this.session.requestTabs.elementAt(i);
                           this.session.requestTabs.removeElementAt(i);
                           this.session.requestTabs.trimToSize();
                           done.owner.setAttribute("done", "1");
                           this.session.requestTabs.addElement(done);
                           this.session.update();
                        }
                     }

                     answerMessage.name = "12";
                     answerMessage.tag = "qa";
                     answerMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     answerMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     answerMessage.setAttribute("a", "" + answer);
                     MessageHub.send(answerMessage);
                     pollMessage.name = "12";
                     pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
                     pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
                     pollMessage.tag = "qp";
                     MessageHub.send(pollMessage);
                     break;
                  }
                  return;
               }

               pollMessage.name = "12";
               pollMessage.setAttribute("no", tab.owner.getAttribute("no"));
               pollMessage.setAttribute("qt", tab.owner.getAttribute("qt"));
               pollMessage.tag = "qp";
               MessageHub.send(pollMessage);
               return;
            // Any other value, including -1, sends nothing.
            default:
               return;
         }
      } catch (Throwable e) {
      }
   }

    public final void commandAction(Command command, Displayable displayable) {

        switch (screenMode) {
            case 1:
                onCredentialCommand(command);
                break;
            case 3:
            case 12:
            case 14:
                if (menuSelection == 2) {
                    settingsForm.handleCommand(command, Display.getDisplay(midlet), this);
                }
                onAccountCommand(command);
                break;
            case 13:
                onTextEntryCommand(command);
                break;
            case 27:
                onFeedbackCommand(command);
                break;
            case 11:
                if (menuSelection == 6) {
                    if (command == backCommand) {
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    if (command == this.primaryCommand) {
                        try {
                            this.inviteAddress = this.invitePhoneField.getString();
                            (new Thread() {

                                public final void run() {
                                    try {
                                        SmsSender.sendSms(inviteAddress, "Enjoy with the latest ChatApp on your phone, download from http://www.chatapp.example.");
                                    } catch (Exception error) {
                                        error.printStackTrace();
                                    }
                                }
                            }).start();
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                }
                if (menuSelection == 5) {
                    if (command == this.cancelCommand) {
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                    if (command == this.okCommand) {
                        this.broadcastText = this.composeBox.getString();
                        (new Thread() {

                            public final void run() {
                                broadcaster.send(broadcastText);
                            }
                        }).start();
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                }
                break;
            case 32:
            case 26:
                onStatusCommand(command);
                break;
            case 6:
            case 15:
            case 24:
            case 23:
                if (((ChatRoom) this.tabs.elementAt(this.currentIndex)).lines.isEmpty() || ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.name.equals("adv") || ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner.name.equals("VM")) {
                    onMessageCommand(command);
                    break;
                }
                // A picture line (an Image) is taken as a message line.
                String entry = "" + ((ChatRoom) this.tabs.elementAt(this.currentIndex)).lines.elementAt(this.selectedLine);
                switch (entry.charAt(0)) {
                    case 35:
                        onImageCommand(command);
                        break;
                    default:
                        onMessageCommand(command);
                        break;
                }
                break;
            case 9:
                onImageCommand(command);
                break;

            case 4:
                if (command == this.backCommand) {
                    ChatClient.keepAliveEnabled = false;

                    this.setState((byte) 1);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }

                if (command == this.primaryCommand) {
                    if (this.usernameField.getString().equals("") || this.passwordField.getString().equals("")) {
                        break;
                    }
                    this.pendingRequest = new XmlElement();
                    this.pendingRequest.name = "0";
                    this.pendingRequest.tag = "rg";
                    this.pendingRequest.setAttribute("un", this.usernameField.getString());

                    this.pendingRequest.setAttribute("pd", this.passwordField.getString());
                    this.userName = this.usernameField.getString();
                    this.password = this.passwordField.getString();
                    new ProfileStore("hello").saveCredentials(this.userName, this.password);
                    this.pendingRequest.setAttribute("g", this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(this.dobField.getDate());
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        this.pendingRequest.setAttribute("dob", year + "-" + (("" + month).length() == 1 ? "0" + month : "" + month) + "-" + (("" + day).length() == 1 ? "0" + day : "" + day));
                    } catch (Throwable error) {
                        this.pendingRequest.setAttribute("dob", "1988-08-08");
                    }
                    this.pendingRequest.setAttribute("fn", this.firstNameField.getString());
                    this.pendingRequest.setAttribute("ln", this.lastNameField.getString());
                    this.pendingRequest.setAttribute("sts", "" + this.statusGroup.getSelectedIndex());
                    this.pendingRequest.setAttribute("e", this.profileEmailField.getString());
                    this.pendingRequest.setAttribute("mn", this.mobileField.getString());
                    this.pendingRequest.setAttribute("vn", ((beoFrenz) this.midlet).VERSION);
                    this.pendingRequest.setAttribute("sn", "none");
                    MessageHub.send(this.pendingRequest);
                    this.pendingRequest = null;
                    this.statusText = "Registering...";
                    ChatClient.keepAliveEnabled = true;
                    this.setState((byte) 18);
                    Display.getDisplay(midlet).setCurrent(this);

                }
                break;
            case 29:
                if (command == this.backCommand) {
                    this.setState((byte) 3);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                if (command == this.primaryCommand) {
                    this.pendingRequest = new XmlElement();
                    this.pendingRequest.name = "6";
                    this.pendingRequest.tag = "rvu";
                    this.pendingRequest.setAttribute("pn", this.mobileField.getString());
                    this.pendingRequest.setAttribute("ctr", this.session.countryCode);
                    this.pendingRequest.setAttribute("cty", this.cityField.getString());
                    this.pendingRequest.setAttribute("av", "" + this.avatarIndex);
                    this.pendingRequest.setAttribute("g", this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(this.dobField.getDate());
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        this.pendingRequest.setAttribute("dob", year + "-" + (("" + month).length() == 1 ? "0" + month : "" + month) + "-" + (("" + day).length() == 1 ? "0" + day : "" + day));
                    } catch (Throwable error) {
                        this.pendingRequest.setAttribute("dob", "1988-08-08");
                    }
                    this.pendingRequest.setAttribute("fn", this.firstNameField.getString());
                    this.pendingRequest.setAttribute("ln", this.lastNameField.getString());
                    this.pendingRequest.setAttribute("e", this.profileEmailField.getString());
                    this.pendingRequest.setAttribute("mn", this.mobileField.getString());
                    MessageHub.send(this.pendingRequest);
                    this.setState((byte) 3);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                break;
            case 31:
                if (command == this.backCommand) {
                    this.setState((byte) 5);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                if (command == this.primaryCommand) {
                    this.pendingRequest = new XmlElement();
                    this.pendingRequest.name = "6";
                    this.pendingRequest.tag = "rvu";
                    this.pendingRequest.setAttribute("pn", this.mobileField.getString());
                    this.pendingRequest.setAttribute("ctr", this.session.countryCode);
                    this.pendingRequest.setAttribute("cty", this.cityField.getString());
                    this.pendingRequest.setAttribute("av", "" + this.avatarIndex);
                    this.pendingRequest.setAttribute("g", this.genderGroup.getString(this.genderGroup.getSelectedIndex()));
                    try {
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(this.dobField.getDate());
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH) + 1;
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        this.pendingRequest.setAttribute("dob", year + "-" + (("" + month).length() == 1 ? "0" + month : "" + month) + "-" + (("" + day).length() == 1 ? "0" + day : "" + day));
                    } catch (Throwable error) {
                        this.pendingRequest.setAttribute("dob", "1988-08-08");
                    }
                    this.pendingRequest.setAttribute("fn", this.firstNameField.getString());
                    this.pendingRequest.setAttribute("ln", this.lastNameField.getString());
                    this.pendingRequest.setAttribute("e", this.profileEmailField.getString());
                    this.pendingRequest.setAttribute("mn", this.mobileField.getString());
                    MessageHub.send(this.pendingRequest);
                    this.setState((byte) 5);
                    Display.getDisplay(this.midlet).setCurrent(this);
                }
                break;
            default:
                break;
        }
        this.restartLoop();
    }

    private void onImageCommand(Command command) {
        if (command == this.cancelCommand) {
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            String id = (String) ((ChatRoom) this.tabs.elementAt(this.currentIndex)).images.elementAt(this.selectedImage);
            id = id.substring(id.indexOf("=") + 1);
            new PhotoSaver(id + ".jpg", this.imageBytes).start();
            this.setState((byte) 6);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onMessageCommand(Command command) {
        if (command == this.cancelCommand) {
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.insertIconCommand) {
            this.composing = true;
            this.caretPos = this.composeBox.getCaretPosition();
            this.composeText = this.composeBox.getString();
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            XmlElement request = new XmlElement();
            XmlElement owner = ((ChatRoom) this.tabs.elementAt(this.currentIndex)).owner;
            if (owner.name.equals("ym")) {
                request.name = "1";
            }
            if (owner.name.equals("msn")) {
                request.name = "2";
            }
            if (owner.name.equals("jab")) {
                request.name = "3";
            }
            if (owner.name.equals("adv")) {
                request.name = "4";
            }
            if (owner.name.equals("VM")) {
                request.name = "5";
            }
            if (owner.name.equals("IRC")) {
                request.name = "6";
                request.setAttribute("ch", owner.getAttribute("id"));
            }
            request.setAttribute("bd", this.composeBox.getString());
            request.tag = "m";
            request.setAttribute("to", owner.getAttribute("id"));
            if (!owner.tag.equals("rq")) {
                if (this.composeBox.getString().length() > 0) {
                    MessageHub.send(request);
                }
            } else {
                XmlElement response = new XmlElement();
                XmlElement message = new XmlElement();
                response.name = "12";
                response.tag = "qa";
                response.setAttribute("no", owner.getAttribute("no"));
                response.setAttribute("qt", owner.getAttribute("qt"));
                response.setAttribute("a", "" + this.composeBox.getString());
                MessageHub.send(response);

                message.name = "12";
                message.setAttribute("no", owner.getAttribute("no"));
                message.setAttribute("qt", owner.getAttribute("qt"));
                message.tag = "qp";
                MessageHub.send(message);

                XmlElement ownAnswer = new XmlElement();
                ownAnswer.name = "12";
                ownAnswer.tag = "qp";
                ownAnswer.setAttribute("a", this.composeBox.getString());
                ownAnswer.setAttribute("ct", "me");
                ownAnswer.setAttribute("no", owner.getAttribute("no"));
                ownAnswer.setAttribute("id", "0");
                ownAnswer.setAttribute("qt", "1");
                this.session.handleMessage(ownAnswer);

            }
            if (owner.name.equals("IRC")) {
                ((ChatRoom) this.tabs.elementAt(this.currentIndex)).addTargetedLine(this.composeBox.getString(), this.getWidth() - 20 - 20 - 20, bodyFont, (byte) 0, null);
                this.selectLastItem((ChatRoom) this.tabs.elementAt(this.currentIndex));
            } else {
                ((ChatRoom) this.tabs.elementAt(this.currentIndex)).addLine(this.composeBox.getString(), this.getWidth() - 20 - 20 - 20, bodyFont, (byte) 0);
                this.selectLastItem((ChatRoom) this.tabs.elementAt(this.currentIndex));
            }
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onFeedbackCommand(Command command) {
        if (command == this.backCommand) {
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.primaryCommand) {
            this.phoneModel = this.modelField.getString() + "/";
            XmlElement request = new XmlElement();
            request.name = "8";
            request.setAttribute("bd", this.feedbackField.getString());
            request.setAttribute("ph", this.phoneModel);
            request.tag = "m";
            MessageHub.send(request);
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.cancelCommand) {
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            XmlElement request = new XmlElement();
            request.name = "8";
            request.setAttribute("bd", this.composeBox.getString());
            request.setAttribute("ph", this.phoneModel);
            request.tag = "m";
            MessageHub.send(request);
            this.setState((byte) 5);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onStatusCommand(Command command) {
        if (command == this.cancelCommand) {
            this.setState((byte) 26);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
        if (command == this.okCommand) {
            XmlElement request = new XmlElement();
            request.name = "7";
            request.setAttribute("bd", this.composeBox.getString());
            request.tag = "m";
            MessageHub.send(request);
            request = new XmlElement();
            request.name = "7";
            request.tag = "orq";
            MessageHub.send(request);
            request = new XmlElement();
            request.name = "7";
            request.tag = "ls";
            this.pageNumber = 0;
            request.setAttribute("pg", "" + this.pageNumber);
            MessageHub.send(request);
            this.setState((byte) 26);
            Display.getDisplay(this.midlet).setCurrent(this);
        }
    }

    private void onAccountCommand(Command command) {
        if (selectedIndex == 0) {
            if (command == this.backCommand) {
                switch (screenMode) {
                    case 3:
                    case 14:
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.setState((byte) 5);
                        break;
                }
                this.hasMsn = false;
                selectedIndex = 0;
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
            if (command == this.primaryCommand) {
                new ProfileStore("msn").saveCredentials(this.usernameField.getString(), this.passwordField.getString());
                XmlElement request = new XmlElement();
                request.name = "2";
                request.tag = "rg";
                request.setAttribute("un", this.usernameField.getString());
                request.setAttribute("pd", this.passwordField.getString());
                this.msnUser = this.usernameField.getString();
                this.msnPassword = this.passwordField.getString();
                if (!this.msnPassword.equals("")) {
                    MessageHub.send(request);
                    this.hasMsn = true;
                } else {
                    this.hasMsn = false;
                }
                switch (screenMode) {
                    case 3:
                    case 14:
                        selectedIndex = 1;
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.closeSession();
                        this.sendLoginRequests();
                        this.statusText = "Signing in...";

                        this.setState((byte) 17);
                        break;
                }
                this.resetStatus();
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
        }
        if (selectedIndex == 1) {

            if (command == this.backCommand) {

                switch (screenMode) {
                    case 3:
                    case 14:
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.setState((byte) 5);
                        break;
                }

                this.yahooEnabled = false;
                selectedIndex = 1;
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
            if (command == this.primaryCommand) {
                new ProfileStore("ym").saveCredentials(this.usernameField.getString(), this.passwordField.getString());

                XmlElement request = new XmlElement();
                request.name = "1";
                request.tag = "rg";
                request.setAttribute("un", this.usernameField.getString());
                request.setAttribute("pd", this.passwordField.getString());
                this.yahooUser = this.usernameField.getString();
                this.yahooPassword = this.passwordField.getString();
                if (!this.yahooPassword.equals("")) {
                    MessageHub.send(request);
                    this.yahooEnabled = true;
                } else {
                    this.yahooEnabled = false;
                }
                switch (screenMode) {
                    case 3:
                    case 14:
                        selectedIndex = 0;
                        this.setState((byte) 3);
                        break;
                    case 12:
                        this.closeSession();
                        this.sendLoginRequests();
                        this.statusText = "Signing in...";
                        this.setState((byte) 17);
                        break;
                }
                this.resetStatus();
                Display.getDisplay(this.midlet).setCurrent(this);
                return;
            }
        }
    }

    public final void setState(byte id) {
        this.nextState = id;
        this.screenMode = id;
        this.nextScreenX = 0;
        this.currentScreenX = 0;
    }

    private void onTextEntryCommand(Command command) {
        if (this.cursorPosition == 0) {
            if (command == this.okCommand) {
                this.contactId = this.inputBox.getString();
                Display.getDisplay(this.midlet).setCurrent(this);
            }
            if (command == this.cancelCommand) {
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
    }

    private void onCredentialCommand(Command command) {
        if (selectedIndex == 0) {
            if (command == this.okCommand) {
                this.userName = this.inputBox.getString();
                Display.getDisplay(this.midlet).setCurrent(this);
            }
            if (command == this.cancelCommand) {
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
        if (selectedIndex == 1) {
            if (command == this.okCommand) {
                this.password = this.inputBox.getString();
                Display.getDisplay(this.midlet).setCurrent(this);
            }
            if (command == this.cancelCommand) {
                Display.getDisplay(this.midlet).setCurrent(this);
            }
        }
    }

	/**
	 * The case values equal Canvas.KEY_NUM1–KEY_NUM5 (49–53) and the game actions UP, LEFT, RIGHT,
	 * DOWN and FIRE (1, 2, 5, 6, 8).
	 */
	private void handleContactListKey(int keyCode) {
		switch (keyCode) {
		// Sends a "lou" item named "1", "2" and "3", then closes sessions. menuSelection and the
		// state are overwritten in the same pass, so the call ends in state 19 with menuSelection
		// 0.
		case Canvas.KEY_NUM5:
			setState((byte) 12);
			menuSelection = 5;
			{
				XmlElement signOut = new XmlElement();
				signOut.name = "1";
				signOut.tag = "lou";
				MessageHub.send(signOut);
				XmlElement signOut2 = new XmlElement();
				signOut2.name = "2";
				signOut2.tag = "lou";
				MessageHub.send(signOut2);
				XmlElement signOut3 = new XmlElement();
				signOut3.name = "3";
				signOut3.tag = "lou";
				MessageHub.send(signOut3);
				closeSession();
				resetStatus();
				loggedIn = false;
				statusText = "Signing Out...";
				menuSelection = 0;
				setState((byte) 19);
			}
			break;
		case -6:
			menuSelection = 0;
			setState((byte) 11);
			break;
		case -7:
			menuSelection = 0;
			setState((byte) 12);
			break;
		// Moves the cursor up one row. At the window top it scrolls instead, and from item 0 it
		// wraps to the last item.
		case Canvas.UP:
			if (cursorRow > 0) {
				itemIndex--;
				cursorRow--;
			} else if (cursorRow == 0 && itemIndex > 0) {
				itemIndex--;
				firstVisibleRow--;
			} else {
				if (contactRows.size() > visibleRows) {
					// wrap to the last item, scrolled to the end
					itemIndex = contactRows.size() - 1;
					// For example, with 10 items and 4 visible rows this gives firstVisibleRow 6
					// and cursorRow 3, so rows 6–9 show with item 9 selected.
					firstVisibleRow = contactRows.size() - visibleRows;
					cursorRow = visibleRows - 1;
				} else {
					// wrap to the last item, everything fits without scrolling
					itemIndex = contactRows.size() - 1;
					firstVisibleRow = 0;
					// On an empty list this leaves itemIndex and cursorRow at -1.
					cursorRow = contactRows.size() - 1;
				}
			}
			scrollReset = false;
			dialogWidth = 8 + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth();
			break;
		case Canvas.DOWN:
			// rowLimit is how far the cursor may descend before the list scrolls. While
			// firstVisibleRow is 2 or less, two rows are reserved, plus one per accountsByService
			// label when announcements are expanded. For example, 8 visible rows and 3 labels give
			// 3.
			int rowLimit;
			if (session.announcements != null) {
				if (!announcementsCollapsed) {
					if (firstVisibleRow > 2) {
						rowLimit = visibleRows;
					} else {
						rowLimit = visibleRows - session.announcements.bodyLines.length - 1 - 1;
					}
				} else {
					if (firstVisibleRow > 2) {
						rowLimit = visibleRows;
					} else {
						rowLimit = visibleRows - 1 - 1;
					}
				}
			} else {
				if (firstVisibleRow > 2) {
					rowLimit = visibleRows;
				} else {
					rowLimit = visibleRows - 1 - 1;
				}
			}
			// The cursor moves inside the window only while it is above rowLimit - 1 and not on
			// the last item. Otherwise the window scrolls, and past the last item everything
			// resets to the top.
			if (cursorRow < rowLimit - 1 && cursorRow < contactRows.size() - 1) {
				if (firstVisibleRow == 0) {
					itemIndex++;
					cursorRow++;
				} else {
					if (itemIndex == contactRows.size() - 1) {
						itemIndex = 0;
						cursorRow = 0;
						firstVisibleRow = 0;
					} else {
						itemIndex++;
						cursorRow++;
					}
				}
			} else {
				if (itemIndex < contactRows.size() - 1) {
					itemIndex++;
					firstVisibleRow++;
				} else {
					itemIndex = 0;
					cursorRow = 0;
					firstVisibleRow = 0;
				}
			}
			scrollReset = false;
			dialogWidth = 8 + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth();
			break;
		// Moves to the next tab. At the last tab it wraps to tab 0, unless tab 0 is the only tab.
		// The owner name then picks the state: "adv" and "VM" have their own states, and anything
		// else uses state 6.
		case Canvas.RIGHT:
			if (currentIndex < tabs.size() - 1) {
				previousIndex = currentIndex;
				currentIndex = currentIndex + 1;
				highlightIndex = currentIndex;
			} else {
				if (tabs.size() != 1) {
					currentIndex = 0;
					previousIndex = 0;
					highlightIndex = 1;
				}
			}
			if (currentIndex != 0) {
				XmlElement next = ((ChatRoom) tabs.elementAt(currentIndex)).owner;
				if (next.name.equals("adv")) {
					setState((byte) 15);
				} else if (next.name.equals("VM")) {
					setState((byte) 23);
				} else {
					setState((byte) 6);
				}
			} else {
				setState((byte) 5);
			}
			if (currentIndex != 0) {
				selectLastItem((ChatRoom) tabs.elementAt(currentIndex));
			}
			break;
		case Canvas.LEFT:
			collapseSelectedGroup();
			break;
		// Activates the selected row. ChatRoom rows open or reuse a tab, and String rows act
		// according to their first character.
		case Canvas.FIRE:
			if (!(contactRows.elementAt(itemIndex) instanceof String)) {
				if (contactRows.elementAt(itemIndex) instanceof ChatRoom) {
					ChatRoom toAdd = (ChatRoom) contactRows.elementAt(itemIndex);
					boolean hasMatch = false;
					int matchIndex = -1;
					// Scans the open tabs for the same owner name. A matching "id" reuses that
					// tab. Otherwise an open tab with the same "ic" value ("0" to "3") is cleared
					// and removed. The scan stops after a removal for "1" to "3" but continues for
					// "0".
					for (int i = 0; i < tabs.size(); i++) {
						if (tabs.elementAt(i) instanceof ChatRoom) {
							ChatRoom tab = (ChatRoom) tabs.elementAt(i);
							if (tab.owner.name.equals(toAdd.owner.name)) {
								if (tab.owner.getAttribute("id").equals(toAdd.owner.getAttribute("id"))) {
									hasMatch = true;
									matchIndex = i;
									break;
								} else {
									if (tab.owner.getAttribute("ic") != null) {
										if ("1".equals(toAdd.owner.getAttribute("ic"))
												&& tab.owner.getAttribute("ic").equals("1")) {
											((ChatRoom) tabs.elementAt(i)).clear();
											tabs.removeElementAt(i);
											tabs.trimToSize();
											break;
										} else if ("2".equals(toAdd.owner.getAttribute("ic"))
												&& tab.owner.getAttribute("ic").equals("2")) {
											((ChatRoom) tabs.elementAt(i)).clear();
											tabs.removeElementAt(i);
											tabs.trimToSize();
											break;
										} else if ("3".equals(toAdd.owner.getAttribute("ic"))
												&& tab.owner.getAttribute("ic").equals("3")) {
											((ChatRoom) tabs.elementAt(i)).clear();
											tabs.removeElementAt(i);
											tabs.trimToSize();
											break;
										} else if ("0".equals(toAdd.owner.getAttribute("ic"))
												&& tab.owner.getAttribute("ic").equals("0")) {
											((ChatRoom) tabs.elementAt(i)).clear();
											tabs.removeElementAt(i);
											tabs.trimToSize();
										}
									}
								}
							}

						}
					}
					XmlElement next;
					if (hasMatch) {
						// set position
						previousIndex = matchIndex - 1;
						currentIndex = matchIndex;
						highlightIndex = currentIndex;
						next = ((ChatRoom) tabs.elementAt(currentIndex)).owner;
						if (next.name.equals("adv")) {
							setState((byte) 15);
						} else if (next.name.equals("VM")) {
							setState((byte) 23);
						} else {
							setState((byte) 6);
						}
						if (currentIndex != 0) {
							selectLastItem((ChatRoom) tabs.elementAt(currentIndex));
						}
						return;
					} else {
						// create new
						tabs.addElement(toAdd);
						// The new session becomes the last tab, and the tab before it becomes
						// previousIndex.
						previousIndex = tabs.size() - 2;

						currentIndex = tabs.size() - 1;

						highlightIndex = currentIndex;

						next = ((ChatRoom) tabs.elementAt(currentIndex)).owner;
						if (next.name.equals("adv")) {
							setState((byte) 15);
						} else if (next.name.equals("VM")) {
							setState((byte) 23);
						} else {
							setState((byte) 6);
						}
						// Only a newly opened tab sends a request. "adv" sends an "m" request to
						// its id, "VM" sends an "ls" request chosen by its "ic" value, and "IRC"
						// either reports a finished "rq" question or joins the channel under
						// userName with an empty "pd".
						if (toAdd.owner.name.equals("adv")) {
							XmlElement request = new XmlElement();
							request.name = "4";
							request.tag = "m";
							request.setAttribute("to", toAdd.owner.getAttribute("id"));
							request.setAttribute("bd", "request");
							MessageHub.send(request);
							System.out.println(request);
						}
						if (toAdd.owner.name.equals("VM")) {
							// Requests page 0 of the category named by the id and remembers it in
							// currentCategory.
							if ("0".equals(toAdd.owner.getAttribute("ic"))) {
								XmlElement category = new XmlElement();
								category.name = "5";
								category.tag = "ls";
								category.setAttribute("to", toAdd.owner.getAttribute("id"));
								category.setAttribute("bd", "request");
								category.setAttribute("pg", "0");
								category.setAttribute("cat", toAdd.owner.getAttribute("id"));
								currentCategory = toAdd.owner.getAttribute("id");
								MessageHub.send(category);
							}
							if ("1".equals(toAdd.owner.getAttribute("ic"))) {
								XmlElement category = new XmlElement();
								category.name = "9";
								category.tag = "ls";
								// Drops the first character of the id, so an id "c7" would be sent
								// as category "7".
								category.setAttribute("cat", toAdd.owner.getAttribute("id").substring(1));
								MessageHub.send(category);
							}

							if ("2".equals(toAdd.owner.getAttribute("ic"))) {
								XmlElement category = new XmlElement();
								category.name = "10";
								category.tag = "ls";
								category.setAttribute("cat", toAdd.owner.getAttribute("id").substring(1));
								MessageHub.send(category);
							}

							if ("3".equals(toAdd.owner.getAttribute("ic"))) {
								XmlElement category = new XmlElement();
								category.name = "11";
								category.tag = "ls";
								category.setAttribute("cat", toAdd.owner.getAttribute("id").substring(1));
								MessageHub.send(category);
								session.openUrl("http://www.adfeed.example/ads/rss/feed.html");
							}

						}
						if (toAdd.owner.name.equals("IRC")) {
							if (toAdd.owner.tag.equals("rq")) {
								if (toAdd.owner.getAttribute("done").equals("1")) {
									XmlElement questionReplied = new XmlElement();
									questionReplied.name = "12";
									questionReplied.setAttribute("no", toAdd.owner.getAttribute("no"));
									questionReplied.setAttribute("qt", toAdd.owner.getAttribute("qt"));
									questionReplied.tag = "qp";
									MessageHub.send(questionReplied);
								}
							} else {
								XmlElement login = new XmlElement();
								login.name = "6";
								login.tag = "lin";
								login.setAttribute("ch", toAdd.owner.getAttribute("id"));
								login.setAttribute("un", userName);
								login.setAttribute("pd", "");
								MessageHub.send(login);
							}
						}

						if (currentIndex != 0) {
							selectLastItem((ChatRoom) tabs.elementAt(currentIndex));
						}
						break;
					}
				}
				// Reached only for rows that are neither String nor ChatRoom, which are
				// ignored.
				return;
			}
			if (((String) contactRows.elementAt(itemIndex)).equals("AVA")) {
				avaActive = true;
				// Shifts avatarIndex back by 5 and wraps it by 22. For example, avatarIndex 2
				// gives 19 and avatarIndex 9 gives 4.
				if ((avatarIndex - 5) < 0) {
					carouselStart = 22 + (avatarIndex - 5);
				} else {
					carouselStart = avatarIndex - 5;
				}
			}
			// Because "AVA" does not start with '>', that row also reaches the expand and collapse
			// branch below.
			if (((String) contactRows.elementAt(itemIndex)).charAt(0) == '>') {
				if (((String) contactRows.elementAt(itemIndex)).substring(1)
						.equals("What are you doing right now?")) {
					// Sends an "ls" request for pageNumber and an "orq" request, both named "7",
					// before switching to state 26.
					XmlElement ls = new XmlElement();
					ls.name = "7";
					ls.tag = "ls";
					ls.setAttribute("pg", pageNumber + "");

					MessageHub.send(ls);

					XmlElement orq = new XmlElement();
					orq.name = "7";
					orq.tag = "orq";

					MessageHub.send(orq);
					setState((byte) 26);
				}
				if (((String) contactRows.elementAt(itemIndex)).substring(1).equals("Feedback")) {
					openFeedback();
				}
				if (((String) contactRows.elementAt(itemIndex)).substring(1).equals("Annoucements")) {
					announcementsCollapsed = !announcementsCollapsed;
				}
			} else {
				if (collapsedItems.contains(contactRows.elementAt(itemIndex))) {
					// expand
					if (((String) contactRows.elementAt(itemIndex)).charAt(0) == '#') {
						conversationsShown = true;
						return;
					}
					collapsedItems.removeElement(contactRows.elementAt(itemIndex));
					collapsedItems.trimToSize();
				} else {
					if (((String) contactRows.elementAt(itemIndex)).charAt(0) == '#') {
						conversationsShown = !conversationsShown;
						return;
					}
					// collapse
					if (((String) contactRows.elementAt(itemIndex)).charAt(0) == '@') {
						// The stored key keeps the name before " (" and the text after '~'. The
						// raw row text never equals this key, so toggling is decided on the key.
						String groupKey = "@";

						groupKey += ((String) contactRows.elementAt(itemIndex))
								.substring(1, ((String) contactRows.elementAt(itemIndex)).indexOf("(") - 1);
						groupKey += "(~";
						groupKey += ((String) contactRows.elementAt(itemIndex))
								.substring(((String) contactRows.elementAt(itemIndex)).indexOf("~") + 1);

						if (collapsedItems.contains(groupKey)) {
							collapsedItems.removeElement(groupKey);
							collapsedItems.trimToSize();
						} else {
							collapsedItems.addElement("@"
									+ ((String) contactRows.elementAt(itemIndex))
											.substring(1, ((String) contactRows.elementAt(itemIndex)).indexOf("(") - 1)
									+ "(~" + ((String) contactRows.elementAt(itemIndex))
											.substring(((String) contactRows.elementAt(itemIndex)).indexOf("~") + 1));
						}

					} else {
						collapsedItems.addElement(contactRows.elementAt(itemIndex));
					}

				}
			}

			break;

		// menuSelection 1 makes the next confirm in handleImMenuKey open the Yahoo account. The
		// avatar timer starts the same way as for the "AVA" row.
		case Canvas.KEY_NUM1: {
			menuSelection = 1;
			Object selected = contactRows.elementAt(itemIndex);
			if (selected instanceof ChatRoom) {
				ChatRoom room = (ChatRoom) selected;
				if (room.owner.name.equals("adv")) {
					room.owner.name.equals("VM");
				}
			}
			setState((byte) 5);
			avaActive = true;
			if ((avatarIndex - 5) < 0) {
				carouselStart = 22 + (avatarIndex - 5);
			} else {
				carouselStart = avatarIndex - 5;
			}
			break;
		}
		case Canvas.KEY_NUM3:
			setState((byte) 12);
			menuSelection = 0;
			selectedIndex = 0;
			showAccountInfo();
			break;
		case Canvas.KEY_NUM4:
			setState((byte) 12);
			menuSelection = 1;
			selectedIndex = 1;
			showAccountInfo();
			break;
		// menuSelection 2 lets a menu confirm trigger the account switch. A ChatRoom row moves
		// on to state 21 instead of 11.
		case Canvas.KEY_NUM2:
			setState((byte) 11);
			menuSelection = 2;
			if (this.contactRows.elementAt(itemIndex) instanceof ChatRoom) {
				setState((byte) 21);
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Builds a fresh form on every call, so earlier input is discarded. The loop is stopped and
	 * the state set to 27 before the display switches, and any failure is only printed.
	 */
	private void openFeedback() {
		try {
			feedbackForm = new Form("Feedback");
			// Each field accepts up to 25 characters, and constraint 0 is TextField.ANY.
			modelField = new TextField("Model/Type:", "", 25, TextField.ANY);
			emailField = new TextField("E-Mail", "", 25, TextField.ANY);
			feedbackField = new TextField("Feedback", "", 25, TextField.ANY);
			primaryCommand = new Command("Send", Command.OK, 2);
			backCommand = new Command("Back", Command.BACK, 2);

			feedbackForm.append(modelField);
			feedbackForm.append(emailField);
			feedbackForm.append(feedbackField);
			feedbackForm.addCommand(backCommand);
			feedbackForm.addCommand(primaryCommand);
			feedbackForm.setCommandListener(this);
			stopLoop();
			setState((byte) 27);
			Display.getDisplay(midlet).setCurrent(feedbackForm);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void collapseSelectedGroup() {
		// For example, with a 14-pixel font the header area is 36. A 320-pixel canvas then fits
		// (320 - 14 - 2 - 36) / 18 = 14 rows.
		int headerArea =
				bodyFont.getHeight() + 4 + 2 + bodyFont.getHeight() + 2;
		this.visibleRows =
				(this.getHeight() - bodyFont.getHeight() - 2 - headerArea) / (bodyFont.getHeight() + 4);

		// With tabs open, shown conversations are hidden again and the selection goes to the top.
		// Otherwise item 0 has nothing to collapse. With no tabs, the search below always runs.
		if (!this.tabs.isEmpty()) {
			if (conversationsShown) {
				if (itemIndex < this.tabs.size()) {
					conversationsShown = false;
					firstVisibleRow = 0;
					cursorRow=0;
					itemIndex=0;
					return;
				}
			} else {
				if (itemIndex == 0) {
					return;
				}
			}
		}
		System.out.println("Conv " + this.tabs.size());
		if (this.contactRows.elementAt(itemIndex) instanceof ChatRoom) {
			String group, service;
			group = ((ChatRoom) this.contactRows.elementAt(itemIndex)).owner.getAttribute("gp");
			service = ((ChatRoom) this.contactRows.elementAt(itemIndex)).owner.name;
			System.out.println(((ChatRoom) this.contactRows.elementAt(itemIndex)).owner);
			if (service.equals("adv")) {
				// "adv" sessions are matched by their "ser" attribute instead of the owner name.
				service = ((ChatRoom) this.contactRows.elementAt(itemIndex)).owner.getAttribute("ser");
			}
			for (int i = 0; i < this.contactRows.size(); i++) {
				if (this.contactRows.elementAt(i) instanceof String) {
					String row = (String) this.contactRows.elementAt(i);
					if (row.charAt(0) == '@') {
						// These loops rebuild the same text that the substrings hold: the header
						// name and the text after '~'.
						char[] groupChars = row.substring(1, row.indexOf("(") - 1).toCharArray();
						String rowGroup = "";
						for (int z = 0; z < groupChars.length; z++) {
							rowGroup += groupChars[z];
						}

						char[] serviceChars = row.substring(row.indexOf("~") + 1).toCharArray();
						String rowService = "";
						for (int z = 0; z < serviceChars.length; z++) {
							rowService += serviceChars[z];
						}
						if (rowGroup.equals(group) && rowService.equals(service)) {
							if (!collapsedItems.contains(this.contactRows.elementAt(i))) {
								collapsedItems.addElement("@"
										+ ((String) this.contactRows.elementAt(i)).substring(1,
												((String) this.contactRows.elementAt(i)).indexOf("(") - 1)
										+ "(~" + ((String) this.contactRows.elementAt(i))
												.substring(((String) this.contactRows.elementAt(i)).indexOf("~") + 1));
								System.out.println("@"
										+ ((String) this.contactRows.elementAt(i)).substring(1,
												((String) this.contactRows.elementAt(i)).indexOf("(") - 1)
										+ "(~" + ((String) this.contactRows.elementAt(i))
												.substring(((String) this.contactRows.elementAt(i)).indexOf("~") + 1));

								// Selects the header at index i. If it is above the window, the
								// window starts at it with cursorRow 0. Otherwise cursorRow is its
								// offset, e.g. firstVisibleRow 5 and i 8 give cursorRow 3.
								firstVisibleRow = (firstVisibleRow >= i ? i : firstVisibleRow);
								cursorRow = (firstVisibleRow >= i ? 0 : (i - firstVisibleRow));
								itemIndex = i;

							}
						}
					}
				}
			}
		}

	}

	private void handleConnectionScreenKey(int keyCode) {
		switch (keyCode) {
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			switch (selectedIndex) {
			case 0:
				// Toggling MSN on creates a ProfileStore for "msn", then asks for credentials if
				// they are missing. The Yahoo case does the same with "ym".
				hasMsn = !hasMsn;
				if (hasMsn) {
					new ProfileStore("msn");
					if (msnUser.equals("") || msnPassword.equals("")) {
						showAccountInfo();
					}
				}
				break;

			case 1:
				yahooEnabled = !yahooEnabled;
				if (yahooEnabled) {
					new ProfileStore("ym");
					if (yahooUser.equals("") || yahooPassword.equals("")) {
						showAccountInfo();
					}
				}
				break;

			// Row 2 opens state 25 from its top. Row 3 shows account info. Row 4 sends login
			// requests and goes to state 5.
			case 2:
				setState((byte) 25);
				lineOffset = 0;
				break;
			case 3:
				showAccountInfo();
				break;

			case 4:
				sendLoginRequests();
				setState((byte) 5);
				break;
			}
			break;
		// Builds the status from the enabled services. With both enabled the text is "Signing
		// in... MSN... & Yahoo...".
		case -6:
			setState((byte) 17);
			sendLoginRequests();
			this.statusText = "Signing in...";
			if (hasMsn) {
				this.statusText += " MSN... ";
			}
			if (yahooEnabled) {
				if (hasMsn)
					statusText += "& ";
				this.statusText += "Yahoo...";
			}
			setState((byte) 17);
			resetStatus();
			break;
		case -7:
			menuSelection = 0;
			setState((byte) 14);
			break;

		// Cycles 0→1→2→0. The up key reverses this, and values outside 0 to 2 are left unchanged.
		case Canvas.DOWN:
			switch (selectedIndex) {

			case 0:
				selectedIndex = 1;
				break;
			case 1:
				selectedIndex = 2;
				break;
			case 2:
				selectedIndex = 0;
				break;
			}

			break;
		case Canvas.UP:
			switch (selectedIndex) {
			case 0:
				selectedIndex = 2;
				break;
			case 2:
				selectedIndex = 1;
				break;
			case 1:
				selectedIndex = 0;
				break;
			}
			break;
		// Shortcut that selects Yahoo, enables it and prompts for credentials if they are missing.
		// KEY_NUM1 does the same for MSN.
		case Canvas.KEY_NUM2:
			selectedIndex = 1;
			setState((byte) 14);
			yahooEnabled = true;
			if (yahooEnabled && (yahooUser.equals("") || yahooPassword.equals(""))) {
				showAccountInfo();
				break;
			}
			break;
		case Canvas.KEY_NUM1:
			System.out.println("abc");
			selectedIndex = 0;
			setState((byte) 14);
			hasMsn = true;
			if (hasMsn && (msnUser.equals("") || msnPassword.equals(""))) {
				showAccountInfo();
				break;
			}
			break;

		}
	}

	private void handleImMenuKey(int keyCode) {
		switch (keyCode) {
		case -6:
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			// The checks run in sequence on one menuSelection value. signOutToLogin resets it to 0,
			// so the later checks do not fire in the same pass.
			if (menuSelection == 0) {
				selectedIndex = 0;
				this.showAccountInfo();
			}
			if (menuSelection == 1) {
				selectedIndex = 1;
				this.showAccountInfo();
			}
			if (menuSelection == 2) {
				// When ChatClient.httpMode is set, entry 2 edits the profile. Otherwise it
				// reloads and sends a "switch" item named "0".
				if (ChatClient.httpMode) {
					this.showEditProfile();
					return;
				}
				signOutToLogin();
				XmlElement switchRequest = new XmlElement();
				switchRequest.name = "0";
				switchRequest.tag = "switch";
				MessageHub.send(switchRequest);
			}
			if (menuSelection == 3) {
				if (ChatClient.httpMode) {
					this.quit();
					return;
				}
				this.showEditProfile();
			}
			if (menuSelection == 4) {
				this.quit();
			}
			break;
		case -7:
			setState((byte) 3);
			break;
		// Wraps upward, so from 0 it moves to menuItemCount - 1, which is 2.
		case Canvas.UP:
			if (menuSelection != 0) {
				menuSelection--;
			} else {
				menuSelection = menuItemCount - 1;
			}
			break;

		case Canvas.DOWN:

			if (menuSelection != menuItemCount - 1) {
				menuSelection++;
			} else {
				menuSelection = 0;
			}
			break;
		case Canvas.KEY_NUM2:
			selectedIndex = 1;
			setState((byte) 14);
			yahooEnabled = true;
			if (yahooEnabled && (yahooUser.equals("") || yahooPassword.equals(""))) {
				showAccountInfo();
				break;
			}
			break;
		case Canvas.KEY_NUM1:
			System.out.println("abc");
			selectedIndex = 0;
			setState((byte) 14);
			hasMsn = true;
			if (hasMsn && (msnUser.equals("") || msnPassword.equals(""))) {
				showAccountInfo();
				break;
			}
			break;

		}

	}

	/**
	 * Signs out accounts "1" to "3" and sends a "kill" item when ChatClient.httpMode is set. It
	 * then shows "Loading", clears loggedIn and enters state 1, and any exception is only printed.
	 */
	private void signOutToLogin() {

		try {

			XmlElement signOut = new XmlElement();
			signOut.name = "1";
			signOut.tag = "lou";
			MessageHub.send(signOut);
			XmlElement signOut2 = new XmlElement();
			signOut2.name = "2";
			signOut2.tag = "lou";
			MessageHub.send(signOut2);
			XmlElement signOut3 = new XmlElement();
			signOut3.name = "3";
			signOut3.tag = "lou";
			MessageHub.send(signOut3);

			if (ChatClient.httpMode) {
				XmlElement killRequest = new XmlElement();
				killRequest.name = "0";
				killRequest.tag = "kill";
				MessageHub.send(killRequest);
			}
			statusText = "Loading";
			loggedIn = false;
			setState((byte) 1);
			menuSelection = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

    /**
     * Builds the profile editor with every field prefilled from session. Because of the "" + value
     * concatenation, a null session value appears as the text "null" and not as an empty field.
     */
    private void showEditProfile() {
        System.out.println("yes I'm in...");
        // Create and display the edit profile form
        form = new Form("Edit Profiles...");
        // Create text fields for user input
        firstNameField = new TextField("First Name: ", "" + session.firstName, 25, TextField.ANY);
        lastNameField = new TextField("Last Name: ", "" + session.lastName, 25, TextField.ANY);
        profileEmailField = new TextField("E-Mail: ", "" + session.email, 25, TextField.ANY);
        cityField = new TextField("City", "" + session.city, 25, TextField.ANY);
        mobileField = new TextField("Mobile No: ", "" + session.mobileNumber, 15, TextField.PHONENUMBER);
        genderGroup = new ChoiceGroup("Gender: ", ChoiceGroup.EXCLUSIVE);
        statusGroup = new ChoiceGroup("Status: ", ChoiceGroup.EXCLUSIVE);

        primaryCommand = new Command("Update", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);

        // The DOB is parsed by hand, so year, month and day start at fallback values that stay in
        // place when the string has no dashes.
        String dataDOB = session.dateOfBirth;
        String dataYear = null;
        String dataMonth = null;
        String dataDate = null;
        int year = 2008;
        int month = 8;

        int date = 8;

        // stored date of birth is "yyyy-mm-dd"
        if (dataDOB.indexOf("-") != -1) {
            // For example, "1990-05-17" gives year 1990. The rest, "05-17", gives month 5, and the
            // part after the second dash gives date 17. If there is only one dash, only the year
            // is replaced. A part that is not numeric makes Integer.parseInt throw
            // NumberFormatException out of this method.
            dataYear = dataDOB.substring(0, dataDOB.indexOf("-"));
            year = Integer.parseInt(dataYear);

            String monthAndDay = dataDOB.substring(dataDOB.indexOf("-") + 1);
            if (monthAndDay.indexOf("-") != -1) {
                dataMonth = monthAndDay.substring(0, monthAndDay.indexOf("-"));
                month = Integer.parseInt(dataMonth);

                String dayPart = monthAndDay.substring(monthAndDay.indexOf("-") + 1);

                dataDate = dayPart.substring(0);
                date = Integer.parseInt(dataDate);
            }
            System.out.println(dataDOB + " " + year + " " + month + " " + date);
        }
        dobField = new DateField("DOB (dd-mm-yyyy): ", DateField.DATE);

        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, year);
            // Calendar months start at zero, so the parsed month 5 is set as index 4, which is
            // May.
            c.set(Calendar.MONTH, month - 1);
            c.set(Calendar.DATE, date);
            // Any failure while setting the date, including an out-of-range value, is caught, and
            // the DateField keeps its default.
            dobField.setDate(c.getTime());
        } catch (Throwable e) {
            // keep the field's default date
        }

        // The logo in icons[3] is centred at the top, with a line break after it so the fields
        // start below it.
        form.append(new ImageItem("", icons[3], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        // Add text fields to the form
        form.append(cityField);
        form.append(mobileField);
        form.append(firstNameField);
        form.append(lastNameField);
        genderGroup.append("Female", null);
        genderGroup.append("Male", null);
        System.out.println("" + session.gender);
        // Only the exact spellings "Female"/"female" and "Male"/"male" preselect a choice; any
        // other text leaves the group as the device initialises it. session.gender must not be
        // null here.
        if (session.gender.equals("Female") || session.gender.equals("female")) {
            genderGroup.setSelectedIndex(0, true);
        }
        if (session.gender.equals("Male") || session.gender.equals("male")) {
            genderGroup.setSelectedIndex(1, true);
        }
        form.append(genderGroup);
        // The relationship status is not preset from session, so the user chooses it again each
        // time.
        statusGroup.append("Single", null);
        statusGroup.append("In a Relationship", null);
        statusGroup.append("Married", null);
        form.append(statusGroup);
        form.append(dobField);
        form.append(profileEmailField);

        // Add commands to the form
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);

        // Set up the display and state
        stopLoop();
        if (ChatCanvas.this.screenMode == 14) {
            setState((byte) 29);
        } else {
            setState((byte) 31);
        }
        Display.getDisplay(midlet).setCurrent(form);

    }

    /**
     * Shows one phone-number field, up to 32 characters. The number stays in invitePhoneField for
     * the listener to read after OK or Back.
     */
    private void showInviteForm() {
        //invite Frenz
        form = new Form("Invite Frenz");
        invitePhoneField = new TextField("Phone No", null, 32, TextField.PHONENUMBER);
        form.append(invitePhoneField);
        primaryCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(form);

    }

    private void showAccountInfo() {
        //AccountInfo
        form = new Form("Account Info");
        // Row 0 prefills the msnUser/msnPassword pair and row 1 prefills yahooUser/yahooPassword.
        // For any other row, the fields built last time are appended again.
        if (selectedIndex == 0) {
            usernameField = new TextField("Username: ", msnUser, 30, TextField.URL);
            passwordField = new TextField("Password: ", msnPassword, 30, TextField.PASSWORD);
        }
        if (selectedIndex == 1) {
            usernameField = new TextField("Username: ", yahooUser, 30, TextField.URL);
            passwordField = new TextField("Password: ", yahooPassword, 30, TextField.PASSWORD);
        }
        form.append(usernameField);
        form.append(passwordField);
        
        primaryCommand = new Command("OK", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(form);

    }

    /**
     * Handles keys on the login screen. UP/DOWN move the focus and the two negative soft-key codes
     * log in or cancel. KEY_STAR opens registration, and any other key edits the focused row.
     */
    private void handleLoginFormKey(int keyCode) {
        switch (keyCode) {
            case Canvas.DOWN:
                // Moving down from the last row wraps to row 0.
                if (selectedIndex < fieldCount - 1) {
                    ++selectedIndex;
                    return;
                }
                selectedIndex = 0;
                return;
            case Canvas.UP:
                if (selectedIndex > 0) {
                    --selectedIndex;
                    return;
                }
                // Moving up from row 0 wraps to the last row.
                selectedIndex = fieldCount - 1;
                return;
            case -6: // softkey 1
                // A login is sent only when both username and password are non-empty. Otherwise
                // the key falls through and nothing changes.
                if (!userName.equals("") && !password.equals("")) {
                    startLogin();
                    return;
                }
                break;
            case -7: // softkey 2
                // Cancelling turns keep-alive off before changing to state 4, the same state that
                // showRegisterForm sets.
                ChatClient.keepAliveEnabled = false;
                setState((byte) 4);
                break;
            case KEY_STAR:
                System.out.println("yeah");
                showRegisterForm();
                break;
            default:
                // Rows 0 and 1 each open a 20-character TextBox holding the current value. The
                // shared okCommand/cancelCommand objects are attached, so the listener gets the
                // same command instances from both boxes.
                if (selectedIndex == 0) {
                    form = new Form("Username: ");
                    inputBox = new TextBox("Username: ", userName, 20, TextField.ANY);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(cancelCommand);
                    inputBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(inputBox);

                }
                if (selectedIndex == 1) {
                    inputBox = new TextBox("Password: ", password, 20, TextField.PASSWORD);
                    inputBox.addCommand(okCommand);
                    inputBox.addCommand(cancelCommand);
                    inputBox.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(inputBox);

                }
                // Row 2 is the registration entry, which is also reachable with KEY_STAR.
                if (selectedIndex == 2) {
                    showRegisterForm();
                    return;
                }
                break;

        }
    }

    /**
     * Empty override, so key releases cause no action.
     */
    public final void keyReleased(int keyCode) {
    }

    /**
     * Draws a mutable image into icons[tileId]. The top half is filled with a flat green, then
     * shaded rows from blendColor(black, white, level) are drawn starting at y = 2, with the level
     * starting at 50 and decreasing per row.
     */
    private void createGradientImage(int tileId, int width, int height) {
        icons[tileId] = Image.createImage(width, height);
        Graphics graphics = icons[tileId].getGraphics();
        graphics.setColor(0xD1F696);
        graphics.fillRect(0, 0, width, height / 2);
        // Draw the shaded lines below
        int level = 50;

        int y = 0;
        int inset = 2;
        // Integer division sets how fast the level falls. For height 26 the step is 50 / 26 = 1,
        // so the levels run 50, 49, and so on. For height 10 the step is 5, reaching 0 on the
        // tenth row. Heights above 50 would give 0, so the step is raised to 1.
        int decrement = level / height;
        if (decrement < 1) {
            decrement = 1;
        } // ensure at least 1

        // Main gradient drawing loop
        y += 2;
        for (int i = 0; i < height; i++) {
            // Set the blended color for the current line
            graphics.setColor(blendColor(0x000000, 0xFFFFFF, level));

            // Fill the current line with the calculated color
            graphics.fillRect(inset, y, width - (inset * 2), 1);

            // Move to the next line
            y++;
            // The level is clamped at 0, so rows after it runs out keep the darkest blend instead
            // of passing a negative level.
            level -= decrement;

            // Clamp at zero
            if (level < 0) {
                level = 0;
            }

            // Shrink the side inset on the first lines
            if (inset > 0) {
                // The side inset is 2 px on the first shaded row, 1 px on the second, and 0 after
                // that. The flat fill shows in those corner pixels, which rounds the top edge.
                inset--;
            }
        }
    }

    /**
     * Loads the 29 PNG icons and both sprite helpers, then builds slots 29 to 32 from the tile and
     * font sizes. An IOException stops loading at the failing step, leaves the later slots null
     * and only prints the stack trace.
     */
    private void loadImages() {
        try {
            for (int index = 0; index < 29; index++) {
                icons[index] = Image.createImage("/" + index + ".png");
            }
            iconDrawer = new SizedTiledImage("/eIcon.png");
            avatarDrawer = new AvatarSprite();

            int tileHeight = SizedTiledImage.tileHeight();
            // The width of the text "WWWWWWW.." in the body font plus 4 px gives the width of
            // gradient slot 30. Slot 29 uses a fixed width of 18 px, and both use the tile height.
            int adjustedWidth = bodyFont.stringWidth("WWWWWWW..") + 4;
            createGradientImage(29, 18, tileHeight);
            createGradientImage(30, adjustedWidth, tileHeight);

            // Slot 31 starts just after the icon tile and ends 10 px from the right edge. For
            // example, a 176 px screen with 16 px tiles gives groupBarLeft = 18 and groupBarRight =
            // 166, so the box is 148 px wide and one font height plus 3 px tall.
            int groupBarLeft = 4 + SizedTiledImage.tileWidth() - 2;
            int groupBarHeight = bodyFont.getHeight() + 4 - 1;
            int groupBarRight = (getWidth() - (6) + 1) - 5;

            createGroupBarImage(31, groupBarRight - groupBarLeft, groupBarHeight);

            // Slot 32 is the screen width minus 7, passed on 2 px narrower, so a 176 px screen
            // gives 167 px. Its height is the font height plus 4.
            int sectionBarWidth = (getWidth() - (6) + 1) - 5 + 3;
            int sectionBarHeight = bodyFont.getHeight() + 4;
            createSectionBarImage(32, sectionBarWidth - 2, sectionBarHeight);
            // Recomputed now that the real tile height is known: 4 + font height + 4 + tile
            // height.
            headerHeight = 4 + bodyFont.getHeight() + 2 + 2 + SizedTiledImage.tileHeight();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows an empty registration form with the same layout as the profile editor, plus username
     * and password and without the city field. It sets state 4 before showing the form.
     */
    private void showRegisterForm() {
        // Create and display the registation form
        form = new Form("Registration");
        // Create text fields for user input
        usernameField = new TextField("Username: ", "", 25, TextField.URL);
        passwordField = new TextField("Password: ", "", 25, TextField.PASSWORD);
        firstNameField = new TextField("First Name: ", "", 25, TextField.ANY);
        lastNameField = new TextField("Last Name: ", "", 25, TextField.ANY);
        profileEmailField = new TextField("E-Mail: ", "", 25, TextField.ANY);
        mobileField = new TextField("Mobile No: ", "", 15, TextField.PHONENUMBER);
        genderGroup = new ChoiceGroup("Gender: ", ChoiceGroup.EXCLUSIVE);
        statusGroup = new ChoiceGroup("Status: ", ChoiceGroup.EXCLUSIVE);
        primaryCommand = new Command("Register", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        dobField = new DateField("DOB (dd-mm-yyyy): ", DateField.DATE);
        form.append(new ImageItem("", icons[3], ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        // Add text fields to the form
        form.append(usernameField);
        form.append(passwordField);
        form.append(mobileField);
        form.append(firstNameField);
        form.append(lastNameField);
        genderGroup.append("Female", null);
        genderGroup.append("Male", null);
        form.append(genderGroup);
        statusGroup.append("Single", null);
        statusGroup.append("In a Relationship", null);
        statusGroup.append("Married", null);
        form.append(statusGroup);
        form.append(dobField);
        form.append(profileEmailField);

        // Add commands to the form
        primaryCommand = new Command("Register", Command.OK, 2);
        backCommand = new Command("Back", Command.BACK, 2);
        form.addCommand(backCommand);
        form.addCommand(primaryCommand);
        form.setCommandListener(this);

        // Set up the display and state
        stopLoop();
        setState((byte) 4);
        Display.getDisplay(midlet).setCurrent(form);

    }

    /**
     * Draws icons[index] as is, so the slot must already be loaded.
     */
    private static void drawSprite(Graphics g, int index, int x, int y, int anchor) {
        g.drawImage(icons[index], x, y, anchor);
    }

    /**
     * Centres a fixed-height block vertically. For example, with a 220 px screen, a 60 px logo, 14
     * px font and 10 px icons 5 and 1, totalHeight is 62 + 16 + 12 + 12 + 8 = 110, so startY is 55
     * and the logo is drawn at y = 59.
     */
    private void paintRegistering(Graphics g) {
        // Calculate total content height (sum of all elements)
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2;

        totalHeight += 8; // extra spacing

        int startY = (getHeight() - totalHeight) / 2;

        // Clear background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw app icon
        drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, startY + 4, Graphics.LEFT | Graphics.TOP);

        // Draw registration status below
        g.setColor(0x000000);
        g.setFont(bodyFont);
        int statusWidth = bodyFont.stringWidth(statusText);
        g.drawString(statusText,
                (getWidth() - statusWidth) / 2,
                startY + 4 + icons[3].getHeight() + 2,
                Graphics.LEFT | Graphics.TOP);

        // Draw loading sprites until registered
        if (!registered) {
            // Eight copies of icon 0 are spaced one icon width plus 8 px apart and centred as a
            // group. With 10 px icons on a 176 px screen, each slot is 18 px and the row is 144
            // px, so it starts at x = 16.
            int spriteY = startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
            for (int i = 0; i < 8; i++) {
                drawSprite(g, 0, i * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                        spriteY, Graphics.LEFT | Graphics.TOP);
            }
            // The active dot is icon 5, drawn over slot loadingFrame. For example, loadingFrame 3
            // gives x = 3 * 18 + 16 = 70.
            drawSprite(g, 5, loadingFrame * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                    spriteY, Graphics.LEFT | Graphics.TOP);
        }

        // Draw header
        drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw bottom statusbar
        drawBottomBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Draw title text
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Registering",
                (getWidth() - titleFont.stringWidth("Registering")) / 2,
                1, Graphics.LEFT | Graphics.TOP);

        // Draw the new account's credentials if registered
        System.out.println(registered + " Enable Key");
        // Once registered is set, the credentials take the place of the progress row, one under
        // the other, and an OK footer is drawn. Keep-alive is cleared on every repaint while this
        // holds.
        if (registered) {
            g.setColor(0x000000);
            g.setFont(bodyFont);
            String usernameDisplay = "Username: " + userName;
            String passwordDisplay = "Password: " + password;

            int userWidth = bodyFont.stringWidth(usernameDisplay);
            int passWidth = bodyFont.stringWidth(passwordDisplay);

            g.drawString(usernameDisplay,
                    (getWidth() - userWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);

            g.drawString(passwordDisplay,
                    (getWidth() - passWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);

            drawFooter(g, "OK", null);
            ChatClient.keepAliveEnabled = false;
        }
    }

    /**
     * Draws the authenticating screen using the same centred layout as paintRegistering. Screen 20
     * shows message and statusText 20 px apart with no progress row and download footers. Any
     * other screen shows statusText, the progress row and one right-hand footer.
     */
    private void paintAuthenticating(final Graphics g, final int screen) {
        // Calculate total content height (sum of all elements)
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2;

        totalHeight += 8; // extra spacing

        int startY = (getHeight() - totalHeight) / 2;

        // Clear background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw app icon
        drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, startY + 4, Graphics.LEFT | Graphics.TOP);

        // Message text
        g.setColor(0x000000);
        g.setFont(bodyFont);
        if (screen == 20) {
            int messageWidth = bodyFont.stringWidth(message);
            g.drawString(message,
                    (getWidth() - messageWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        if (screen == 20) {
            int statusWidth = bodyFont.stringWidth(statusText);
            g.drawString(statusText,
                    (getWidth() - statusWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2 + 20,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            int statusWidth = bodyFont.stringWidth(statusText);
            g.drawString(statusText,
                    (getWidth() - statusWidth) / 2,
                    startY + 4 + icons[3].getHeight() + 2,
                    Graphics.LEFT | Graphics.TOP);
        }

        // Draw loading sprites except on screen 20
        if (screen != 20) {
            int spriteY = startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
            for (int i = 0; i < 8; i++) {
                drawSprite(g, 0, i * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                        spriteY, Graphics.LEFT | Graphics.TOP);
            }
            drawSprite(g, 5, loadingFrame * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                    spriteY, Graphics.LEFT | Graphics.TOP);
        }

        // Draw header
        drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw bottom statusbar
        drawBottomBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Draw title text
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Authenticating",
                (getWidth() - titleFont.stringWidth("Authenticating")) / 2,
                1, Graphics.LEFT | Graphics.TOP);

        // Draw the footer for the screen
        if (screen == 20) {
            // updateType must be set before a screen-20 paint, because equals is called on it.
            // The value "3" removes the Continue option, leaving only Download.
            if (updateType.equals("3")) {
                drawFooterBar(g, "Download", null, null); // Only download option
            } else {
                drawFooterBar(g, "Download", null, "Continue"); // Download and continue
            }
        } else {
            if (screen == 0) {
                drawFooterBar(g, null, null, "Quit");
            } else if (!ChatClient.httpMode && screen == 17) {
                drawFooterBar(g, null, null, "Back");
            } else {
                drawFooterBar(g, null, null, "Quit");
            }
        }
    }

    /**
     * Shows the same centred logo, status text and progress row as the registering screen, with
     * the fixed title "Signing Out" and no footer.
     */
    private void paintSigningOut(final Graphics g) {
        // Calculate total content height (sum of all elements)
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2;

        totalHeight += 8; // extra spacing

        int startY = (getHeight() - totalHeight) / 2;

        // Clear background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw app icon
        drawSprite(g, 3, (getWidth() - icons[3].getWidth()) / 2, startY + 4, Graphics.LEFT | Graphics.TOP);

        // Draw sign out status below
        g.setColor(0x000000);
        g.setFont(bodyFont);
        int statusWidth = bodyFont.stringWidth(statusText);
        g.drawString(statusText,
                (getWidth() - statusWidth) / 2,
                startY + 4 + icons[3].getHeight() + 2,
                Graphics.LEFT | Graphics.TOP);

        // Draw loading sprites
        int spriteY = startY + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
        for (int i = 0; i < 8; i++) {
            drawSprite(g, 0, i * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                    spriteY, Graphics.LEFT | Graphics.TOP);
        }
        drawSprite(g, 5, loadingFrame * (icons[0].getWidth() + 8) + (getWidth() - (icons[0].getWidth() + 8) * 8) / 2,
                spriteY, Graphics.LEFT | Graphics.TOP);

        // Draw header
        drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw bottom statusbar
        drawBottomBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Draw title text
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Signing Out",
                (getWidth() - titleFont.stringWidth("Signing Out")) / 2,
                1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Paints a bar whose top 40% is flat at blend level 70. The rows below start at level 100 and
     * drop by 2 per row. For example, height 18 gives 7 flat rows and 11 shaded rows with levels
     * from 100 down to 80.
     */
    private void drawGradientBox(final Graphics g, int x, int y, final int width, final int height) {
        int level = 100;          // Initial blend level
        int lineY = y;
        int firstSectionHeight = (height * 40) / 100; // 40% for the first section

        // Draw the upper section
        g.setColor(blendColor(0x000000, 0xFFFFFF, 70));
        g.fillRect(x, lineY, width, firstSectionHeight);

        // Update Y position for the remaining sections
        lineY += firstSectionHeight;

        // Draw the rest of the shade lines
        for (int i = 0; i < height - firstSectionHeight; i++) {
            g.setColor(blendColor(0x000000, 0xFFFFFF, level));
            g.fillRect(x, lineY, width, 1);

            lineY++;
            level -= 2; // Gradually change the shade line by line
        }

        // Draw a border around the entire box
        g.setColor(0x000000);
        // drawRect covers one pixel more than its width and height arguments, so passing width - 1
        // and height - 1 frames exactly the filled area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Passes its arguments straight to drawGradientBox, so the header looks the same as the bottom
     * bar.
     */
    private void drawTopBar(Graphics g, int x, int y, int width, int height) {
        // Draw header with gradient
        drawGradientBox(g, x, y, width, height);
    }

    /**
     * Uses drawGradientBox just as drawTopBar does. The callers place it so its top edge sits one
     * body-font height plus 4 px above the screen bottom.
     */
    private void drawBottomBar(Graphics g, int x, int y, int width, int height) {
        // Draw bottom bar with gradient
        drawGradientBox(g, x, y, width, height);
    }

    /**
     * Every row's y is built from the same base, icons[4].getHeight() + 4 + 3 +
     * icons[3].getHeight() + 2. If icons[4] is 20 px and icons[3] is 40 px, the base is 69, so the
     * ID label sits at 69 and its box at 69 + font height + 2. drawButtonFocus repeats these sums,
     * so a layout change must be made in both methods.
     */
    private void paintLogin(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(Colors.gray);
        drawTopBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
        graphics.setFont(titleFont);
        graphics.setColor(0xffffff);
        graphics.drawString("Login BeoFrenz", (getWidth() - titleFont.stringWidth("Login BeoFrenz")) / 2,
                1, Graphics.TOP | Graphics.LEFT);
        // The anchor is the top left, so the x computed here is the logo's left edge.
        drawSprite(graphics, 3, (getWidth() - icons[3].getWidth()) / 2, 1 + icons[4].getHeight() + 4 + 2, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.setFont(bodyFont);
        graphics.drawString("BeoFrenz ID:", 4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);
        graphics.drawString(userName, 8, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("Password: ", 4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);
        String masked = "";

        // Draws one asterisk per character so the password length shows but not its text, for
        // example "abc" becomes "***".
        for (int i = 0; i < password.length(); ++i) {
            masked = (new StringBuffer()).append(masked).append("*").toString();
        }

        graphics.drawString(masked, 8, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 1 + 2, Graphics.TOP | Graphics.LEFT);
        // The Register button is drawn only when the screen has three focusable fields.
        if (fieldCount == 3) {
            drawButton(graphics, "Register", (getWidth() - bodyFont.stringWidth("Register") + 6) / 2,
                    icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + 4, bodyFont.stringWidth("Register") + 6, bodyFont.getHeight() + 2);
        }

        drawButtonFocus(graphics, selectedIndex);
        drawFooterBar(graphics, "Login", null, "Options");
    }

    /**
     * Draws a black outline one pixel outside the box for the given field: 0 is the ID box, 1 the
     * password box, 2 the Register button. Any other value draws nothing. The y sums copy those in
     * paintLogin.
     */
    private void drawButtonFocus(Graphics graphics, int focus) {
        graphics.setColor(0);
        if (focus == 0) {
            graphics.drawRect(3, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 - 1, getWidth() - 4 - 4 + 2, bodyFont.getHeight() + 2 + 2 + 2);
        }

        if (focus == 1) {
            graphics.drawRect(3, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 - 1, getWidth() - 4 - 4 + 2, bodyFont.getHeight() + 2 + 2 + 2);
        }

        if (focus == 2) {
            graphics.drawRect((getWidth() - bodyFont.stringWidth("Register") + 6) / 2 - 1, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + 4 - 1, bodyFont.stringWidth("Register") + 6 + 2, bodyFont.getHeight() + 2 + 2);
        }

    }

    /**
     * The thumb moves in equal steps over the track, which runs from headerHeight to the footer.
     * With a height of 320 and a 14 px font, bottom is 320 - 14 - 2 - 10 = 294 and range is 294 -
     * 46 = 248. With five items the step is 62, so itemIndex 2 puts the thumb at 46 + 124 = 170.
     * The divisor is size - 1, so the caller must make sure there are at least two items.
     */
    private void drawScrollbar(Graphics graphics) {
        int top = headerHeight;
        int bottom = getHeight() - bodyFont.getHeight() - 2 - 10;
        int range = bottom - top;
        int step = range / (contactRows.size() - 1);
        int thumbY = top + itemIndex * step;
        graphics.setColor(16285707);
        graphics.fillRect(getWidth() - 6, thumbY, 4, 10);
    }

    /**
     * Paints the tab strip below the title bar. Unselected tabs are 20 px wide and show an icon.
     * The selected tab grows over several paints to its full width: tabWidth for a ChatRoom,
     * the width of "Beo" plus 4 for a String. The selected tab also shows the contact name.
     */
    private void paintTabStrip(Graphics graphics) {
        int x = 4;
        int right = getWidth() - 4;
        int top = 1 + bodyFont.getHeight() + 2 + 2;
        int rowHeight = SizedTiledImage.tileHeight();
        int tabWidth = bodyFont.stringWidth("WWWWWWW..") + 4;
        // Counts how many 18 px slots fit, for example a 240 px screen gives right 236 and (236 -
        // 4) / 18 = 12 tabs.
        int visibleCount = (right - 4) / 18;
        int labelWidth = bodyFont.stringWidth("Beo") + 4;
        // Reserves room for the wide selected tab. If tabWidth is 70, margin is 70 / 18 + 2 = 5,
        // so the strip scrolls right once currentIndex passes firstVisibleTab + 7.
        int margin = tabWidth / 18 + 1 + 1;
        int bottom = top + rowHeight;
        graphics.setColor(13760150);
        graphics.fillRect(0, top - 2, getWidth(), rowHeight + 1 + 2);
        // Clips tab drawing to the strip, leaving out the 8 px scrollbar column on the right. The
        // clip is reset to the whole screen after the loop.
        graphics.setClip(0, top - 1, getWidth() - 8, rowHeight + 2);
        if (currentIndex < firstVisibleTab || currentIndex > firstVisibleTab + visibleCount - margin) {
            if (currentIndex > firstVisibleTab + visibleCount - margin) {
                ++firstVisibleTab;
            }

            if (currentIndex < firstVisibleTab) {
                --firstVisibleTab;
            }
        }

        // The first tab is drawn 4 px further right, which leaves room for the icons[11] marker
        // drawn at x 1 after the loop.
        if (currentIndex == 0) {
            x = 8;
        }

        // Stops at the end of tabs as well as at the visible count, so a short list draws
        // fewer tabs.
        for (int index = firstVisibleTab; index < firstVisibleTab + visibleCount && index < tabs.size(); ++index) {
            if (tabs.elementAt(index) instanceof String) {
                if (index == currentIndex) {
                    int growStep = labelWidth / 2;
                    if (animatedTab != currentIndex) {
                        animatedTab = currentIndex;
                        animWidth = labelWidth / 2;
                        animStep = 0;
                    } else if (!animationDone) {
                        if (animWidth > labelWidth) {
                            animationDone = true;
                            animWidth = labelWidth;
                        } else if (animStep > 18) {
                            animWidth += growStep;
                            animStep = 0;
                        } else {
                            ++animStep;
                        }
                    } else {
                        animWidth = labelWidth;
                    }

                    graphics.setColor(16777215);
                    graphics.setColor(0);
                    x += animWidth + 2;
                } else {
                    graphics.setColor(blendColor(Colors.gray, 16777215, 70));
                    x += 20;
                }
            }

            if (tabs.elementAt(index) instanceof ChatRoom) {
                // Example with tabWidth 70: the width starts at 23 and grows by 23 every 20
                // paints, to 46, 69 and then 92. Because 92 is over 70, the next paint clamps it
                // to 70 and sets animationDone.
                if (index == currentIndex) {
                    int growStep = tabWidth / 3;
                    if (animatedTab != currentIndex) {
                        animatedTab = currentIndex;
                        animWidth = tabWidth / 3;
                        animStep = 0;
                    } else if (!animationDone) {
                        if (animWidth > tabWidth) {
                            animationDone = true;
                            animWidth = tabWidth;
                        } else if (animStep > 18) {
                            animWidth += growStep;
                            animStep = 0;
                        } else {
                            ++animStep;
                        }
                    } else {
                        animWidth = tabWidth;
                    }

                    drawHighlightFade(graphics, x, top, animWidth, rowHeight);
                    graphics.setColor(16777215);
                    graphics.setColor(0);
                    int textOffset = (rowHeight - bodyFont.getHeight()) / 2;
                    XmlElement owner = ((ChatRoom) tabs.elementAt(index)).owner;
                    ((ChatRoom) tabs.elementAt(index)).changed = false;
                    String name = owner.getAttribute("n");
                    int nameX;
                    // Names over 7 characters are cut to 7 and given "..", for example
                    // "abcdefghij" becomes "abcdefg..". The text is centred inside tabWidth, not
                    // inside the animated width.
                    if (name.length() > 7) {
                        nameX = (tabWidth - bodyFont.stringWidth((new StringBuffer()).append(name.substring(0, 7)).append("..").toString())) / 2;
                        graphics.drawString((new StringBuffer()).append(name.substring(0, 7)).append("..").toString(), x + nameX, top + textOffset, 0);
                    } else {
                        nameX = (tabWidth - bodyFont.stringWidth(name)) / 2;
                        graphics.drawString(name, x + nameX, top + textOffset, 0);
                    }

                    x += animWidth + 2;
                } else {
                    drawTabBackground(graphics, x, top);
                    graphics.setColor(blendColor(Colors.gray, 16777215, 70));
                    ChatRoom chat = (ChatRoom) tabs.elementAt(index);
                    XmlElement owner = ((ChatRoom) tabs.elementAt(index)).owner;
                    // Centres a 16 px icon vertically in the row.
                    int iconY = (rowHeight - 16) / 2;
                    boolean visible;
                    // unread sessions blink: the icon is shown every other frame
                    if (chat.changed) {
                        if (chat.blinkOn) {
                            visible = chat.blinkOn;
                            chat.blinkOn = !chat.blinkOn;
                        } else {
                            visible = chat.blinkOn;
                            chat.blinkOn = !chat.blinkOn;
                        }
                    } else {
                        visible = true;
                    }

                    if (visible) {
                        // "VM" messages pick an icon from their "ic" attribute. Value "0" uses the
                        // contact's profile image when it has one, and a missing or unknown value
                        // falls back to icons[8].
                        if (owner.name.equals("VM")) {
                            if (owner.getAttribute("ic") != null) {
                                if (owner.getAttribute("ic").equals("1")) {
                                    graphics.drawImage(icons[23], x + 1, top + iconY, 0);
                                } else if (owner.getAttribute("ic").equals("2")) {
                                    graphics.drawImage(icons[24], x + 1, top + iconY, 0);
                                } else if (owner.getAttribute("ic").equals("3")) {
                                    graphics.drawImage(icons[25], x + 1, top + iconY, Graphics.TOP | Graphics.LEFT);
                                } else if (owner.getAttribute("ic").equals("0")) {
                                    graphics.drawImage(chat.icon.icon != null ? chat.icon.icon : icons[8], x + 1, top + iconY, 0);
                                } else {
                                    graphics.drawImage(icons[8], x + 1, top + iconY, 0);
                                }
                            } else {
                                graphics.drawImage(icons[8], x + 1, top + iconY, 0);
                            }
                        } else if (owner.name.equals("adv")) {
                            graphics.drawImage(icons[12], x + 1, top + iconY, 0);
                        } else if (owner.name.equals("IRC")) {
                            // For "IRC" messages the command "rq" draws glyph 129 through
                            // iconDrawer. Every other command draws icons[17].
                            if (owner.tag.equals("rq")) {
                                iconDrawer.drawTile(graphics, 129, x + 1, top + iconY);
                            } else {
                                graphics.drawImage(icons[17], x + 1, top + iconY, 0);
                            }
                        } else {
                            // Other message types take their glyph from presenceIconId.
                            iconDrawer.drawTile(graphics, presenceIconId(owner), x + 1, top + iconY);
                        }
                    }

                    x += 20;
                }
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
        // The first tab gets the icons[11] marker, which is placed 2 px lower than the icons[10]
        // marker used for every other tab.
        if (currentIndex == 0) {
            graphics.drawImage(icons[11], 1, bottom - icons[11].getHeight() + 2, 0);
        } else {
            graphics.drawImage(icons[10], 1, bottom - icons[10].getHeight(), 0);
        }

    }

    /**
     * Draws the box for shout 5 of the session, shifted up by shoutScroll. The box has a drop
     * shadow, an avatar frame, the user name, a time label and the shout lines.
     */
    private void drawOwnStatusBox(Graphics graphics, int y) {
        int top = y + 2;
        // The box leaves 18 px on the right, less the 6 px shadow offset and two 4 px margins.
        int boxWidth = getWidth() - 18 + 6 - 4 - 4;
        int boxY = top - shoutScroll;
        MessageLayout shout = session.shouts[5];
        int boxHeight;
        // The box is 32 px plus one 4 px padded line per shout line, with at least one line. When
        // itemIndex is not 0 and avaActive is false, a shout of more than two lines is cut to two.
        // Example with a 14 px font: three lines give 3 * 18 + 32 = 86 px, and cut to two they
        // give 68 px.
        if (shout != null) {
            if (itemIndex == 0) {
                if (shout.bodyLines.length != 0) {
                    boxHeight = shout.bodyLines.length * (bodyFont.getHeight() + 4) + 32;
                } else {
                    boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
                }
            } else if (shout.bodyLines.length > 2) {
                if (avaActive) {
                    if (shout.bodyLines.length != 0) {
                        boxHeight = shout.bodyLines.length * (bodyFont.getHeight() + 4) + 32;
                    } else {
                        boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
                    }
                } else {
                    boxHeight = 2 * (bodyFont.getHeight() + 4) + 32;
                }
            } else if (shout.bodyLines.length != 0) {
                boxHeight = shout.bodyLines.length * (bodyFont.getHeight() + 4) + 32;
            } else {
                boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
            }
        } else {
            boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
        }

        graphics.setColor(12369084);
        graphics.fillRect(6, boxY - 2, boxWidth, boxHeight + 2);
        // The fill colour marks whether the box is focused: buttonFocused decides while avaActive
        // is set, and itemIndex decides otherwise.
        if (avaActive) {
            if (buttonFocused == 0) {
                graphics.setColor(16606216);
            } else {
                graphics.setColor(16777178);
            }
        } else if (itemIndex == 0) {
            graphics.setColor(16606216);
        } else {
            graphics.setColor(16777178);
        }

        graphics.fillRect(3, boxY - 2, boxWidth, boxHeight - 2);
        graphics.setColor(0);
        graphics.drawRect(3, boxY - 2, boxWidth, boxHeight - 2);
        graphics.setColor(0);
        int textY = boxY + 4;
        graphics.setColor(12369084);
        // Draws a 32 px white square over a shadow offset by 2 px. The avatar is then drawn inside
        // it at a 2 px inset.
        graphics.fillRect(10, textY - 2 + 2, 32, 32);
        graphics.setColor(16777215);
        graphics.fillRect(8, textY - 2, 32, 32);
        graphics.setColor(16765702);
        graphics.drawRect(8, textY - 2, 32, 32);
        avatarDrawer.drawFrame(graphics, AvatarSprite.frameIndexes[avatarIndex], 10, textY);
        graphics.setColor(1049235);
        graphics.setFont(bodyFont);
        String name = userName;
        // User names longer than 9 characters are cut to 9.
        if (name.length() > 9) {
            name = name.substring(0, 9);
        }

        graphics.drawString(name, 10 + icons[19].getWidth() + 2 + 2 + 2, textY, 0);
        graphics.setColor(10460316);
        // Each of "hr", "jm", "mt" and "sa" that is present is drawn with its own suffix,
        // right-aligned against boxWidth on the name's row. All of them share one position.
        if (shout != null) {
            if (shout.host.getAttribute("hr") != null) {
                graphics.drawString((new StringBuffer()).append(shout.host.getAttribute("hr")).append(" d ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.host.getAttribute("hr")).append(" d ago").toString()) - 2, textY, Graphics.TOP | Graphics.LEFT);
            }

            if (shout.host.getAttribute("jm") != null) {
                graphics.drawString((new StringBuffer()).append(shout.host.getAttribute("jm")).append(" hr ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.host.getAttribute("jm")).append(" hr ago").toString()) - 2, textY, Graphics.TOP | Graphics.LEFT);
            }

            if (shout.host.getAttribute("mt") != null) {
                graphics.drawString((new StringBuffer()).append(shout.host.getAttribute("mt")).append(" min ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.host.getAttribute("mt")).append(" min ago").toString()) - 2, textY, Graphics.TOP | Graphics.LEFT);
            }

            if (shout.host.getAttribute("sa") != null) {
                graphics.drawString((new StringBuffer()).append(shout.host.getAttribute("sa")).append(" sec ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.host.getAttribute("sa")).append(" sec ago").toString()) - 2, textY, Graphics.TOP | Graphics.LEFT);
            }
        }

        int lineY = textY + (bodyFont.getHeight() + 4);
        if (shout != null) {
            graphics.setColor(0);

            for (int line = 0; line < shout.bodyLines.length; ++line) {
                // While screenMode is 5 and itemIndex is not 0, only the first two lines are
                // drawn. Skipped lines do not move lineY.
                if (screenMode != 5 || itemIndex == 0 || line < 2) {
                    graphics.drawString(shout.bodyLines[line], 10 + icons[19].getWidth() + 2 + 2 + 2, lineY, Graphics.TOP | Graphics.LEFT);
                    lineY += bodyFont.getHeight() + 4;
                }
            }
        }

    }

    /**
     * Paints in back-to-front order: contact list, scrollbar column, title bar, footer, then the
     * tab strip last so it covers the list top.
     */
    private void paintMainList(Graphics graphics) {
        paintContactList(graphics);
        graphics.setColor(0xffffff);
        graphics.fillRect(getWidth() - 6 - 1, 0, 7, getHeight());
        graphics.setColor(0);
        graphics.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
        // The size check also keeps drawScrollbar from dividing by zero.
        if (contactRows.size() > 1) {
            drawScrollbar(graphics);
        }

        graphics.setColor(0xffffff);
        drawTopBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
        graphics.setFont(bodyFont);
        graphics.setColor(0xffffff);
        graphics.drawString(title, (getWidth() - bodyFont.stringWidth(title)) / 2, 1, Graphics.TOP | Graphics.LEFT);
        drawFooter(graphics, "Options", "Account");
        paintTabStrip(graphics);
    }

    private void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(blendColor(16340744, 16777215, 60));
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Fills the top half with one blend of the colours. Each row of the bottom half gets a new
     * blend whose third argument starts at 100 and drops by 6. For a height of 20 that is 10 rows,
     * from 100 down to 46. An odd height leaves the last row unfilled, and the border is drawn
     * over it.
     */
    private void drawSelectionBar(Graphics graphics, int x, int y, int width, int height) {
        int fade = 100;
        graphics.setColor(blendColor(3320831, 16777215, 60));
        graphics.fillRect(x, y, width, height / 2);
        int lineY = y + height / 2;

        for (int i = 0; i < height / 2; ++i) {
            graphics.setColor(blendColor(3320831, 16777215, fade));
            graphics.fillRect(x, lineY, width, 1);
            ++lineY;
            fade -= 6;
        }

        // drawRect covers width + 1 by height + 1 pixels, so passing width - 1 and height - 1
        // keeps the border inside the area.
        graphics.setColor(3320831);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawTabBackground(Graphics graphics, int x, int y) {
        graphics.drawImage(icons[29], x, y, 0);
    }

    /**
     * Draws height rows from y + 2, each with a blend whose third argument starts at 50 and drops
     * by 50 / height per row, at least 1, and never goes below 0. The inset starts at 2 and
     * shrinks by one per row, which rounds the top corners. height must be at least 1 because it
     * divides 50. Example: a height of 10 gives step 5 and values 50, 45, ... 5.
     */
    private void drawFadeLines(Graphics graphics, int x, int y, int width, int height) {
        int fade = 50;
        int inset = 2;
        int step = 50 / height;
        if (step < 1) {
            step = 1;
        }

        int lineY = y + 2;

        for (int i = 0; i < height; ++i) {
            graphics.setColor(blendColor(0, 16777215, fade));
            graphics.fillRect(x + inset, lineY, width - inset * 2, 1);
            ++lineY;
            fade -= step;
            if (fade < 0) {
                fade = 0;
            }

            if (inset > 0) {
                --inset;
            }
        }

    }

    /**
     * The colour set here is overwritten on every row by drawFadeLines, so only the fade rows
     * show.
     */
    private void drawHighlightFade(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        drawFadeLines(graphics, x, y, width, height);
    }

    private static void drawGroupBar(Graphics graphics, int x, int y) {
        graphics.drawImage(icons[31], x, y, 0);
    }

    /**
     * Renders the same half-flat, half-fading fill as drawSelectionBar into a new mutable image in
     * icons[index]. This replaces whatever that slot held, so it must run before any paint that
     * reads the slot.
     */
    private void createGroupBarImage(int index, int width, int height) {
        icons[index] = Image.createImage(width, height);
        Graphics graphics = icons[index].getGraphics();
        int fade = 100;
        graphics.setColor(blendColor(13760150, 16777215, 60));
        graphics.fillRect(0, 0, width, height / 2);
        int lineY = height / 2;

        for (int i = 0; i < height / 2; ++i) {
            graphics.setColor(blendColor(13760150, 16777215, fade));
            graphics.fillRect(0, lineY, width, 1);
            ++lineY;
            fade -= 6;
        }

        graphics.setColor(13760150);
        graphics.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Builds the same gradient with a different base colour, drawn 1 px to the right inside the
     * image. The result is stored in icons[index], replacing that slot.
     */
    private void createSectionBarImage(int index, int width, int height) {
        icons[index] = Image.createImage(width, height);
        Graphics graphics = icons[index].getGraphics();
        int fade = 100;
        graphics.setColor(blendColor(14277340, 16777215, 60));
        graphics.fillRect(1, 0, width, height / 2);
        int lineY = height / 2;

        for (int i = 0; i < height / 2; ++i) {
            graphics.setColor(blendColor(14277340, 16777215, fade));
            graphics.fillRect(1, lineY, width, 1);
            ++lineY;
            fade -= 6;
        }

        graphics.setColor(13760150);
        graphics.drawRect(1, 0, width - 1, height - 1);
    }

    private static void drawSectionBar(Graphics graphics, int x, int y) {
        graphics.drawImage(icons[32], x, y, 0);
    }

	private void paintContactList(Graphics g) {
		this.paintSplash(g);

		// Rows are rebuilt and then filtered on every paint, so changes to the tables or to
		// collapsedItems show on the next repaint; the filter must run second because it can only
		// remove rows the rebuild has added.
		this.rebuildRows();
		this.applyCollapsedItems();
		MessageLayout profileBlock = this.session.shouts[5];
		// rowY is the y cursor for the next row and footerTop the top of the footer strip; with a
		// 16-pixel font on a 208-pixel screen, rows start at 52, footerTop is 190, and (190-52)/20
		// gives 6 visible rows.
		int rowY = headerHeight + 4;
		int footerTop = this.getHeight() - bodyFont.getHeight() - 2;
		this.visibleRows = (footerTop - rowY)
				/ (bodyFont.getHeight() + 4);
		// The list clip ends up width-4 pixels wide and stops 5 pixels above the footer strip.
		int scrollbarLeft = this.getWidth() - 6 + 1 - 5 + 3;
		int innerRight = scrollbarLeft - 2 - 5;
		int drawCount;
		// drawCount is the number of rows to draw: at the top of a long list one more than fits,
		// so a partial row shows; once scrolled, every row to the end, with the clip hiding the
		// overflow. E.g. 20 rows, 6 visible: offset 0 draws 7, offset 5 draws 15.
		if (this.contactRows.size() > this.visibleRows) {
			if (this.firstVisibleRow == 0) {
				drawCount = this.visibleRows + 1;
			} else {
				drawCount = this.contactRows.size() - this.firstVisibleRow;
			}
		} else if (this.firstVisibleRow == 0) {
			drawCount = this.contactRows.size();
		} else {
			drawCount = this.contactRows.size() - this.firstVisibleRow;
		}
		// When rows vanished and the selection points past the end, it is pulled back to the last
		// row; contactRows is never empty here because rebuildRows always adds the profile row.
		if (this.itemIndex > this.contactRows.size() - 1) {
			this.itemIndex = this.contactRows.size() - 1;
			this.cursorRow = drawCount - 1;
		}
		g.setClip(0, rowY, innerRight + 10, footerTop - rowY
				- 5);
		this.rowTops = new int[drawCount];
		for (int row = this.firstVisibleRow; row < this.firstVisibleRow
				+ drawCount; row++) {
			Object entry = this.contactRows.elementAt(row);
			this.rowTops[row - this.firstVisibleRow] = rowY;
			// Row 0 is the profile row, which draws its own selection, so it gets no translucent
			// bar.
			if (row == this.itemIndex) {
				if (this.itemIndex != 0) {
					this.fillTranslucentRect(g, 3, rowY, this.getWidth() - 10,
							bodyFont.getHeight() + 4);
				}
				g.setColor(0);
				g.setFont(Fonts.chatFont);
			} else {
				g.setColor(0);
				g.setFont(Fonts.inputFont);
			}
			if (entry instanceof String) {
				g.setColor(0);
				g.setFont(Fonts.headingFont);

				boolean collapsed = this
						.isCollapsed(new StringBuffer().append("")
								.append(entry).toString());
				// Group headers have the form '@group (count)~service'; the text between '@' and
				// '~' is drawn one icon further right than service rows, e.g. '@Friends (3)~ym'
				// shows 'Friends (3)'.
				if (new StringBuffer().append("").append(entry)
						.toString().charAt(0) == '@') {
					// Unselected rows other than the first get a separator icon at their top edge.
					if (row != this.itemIndex) {
						int barX = 4 + SizedTiledImage.tileWidth() - 2;
						if (row != 0) {
							this.drawGroupBar(g, barX, rowY);
						}
					}
					// The header icon shows whether isCollapsed finds this header in
					// collapsedItems.
					if (collapsed) {
						this.iconDrawer.drawTile(g, 148, 4 + SizedTiledImage.tileWidth(), rowY);
					} else {
						this.iconDrawer.drawTile(g, 149, 4 + SizedTiledImage.tileWidth(), rowY);
					}
					g.setColor(0);
					g.setFont(Fonts.headingFont);
					g.drawString(
							new StringBuffer()
									.append("")
									.append(entry)
									.toString()
									.substring(
											1,
											new StringBuffer().append("")
													.append(entry).toString()
													.indexOf("~")),
							4 + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
				} else {
					if (row != this.itemIndex) {
						if (row != 0) {
							this.drawSectionBar(g, 2, rowY - 1);
						}
					}
					if (!new StringBuffer().append(entry).append("")
							.toString().equals("AVA")) {
						g.setColor(0);
						g.setFont(Fonts.headingFont);
					}
					// The announcements label shows its own collapsed state, while every other '>'
					// label always uses icon 148.
					if (new StringBuffer().append("").append(entry)
							.toString().charAt(0) == '>') {
						if (new StringBuffer().append(entry).append("")
								.toString().equals(">Annoucements")) {
							if (this.announcementsCollapsed) {
								this.iconDrawer
										.drawTile(g, 148, 4, rowY);
							} else {
								this.iconDrawer
										.drawTile(g, 149, 4, rowY);
							}
						} else {
							this.iconDrawer.drawTile(g, 148,
									4, rowY);
						}
					} else if (new StringBuffer().append(entry)
							.append("").toString().equals("AVA")) {

						// The profile row draws itself; the extra height added below keeps the
						// following rows clear of it.
						this.drawOwnStatusBox(g, rowY);

						// the profile row is taller than a normal row
						if (profileBlock != null) {
							// Selected, the profile grows by one row per item beyond the first;
							// unselected, by at most one row. With 20-pixel rows and 3 items,
							// selected adds 2*20+34 = 74 and unselected 20+34 = 54, before the
							// usual 20 added after this branch.
							if (this.itemIndex == 0) {
								if (profileBlock.bodyLines.length == 0) {
									rowY += 0
											* (bodyFont.getHeight() + 4)
											+ 32 + 2;
								} else {
									rowY += (profileBlock.bodyLines.length - 1)
											* (bodyFont.getHeight() + 4)
											+ 32 + 2;
								}
							} else if (profileBlock.bodyLines.length > 1) {
								rowY += 1
										* (bodyFont.getHeight() + 4)
										+ 32 + 2;
							} else if (profileBlock.bodyLines.length == 0) {
								rowY += 0
										* (bodyFont.getHeight() + 4)
										+ 32 + 2;
							} else {
								rowY += (profileBlock.bodyLines.length - 1)
										* (bodyFont.getHeight() + 4)
										+ 32 + 2;
							}
						} else {
							// With no profile block, one extra row plus 34 pixels is reserved, as
							// for an unselected profile with several items.
							rowY += 1 * (bodyFont.getHeight() + 4) + 32 + 2;
						}
					} else if (collapsed) {
						this.iconDrawer.drawTile(g, 148, 4, rowY);
					} else {
						this.iconDrawer.drawTile(g, 149, 4, rowY);
					}
					// Bare service keys map to fixed display labels, unknown keys draw an empty
					// label, and '>' labels drop their marker.
					String label = "";
					if (new StringBuffer().append("").append(entry)
							.toString().charAt(0) != '#') {
						if (new StringBuffer().append("").append(entry)
								.toString().equals("jab")) {
							label = "Beo";
						}
						if (new StringBuffer().append("").append(entry)
								.toString().equals("IRC")) {
							label = "Are you feeling bored?";
						}
						if (new StringBuffer().append("").append(entry)
								.toString().equals("VM")) {
							label = "Services";
						}
						if (new StringBuffer().append("").append(entry)
								.toString().equals("ym")) {
							label = "Yahoo";
						}
						if (new StringBuffer().append("").append(entry)
								.toString().equals("msn")) {
							label = "MSN";
						}
						if (new StringBuffer().append("").append(entry)
								.toString().equals("9")) {
							label = "SaxyClub";
						}
						if (new StringBuffer().append("").append(entry)
								.toString().charAt(0) == '>') {
							label = new StringBuffer().append("")
									.append(entry).toString()
									.substring(1);
						}
					}
					// '#' headers draw their text after the marker, e.g. '#Conversation (2)'.
					if (new StringBuffer().append("").append(entry)
							.toString().charAt(0) == '#') {
						g.drawString(
								new StringBuffer().append("").append(entry)
										.toString().substring(1), 4
										+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(label, 4 + SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
						if (new StringBuffer().append(entry).append("")
								.toString().equals(">Annoucements")) {
							// Expanded announcements take one row each under their header; the
							// advance after the last line is skipped because the common row
							// advance below adds it.
							if (this.session.announcements != null) {
								g.setColor(0);
								g.setFont(bodyFont);
								if (!this.announcementsCollapsed) {
									rowY += bodyFont.getHeight() + 4;
									for (int line = 0; line < this.session.announcements.bodyLines.length; line++) {
										g.drawString(
												this.session.announcements.bodyLines[line],
												8, rowY, 0);
										if (line < this.session.announcements.bodyLines.length - 1) {
											rowY += bodyFont.getHeight() + 4;
										}
									}
								}
							}
						}
					}
				}
				rowY += bodyFont.getHeight() + 4;
			}

			if (entry instanceof ChatRoom) {

				ChatRoom chatSession = (ChatRoom) entry;
				g.setFont(bodyFont);
				// For VM contacts the 'ic' attribute picks the icon: '1' to '3' use slots 23 to
				// 25, '0' uses the session's own image when loaded, and anything else or a missing
				// attribute uses slot 8.
				if (chatSession.owner.name.equals("VM")) {
					if (chatSession.owner.getAttribute("ic") != null) {
						if (chatSession.owner.getAttribute("ic").equals("1")) {
							g.drawImage(
									icons[23],
									6 + SizedTiledImage.tileWidth()
											+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
						} else if (chatSession.owner.getAttribute("ic")
								.equals("2")) {
							g.drawImage(
									icons[24],
									6 + SizedTiledImage.tileWidth()
											+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
						} else if (chatSession.owner.getAttribute("ic").equals("3")) {
							g.drawImage(
									icons[25],
									6 + SizedTiledImage.tileWidth()
											+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
						} else if (chatSession.owner.getAttribute("ic").equals("0")) {
							g.drawImage(
									chatSession.icon.icon != null ? chatSession.icon.icon
											: icons[8],
									6 + SizedTiledImage.tileWidth()
											+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
						} else {
							g.drawImage(
									icons[8], 6 + SizedTiledImage.tileWidth()
											+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
						}
					} else if ("0".equals(chatSession.owner.getAttribute("ic"))) {
						g.drawImage(
								chatSession.icon.icon != null ? chatSession.icon.icon
										: icons[8],
								6 + SizedTiledImage.tileWidth()
										+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawImage(
								icons[8], 6 + SizedTiledImage.tileWidth()
										+ SizedTiledImage.tileWidth(), rowY, Graphics.TOP | Graphics.LEFT);
					}
				} else if (chatSession.owner.name.equals("adv")) {
					// Ads use slot 12, and IRC entries use icon 129 for 'rq' elements and slot 17
					// otherwise; other services get a presence icon from their 'sts' attribute.
					g.drawImage(icons[12],
							6 + SizedTiledImage.tileWidth()
									+ SizedTiledImage.tileWidth(), rowY,
							0);
				} else if (chatSession.owner.name.equals("IRC")) {
					if (chatSession.owner.tag.equals("rq")) {
						this.iconDrawer.drawTile(
								g,
								129,
								6 + SizedTiledImage.tileWidth()
										+ SizedTiledImage.tileWidth(), rowY);
					} else {
						g.drawImage(
								icons[17],
								6 + SizedTiledImage.tileWidth()
										+ SizedTiledImage.tileWidth(), rowY, 0);
					}
				} else {
					this.iconDrawer.drawTile(g,
							presenceIconId(chatSession.owner),
							6 + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth(), rowY);
				}

				// nameX is the name's left edge and overflow how far the name overflows;
				// minScrollX = nameX - overflow - 20 is the leftmost marquee position. E.g.
				// nameX 50, room 120, name 150 wide: overflow 30, so the name scrolls from 50 down
				// to 0.
				int nameX = 8 + SizedTiledImage.tileWidth()
						+ SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth();
				int nameWidth = bodyFont
						.stringWidth(chatSession.owner.getAttribute("n"));
				int availableWidth = this.getWidth() - 6 - nameX;
				int overflow = nameWidth - availableWidth;
				int minScrollX = (nameX - overflow) - 20;
				// selected row scrolls names that are too wide
				if (this.itemIndex == row) {
					// A name that fits gives minScrollX above nameX, so it is pinned at nameX; a
					// long name slides until it passes minScrollX, then snaps back and scrollReset
					// stops further sliding.
					if (this.nameScrollX > minScrollX) {
						if (!this.scrollReset
								&& bodyFont.stringWidth(chatSession.owner.getAttribute("n")) > this
										.getWidth() - 6 - nameX) {
							this.nameScrollX--;
						}
					} else {
						this.scrollReset = true;
						this.nameScrollX = 8 + SizedTiledImage.tileWidth()
								+ SizedTiledImage.tileWidth()
								+ SizedTiledImage.tileWidth();
					}

					// The selected name is clipped to its own column so the sliding text cannot
					// cover the icons.
					g.setClip(nameX, rowY, this.getWidth() - 6 - 2
							- nameX - 10,
							bodyFont.getHeight());

					// IRC rooms, unlike 'rq' entries, append the 'sz' count as '(N P Online)'
					// unless it is '0'.
					if (chatSession.owner.name.equals("IRC")
							&& !chatSession.owner.tag.equals("rq")) {
						g.drawString(
								new StringBuffer()
										.append(chatSession.owner.getAttribute("n"))
										.append(" ")
										.append(chatSession.owner.getAttribute("sz").equals("0") ? ""
												: new StringBuffer()
														.append("(")
														.append(chatSession.owner.getAttribute("sz"))
														.append("P Online)")
														.toString())
										.toString(),
								this.nameScrollX, rowY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(chatSession.owner.getAttribute("n"),
								this.nameScrollX, rowY, Graphics.TOP | Graphics.LEFT);
					}

					// Restores the list clip that the marquee narrowed.
					g.setClip(0, rowY, innerRight + 10, footerTop - rowY
							- 5);
				} else {
					if (chatSession.owner.name.equals("IRC")
							&& !chatSession.owner.tag.equals("rq")) {
						g.drawString(
								new StringBuffer()
										.append(chatSession.owner.getAttribute("n"))
										.append(" ")
										.append(chatSession.owner.getAttribute("sz").equals("0") ? ""
												: new StringBuffer()
														.append("(")
														.append(chatSession.owner.getAttribute("sz"))
														.append("P Online)")
														.toString())
										.toString(),
								8 + SizedTiledImage.tileWidth()
										+ SizedTiledImage.tileWidth()
										+ SizedTiledImage.tileWidth(),
								rowY, Graphics.TOP | Graphics.LEFT);
					} else {
						g.drawString(chatSession.owner.getAttribute("n"), 8
								+ SizedTiledImage.tileWidth()
								+ SizedTiledImage.tileWidth()
								+ SizedTiledImage.tileWidth(),
								rowY, Graphics.TOP | Graphics.LEFT);
					}
				}
				rowY += bodyFont.getHeight() + 4;
			}
		}
		// The clip is widened past any screen size, then the footer strip is painted white,
		// covering any row that spilled below footerTop.
		g.setClip(0, 0, 1000, 1000);
		g.setColor(0xFFFFFF);
		g.fillRect(0, footerTop, this.getWidth(),
				bodyFont.getHeight() + 4);

	}

	/**
	 * '#' headers are reported as listed only while conversationsShown is false; any other name is
	 * looked up in collapsedItems after '@' headers lose their count.
	 */
	private boolean isCollapsed(String name) {
		boolean collapsed = false;
		int i;
		if (name.charAt(0) == '#') {
			if (!this.conversationsShown) {
				collapsed = true;
			} else {
				collapsed = false;
			}
		} else {
			if (name.charAt(0) == '@') {
				// '@Friends (3)~ym' becomes '@Friends(~ym': text before the space ahead of '(',
				// then '(', then everything from '~'.
				name = new StringBuffer()
						.append(name.substring(0, name.indexOf("(") - 1))
						.append("(")
						.append(name.substring(name.indexOf("~"))).toString();
			}

			for (i = 0; i < this.collapsedItems.size(); i++) {
				if (((String) this.collapsedItems.elementAt(i)).equals(name)) {
					collapsed = true;
				}
			}
		}

		return collapsed;
	}

	/**
	 * Removes, for each entry in collapsedItems, the rows below it: '@' entries remove one group's
	 * contacts, and any other entry removes a whole service.
	 */
	private void applyCollapsedItems() {
		int i;
		for (i = 0; i < this.collapsedItems.size(); i++) {
			String key = new StringBuffer().append("")
					.append(this.collapsedItems.elementAt(i)).toString();
			if (key.charAt(0) == '@') {
				// The count-free key '@Friends(~ym' gives group 'Friends' and service 'ym'.
				this.removeContactsOfGroup(key.substring(1,
						key.indexOf("(")),
						key.substring(key.indexOf("~") + 1));
			} else {
				this.removeService(key);
			}
		}

	}

	/**
	 * Removes contacts of group under service, and ads with ser service and gp group. It walks
	 * backwards so removals never shift rows still to be visited, and the leading rows, up to the
	 * last shown conversation, are never touched.
	 */
	private void removeContactsOfGroup(String group, String service) {

		for (int row = this.contactRows.size() - 1; row > (this.conversationsShown ? (this.tabs
				.size() > 1 ? this.tabs.size() + (this.session.announcements != null ? 1 : 0)
						: 0)
						: 0); --row) {
			if (this.contactRows.elementAt(row) instanceof ChatRoom) {
				ChatRoom chatSession = (ChatRoom) this.contactRows.elementAt(row);
				if (chatSession.owner.name.equals(service) && chatSession.owner.getAttribute("gp").equals(group)) {
					this.contactRows.removeElementAt(row);
				}

				else if (chatSession.owner.name.equals("adv")
						&& chatSession.owner.getAttribute("ser").equals(service)
						&& chatSession.owner.getAttribute("gp").equals(group)) {
					this.contactRows.removeElementAt(row);
				}
			}
		}

		this.contactRows.trimToSize();
	}

	/**
	 * Removes every group header whose text after '~' equals service, plus contacts of service
	 * and ads whose ser is service; the service's own key row has no '~' and stays.
	 */
	private void removeService(String service) {

		int lastLeadingRow = this.conversationsShown ? (this.tabs.size() > 1 ? this.tabs.size()
				+ (this.session.announcements != null ? 1 : 0) : 0)
				: 0;

		// Walks backwards for the same reason as removeContactsOfGroup and stops above
		// lastLeadingRow, which protects the leading rows while conversations are shown.
		for (int row = this.contactRows.size() - 1; row > lastLeadingRow; --row) {
			if (this.contactRows.elementAt(row) instanceof String) {
				String label = (String) this.contactRows.elementAt(row);
				int tilde = label.indexOf("~");
				if (tilde != -1
						&& service.equals(label.substring(tilde + 1))) {
					this.contactRows.removeElementAt(row);
				}
			} else if (this.contactRows.elementAt(row) instanceof ChatRoom) {
				ChatRoom chatSession = (ChatRoom) this.contactRows.elementAt(row);
				if (chatSession.owner.name.equals(service)) {
					this.contactRows.removeElementAt(row);
				}
				else if (chatSession.owner.name.equals("adv")
						&& chatSession.owner.getAttribute("ser").equals(service)) {
					this.contactRows.removeElementAt(row);
				}
			}
		}
		this.contactRows.trimToSize();

	}

	/**
	 * Row order is: profile row, optional announcements, conversation header and entries, two
	 * fixed labels, then per service its key row and per group a header, matching ads, online
	 * contacts and the rest.
	 */
	private void rebuildRows() {
		Enumeration serviceKeys, groupKeys;

		// group contacts by service, then group name
		this.contactRows.removeAllElements();

		this.contactRows.addElement("AVA");
		if (this.session.announcements != null) {
			this.contactRows.addElement(">Annoucements");
		}
		serviceKeys = this.accountsByService.keys();

		if (this.tabs.size() > 1) {
			this.contactRows.addElement(new StringBuffer().append("#Conversation (")
					.append(this.tabs.size() - 1).append(")").toString());
			if (this.conversationsShown) {
				for (int i = 1; i < this.tabs.size(); i++) {
					this.contactRows.addElement(this.tabs.elementAt(i));
				}
			}
		}

		this.contactRows.addElement(">What are you doing right now?");
		this.contactRows.addElement(">Feedback");

		// Services and groups come out in Hashtable order, so their order on screen is not fixed.
		while (serviceKeys.hasMoreElements()) {
			String service = (String) serviceKeys.nextElement();
			this.contactRows.addElement(service);

			Hashtable groups = (Hashtable) this.accountsByService.get(service);
			groupKeys = groups.keys();

			while (groupKeys.hasMoreElements()) {
				String group = (String) groupKeys.nextElement();
				Hashtable contacts = (Hashtable) groups.get(group);
				Enumeration contactKeys = contacts.keys();

				int groupSize = 0;
				// The scratch lists are emptied per group so each header lists only its own
				// contacts.
				this.onlineContacts.removeAllElements();
				this.onlineContacts.trimToSize();
				this.offlineContacts.removeAllElements();
				this.offlineContacts.trimToSize();
				ChatRoom chatSession;

				// online contacts first, then the others
				while (contactKeys.hasMoreElements()) {
					// An 'sts' of '1' puts a contact in the online list for any service; other
					// values or a missing 'sts' put it in the second list, and groupSize counts
					// both.
					chatSession = (ChatRoom) contacts.get((String) contactKeys.nextElement());
					if (chatSession.owner.getAttribute("sts") != null) {
						if (chatSession.owner.getAttribute("sts").equals("1")
								&& chatSession.owner.name.equals("ym")) {
							this.onlineContacts.addElement(chatSession);
							++groupSize;
						} else if (chatSession.owner.getAttribute("sts").equals("1")) {
							this.onlineContacts.addElement(chatSession);
							++groupSize;
						} else {
							this.offlineContacts.addElement(chatSession);
							++groupSize;
						}
					} else {
						this.offlineContacts.addElement(chatSession);
						++groupSize;
					}
				}

				// The header carries the group's total contact count and the service key after
				// '~', which removeService and applyCollapsedItems parse back.
				this.contactRows.addElement(new StringBuffer().append("@").append(group)
						.append(" (").append(groupSize).append(")")
						.append("~").append(service).toString());

				Enumeration adKeys = this.adsByKey.keys();
				while (adKeys.hasMoreElements()) {
					String adKey = (String) adKeys.nextElement();
					chatSession = (ChatRoom) this.adsByKey.get(adKey);
					if (chatSession.owner.getAttribute("gp").equals(group)) {
						try {
							// Errors while reading an ad's ser attribute are swallowed, so such an
							// ad is left out of the list.
							if (chatSession.owner.getAttribute("ser") != null) {
								if (chatSession.owner.getAttribute("ser").equals(service)) {
									this.contactRows.addElement(chatSession);
								}
							}
						} catch (Throwable t) {

						}
					}
				}

				for (int i = 0; i < this.onlineContacts.size(); i++) {
					this.contactRows.addElement(this.onlineContacts.elementAt(i));
				}
				for (int i = 0; i < this.offlineContacts.size(); i++) {
					this.contactRows.addElement(this.offlineContacts.elementAt(i));
				}
			}
		}

	}

	/**
	 * Turns 'sts' into an index into a per-service icon table: ym and msn take values 0 to 4, ads
	 * always get 130, other services take 0 or 1.
	 */
	private static int presenceIconId(XmlElement xmlElement) {
		try {
			final int[] ymStsIcons = new int[] { 33, 32, 35, 36, 33 };
			final int[] msnStsIcons = new int[] { 49, 48, 51, 52, 49 };
			final int[] otherStsIcons = new int[] { 1, 0 };
			// E.g. a ym contact with sts '2' gets ymStsIcons[2] = 35.
			return xmlElement.name.equals("ym") ? ymStsIcons[Integer.parseInt(xmlElement
					.getAttribute("sts"))] : (xmlElement.name.equals("msn") ? msnStsIcons[Integer.parseInt(xmlElement.getAttribute("sts"))]
							: (xmlElement.name.equals("adv") ? 130 : otherStsIcons[Integer.parseInt(xmlElement.getAttribute("sts"))]));
		} catch (final Throwable t) {
			// A missing, non-numeric or out-of-range 'sts' lands here; the value is printed and
			// icon 0 is returned.
			System.out.println(xmlElement.getAttribute("sts"));
			return 0;
		}
	}

	/**
	 * Draws the connection screen: a title bar, a logo row, MSN and Yahoo rows whose icons reflect
	 * hasMsn and yahooEnabled, a DISCLAIMER button, then the buttons and the Login/Settings
	 * footer.
	 */
	private void paintConnectionScreen(Graphics g) {
		drawTopBar(g, 0, 0, this.getWidth(), titleFont.getHeight() + 4);
		paintOptionHighlight(g);

		g.setColor(0xFFFFFF);
		g.setFont(titleFont);
		g.drawString("IM Connection", (this.getWidth() - titleFont
				.stringWidth("IM Connection")) / 2, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		int toggleX = 0, toggleY = 0;

		if (!this.hasMsn) {
			this.iconDrawer.drawTile(g, 49,
					6 + SizedTiledImage.tileWidth(),
					2 + titleFont.getHeight() + 4 - 2
							+ 4 + (SizedTiledImage.tileHeight()));

			// toggleX and toggleY keep the position of the MSN toggle icon so the Yahoo toggle is
			// drawn one icon height plus 4 below it.
			this.iconDrawer.drawTile(g, 145, toggleX = 2, toggleY = 2
					+ titleFont.getHeight() + 4 + 4
					+ (SizedTiledImage.tileHeight()));
		} else {

			this.iconDrawer.drawTile(g, 48,
					6 + SizedTiledImage.tileWidth(),
					2 + titleFont.getHeight() + 4 - 1
							+ 4 + (SizedTiledImage.tileHeight()));

			this.iconDrawer.drawTile(g, 144, toggleX = 2, toggleY = 2
					+ titleFont.getHeight() + 4 + 4
					+ SizedTiledImage.tileHeight());
		}
		g.setFont(bodyFont);
		g.drawString("MSN", 6 + SizedTiledImage.tileWidth() + 4
				+ SizedTiledImage.tileWidth(), 2 + titleFont.getHeight()
				+ 4 + 4 + (SizedTiledImage.tileHeight()), Graphics.TOP | Graphics.LEFT);

		if (!this.yahooEnabled) {
			this.iconDrawer.drawTile(g, 33,
					6 + SizedTiledImage.tileWidth(),
					2 + titleFont.getHeight() + 4
							+ 4 + (SizedTiledImage.tileHeight()) + 4
							+ SizedTiledImage.tileHeight());

			this.iconDrawer.drawTile(g, 145, toggleX, toggleY
					+ 4 + (SizedTiledImage.tileHeight()));
		} else {

			this.iconDrawer.drawTile(g, 32,
					6 + SizedTiledImage.tileWidth(),
					2 + titleFont.getHeight() + 4
							+ 4 + (SizedTiledImage.tileHeight()) + 4
							+ SizedTiledImage.tileHeight());

			this.iconDrawer.drawTile(g, 144, toggleX, toggleY
					+ 4 + (SizedTiledImage.tileHeight()));
		}

		g.setFont(bodyFont);
		g.drawString("Yahoo", 6 + SizedTiledImage.tileWidth() + 4 + SizedTiledImage.tileWidth(),
				2 + titleFont.getHeight() + 4
						+ 4 + (SizedTiledImage.tileHeight()) + 4
						+ SizedTiledImage.tileHeight(), Graphics.TOP | Graphics.LEFT);

		// Rows are spaced one icon height plus 4 apart, so the button sits three rows below the
		// title bar.
		drawButton(g, "DISCLAIMER", 2, 2 + titleFont.getHeight() + 4 + 4
				+ SizedTiledImage.tileHeight() + 4 + SizedTiledImage.tileHeight() + 4
				+ SizedTiledImage.tileHeight(),
				bodyFont.stringWidth("DISCLAIMER") + 8,
				bodyFont.getHeight() + 4);

		// draw logo
		int y = 2
				+ titleFont.getHeight() + 4;

		// The logo row sits at y = 2 plus the title bar height, one row above MSN.
		this.iconDrawer.drawTile(g, 144, 2, y);
		this.iconDrawer.drawTile(g, 0, 6 + SizedTiledImage.tileWidth(),
				y);

		g.setColor(0);
		g.setFont(bodyFont);
		y = 2 + titleFont.getHeight() + 4;
		g.drawString("BeoFrenz",
				6 + SizedTiledImage.tileWidth() + 4
						+ SizedTiledImage.tileWidth(), y, Graphics.TOP | Graphics.LEFT);

		g.setFont(bodyFont);

		// Buttons and the footer bar are drawn last so nothing above covers them.
		this.paintOptionMarker(g);

		drawFooterBar(g, "Login", null, "Settings");

	}

    // Highlights the focused row or the bar below the rows.
    private void paintOptionHighlight(Graphics graphics)
    {
        graphics.setColor(blendColor(Colors.gray, 16777215, 50));
        // Every row starts at y = 2 + title height + 8 + tileHeight, and each later row adds 4 +
        // tileHeight. These offsets must match the ones in paintOptionMarker.
        switch (selectedIndex)
        {
            case 0:
                drawSelectionBar(graphics, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight(), getWidth(), SizedTiledImage
                    .tileHeight());
                break;
            case 1:
                drawSelectionBar(graphics, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight() + 4 + SizedTiledImage
                    .tileHeight(), getWidth(), SizedTiledImage.tileHeight());
                break;
            case 2:
                // The bar box starts one pixel higher than the row pattern and is sized to the
                // body font plus padding rather than to a tile.
                drawSelectionBar(graphics, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight() + 4 + SizedTiledImage
                    .tileHeight() + 4 + SizedTiledImage.tileHeight() - 1,
                    getWidth(), bodyFont.getHeight() + 4 + 2 +2);
                break;
        }
    }

    public final void sendPause()
    {
        // The message carries only fixed values, so every call posts the same pause request.
        XmlElement request = new XmlElement();
        request.name = "0";
        request.tag = "m";
        request.setAttribute("bd", "Pause");
        MessageHub.send(request);
    }

    public final void showCanvas()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    // Draws the focus marker: an icon for the rows, a frame for the buttons.
    private void paintOptionMarker(Graphics graphics)
    {
        graphics.setColor(0);
        // Case 2 draws nothing here; the bar is marked only by the box from paintOptionHighlight.
        switch (selectedIndex)
        {
            case 0:
                iconDrawer.drawTile(graphics, 146, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight());
                break;
            case 1:
                iconDrawer.drawTile(graphics, 146, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight() + 4 + SizedTiledImage
                    .tileHeight());
                break;
            case 2:
                break;
            case 3:
                // Right-aligned frame whose width follows the width of the "Edit" label, so a
                // different font moves and resizes it.
                graphics.drawRect(getWidth() - (((bodyFont.stringWidth("Edit") + 8 + 4) + 1)),
                    2 + titleFont.getHeight() + 4 + 4 + SizedTiledImage.tileHeight() - 1,
                    bodyFont.stringWidth("Edit") + 8 + 2, bodyFont.getHeight() + 4
                    + 2);
                break;
            case 4:
                // Left-aligned frame sized to the "DISCLAIMER" label.
                graphics.drawRect(1, 2 + titleFont.getHeight() + 4 + 4
                    + SizedTiledImage.tileHeight() + 2 +
                    SizedTiledImage.tileHeight() - 1,
                    bodyFont.stringWidth("DISCLAIMER") + 8 + 2,
                    bodyFont.getHeight() + 4 + 2);
                break;
        }
    }

    private static void drawButton(Graphics graphics, String label, int x, int y,
        int width, int height)
    {
        graphics.setColor(Colors.gray);
        graphics.fillRect(x, y, width, height / 2);
        graphics.setColor(Colors.gray);
        // The bottom half is one pixel taller so the two halves still cover the full height when
        // it is odd. For example, height 7 gives 3 + 4 rows.
        graphics.fillRect(x, y + height / 2, width, height / 2 + 1);
        graphics.setColor(Colors.gray);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        // The text is centred horizontally and sits 2 pixels below the top edge; it is not centred
        // vertically.
        graphics.drawString(label, x + width / 2 - bodyFont.stringWidth(label) / 2, y + 2,
            Graphics.TOP | Graphics.LEFT);
    }

    private void drawFooter(Graphics graphics, String left, String right)
    {
        // Passing null for the centre label leaves only the left and right labels.
        drawFooterBar(graphics, left, null, right);
    }

    private void drawFooterBar(Graphics graphics, String left, String center, String right)
    {
        graphics.setFont(bodyFont);
        graphics.setColor(Colors.gray);
        // The bar spans the full width and reaches the bottom edge. Each label is placed at the
        // height minus the font height so that it sits inside the bar.
        drawBottomBar(graphics, 0, getHeight() - bodyFont.getHeight() - 2 - 2, getWidth(),
            bodyFont.getHeight() + 4 + 2);
        graphics.setColor(16777215);
        // Each label is optional; a null one is skipped.
        if (left != null)
        {
            graphics.drawString(left, 1, getHeight() - bodyFont.getHeight(),
                Graphics.TOP | Graphics.LEFT);
        }
        if (center != null)
        {
            graphics.drawString(center, (getWidth() - bodyFont.stringWidth(center)) / 2,
                getHeight() - bodyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (right != null)
        {
            graphics.drawString(right, getWidth() - bodyFont.stringWidth(right) - 2,
                getHeight() - bodyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    // Splits the text into lines no wider than maxWidth, breaking at spaces where
    // possible; newlines in the array are replaced by spaces.
    private static String[] wrapText(char[] text, int maxWidth, Font font)
    {
        // Holds the exclusive end index of each line, with room for at most one line per
        // character.
        int[] lineEnds = new int[text.length];
        int lineCount = 0;
        int start = 0;

        while (start < text.length)
        {
            int width = 0;
            int lastSpace = 0;
            int pos;
            // Adds up pixel width from start and keeps in lastSpace the last space that still fit.
            for (pos = start; pos < text.length;)
            {
                // A newline ends the line just after itself. It is overwritten with a space in the
                // caller's array, so the input is changed.
                if (text[pos] == '\n')
                {
                    text[pos] = ' ';
                    lineEnds[lineCount++] = pos + 1;
                    start = pos + 1;
                    break;
                }
                else
                {
                    width += font.stringWidth("" + text[pos]);
                    if (width <= maxWidth)
                    {
                        if (text[pos] == ' ')
                        {
                            lastSpace = pos;
                        }
                        pos++;
                        continue;
                    }
                    else
                    {
                        // Breaks just after the last space that fit, keeping the space on the
                        // line; with no such space, the word is cut at the overflowing character.
                        // For example, "ab cd" with 1-pixel glyphs and maxWidth 4 overflows at
                        // pos=4 with lastSpace=2, so the first line ends at 3 as "ab ".
                        if (lastSpace > start)
                        {
                            lineEnds[lineCount++] = lastSpace + 1;
                            start = lastSpace + 1;
                        }
                        else
                        {
                            lineEnds[lineCount++] = pos;
                            start = pos;
                        }
                        break;
                    }
                }
            }
            // Reaching the end of the array means the rest fits, so no more breaks are needed.
            if (pos == text.length)
            {
                break;
            }
        }

        // Adds the final piece unless a newline at the very end already closed it. Continuing the
        // example, "cd" ends at 5. An empty array yields an empty result.
        if (start != text.length)
        {
            lineEnds[lineCount++] = text.length;
        }

        String lines[] = new String[lineCount];
        int lineStart = 0;
        // Slices consecutive segments, each running from the previous end to the next.
        for (int line = 0; line < lineCount; line++)
        {
            int lineEnd = lineEnds[line];
            lines[line] = new String(text, lineStart, lineEnd - lineStart);
            lineStart = lineEnd;
        }

        return lines;
    }

	/**
	 * Paints the lines of the open chat room with the cursor bar on selectedLine. Until the cursor
	 * passes the last visible row the list stays at the top; after that it scrolls so the bar
	 * stays on the last row.
	 */
	private void drawChatLines(Graphics g) {
		int yPos = headerHeight + 4;
		int visibleLines = (getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight() - yPos) / (SizedTiledImage.tileHeight() + 2);

		ChatRoom chat = (ChatRoom) tabs.elementAt(currentIndex);
		Vector lines = chat.lines;
		int scrollTop = 0;
		int selectedRow = selectedLine;
		if (selectedLine > visibleLines) {
			scrollTop = selectedLine - visibleLines;
			selectedRow = visibleLines;
		}

		// Index -1 is the banner position, which has no bar in the list.
		if (selectedRow >= 0) {
			drawSelectionBar(g, 0, yPos + selectedRow * (SizedTiledImage.tileHeight() + 2) - 1, getWidth() - 8, SizedTiledImage.tileHeight() + 2);
		}

		int drawPosY = headerHeight + 4;
		g.setFont(bodyFont);
		for (int i = scrollTop; i < scrollTop + visibleLines + 1 && i < lines.size(); i++) {
			if (lines.elementAt(i) instanceof Image) {
				Image image = (Image) lines.elementAt(i);
				g.drawImage(image, 2, drawPosY, Graphics.TOP | Graphics.LEFT);
				drawPosY = drawPosY + image.getHeight() + 2;
				continue;
			}
			String str = (String) lines.elementAt(i);

			if (str.charAt(0) == '>') {
				g.setColor(0);
				drawFormattedText(g, str.substring(1), 2, drawPosY);
			}
			if (str.charAt(0) == '<') {
				g.setColor(blendColor(Colors.gray, 0, 50));
				drawFormattedText(g, str.substring(1), 2, drawPosY);
			}
			// "->" text is centred in the width minus the 8 pixels kept for the scrollbar.
			if (str.charAt(0) == '-') {
				g.setColor(Colors.gray);
				int x = (getWidth() - 8 - bodyFont.stringWidth(str.substring(2))) / 2;
				drawFormattedText(g, str.substring(2), x, drawPosY);
			}
			if (str.charAt(0) == '#') {
				g.setColor(Colors.gray);
				// Only the text between '#' and the first '@' is shown.
				drawFormattedText(g, str.substring(1, str.indexOf("@")), 2, drawPosY);
			}
			// Poll lines: the question and answers, then "%answer|percent" statistics.
			if (str.charAt(0) == '|') {
				g.setColor(0);
				g.drawString(str.substring(1), 2, drawPosY, Graphics.TOP | Graphics.LEFT);
			}
			if (str.charAt(0) == '%') {
				int percent = Integer.parseInt(str.substring(str.indexOf("|") + 1));
				g.setColor(0);
				g.drawString(str.substring(1, str.indexOf("|")) + ": " + percent + "%", 2, drawPosY, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xf8800b);
				g.fillRect(40, drawPosY + 2, (getWidth() - 56) * percent / 100, bodyFont.getHeight() - 4);
			}

			drawPosY = drawPosY + (SizedTiledImage.tileHeight() + 2);
		}

		// The banner at the foot of the lines; the cursor reaches it at -1, where a select opens it.
		if (session.banners.length > 0) {
			String banner = session.banners[bannerIndex].owner.getAttribute("n");
			int bannerY = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight() - 4;
			g.setColor(selectedLine == -1 ? 0xf8800b : Colors.gray);
			g.fillRect(0, bannerY, getWidth() - 8, bodyFont.getHeight() + 2);
			g.setColor(0xffffff);
			g.drawString(banner, (getWidth() - 8 - bodyFont.stringWidth(banner)) / 2, bannerY + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Paints the ad or service room: its name, then its items scrolled up by threadScroll pixels
	 * with the bar on selectedLine, and sets maxVisibleItems for the key paging.
	 */
	private void drawThreadScreen(Graphics graphics) {
		ChatRoom room = (ChatRoom) tabs.elementAt(currentIndex);
		String titleText = room.owner.getAttribute("n");

		graphics.setColor(0);
		graphics.setFont(bodyFont);
		graphics.drawString(titleText, (getWidth() - bodyFont.stringWidth(titleText)) / 2, headerHeight, Graphics.TOP | Graphics.LEFT);

		// The same band handleThreadKey scrolls in: service rooms keep one more line under the
		// name.
		int startY = headerHeight + 2 + bodyFont.getHeight();
		if (!room.owner.name.equals("adv")) {
			startY += 2 + bodyFont.getHeight();
		}
		int endY = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
		maxVisibleItems = (endY - startY) / (SizedTiledImage.tileHeight() + 2);

		// Clips the items to the band between the name and the footer. The full clip is restored
		// before the scrollbar and header are drawn, or they would be cut off.
		graphics.setClip(0, startY, 1000, endY - startY);
		int drawY = startY - threadScroll;
		Vector lines = room.lines;
		Vector images = room.images;
		for (int j = 0; j < lines.size(); j++) {
			if (lines.elementAt(j) instanceof String) {
				String str = (String) lines.elementAt(j);
				if (selectedLine == j) {
					drawSelectionBar(graphics, 0, drawY, getWidth() - 8, SizedTiledImage.tileHeight() + 2);
				}
				graphics.setColor(0);
				drawFormattedText(graphics, str, 2, drawY);
				drawY = drawY + (SizedTiledImage.tileHeight() + 2);
			}
			if (lines.elementAt(j) instanceof Image) {
				Image image = (Image) lines.elementAt(j);
				if (selectedLine == j) {
					drawSelectionBar(graphics, 0, drawY, getWidth() - 8, image.getHeight() + 2);
				}
				graphics.drawImage(image, 0, drawY, Graphics.TOP | Graphics.LEFT);
				drawY = drawY + image.getHeight() + 2;
			}
			if (lines.elementAt(j) instanceof MessageLayout) {
				MessageLayout item = (MessageLayout) lines.elementAt(j);
				IconLoader picture = (IconLoader) images.elementAt(j);
				String[] itemLines = item.titleLines;
				int itemTop = drawY;
				if (picture.started) {
					graphics.drawImage(picture.icon, 2, drawY, Graphics.TOP | Graphics.LEFT);
					drawY = drawY + picture.icon.getHeight() + 2;
				}
				// A first line of the text "null" means the item has only its picture.
				if (!itemLines[0].equals("null")) {
					if (item.urlLines != null && item.host.getAttribute("url") != null) {
						itemLines = new String[item.titleLines.length + item.urlLines.length];
						System.arraycopy(item.titleLines, 0, itemLines, 0, item.titleLines.length);
						System.arraycopy(item.urlLines, 0, itemLines, item.titleLines.length, item.urlLines.length);
					}
					if (selectedLine == j) {
						drawSelectionBar(graphics, 18, drawY, getWidth() - 8 - 18, itemLines.length * (bodyFont.getHeight() + 2));
					}
					iconDrawer.drawTile(graphics, 129, 1, drawY + (SizedTiledImage.tileHeight() - 16) / 2 - 2);
					graphics.setColor(0);
					graphics.setFont(bodyFont);
					for (int k = 0; k < itemLines.length; k++) {
						graphics.drawString(itemLines[k], 20, drawY, Graphics.TOP | Graphics.LEFT);
						drawY = drawY + (bodyFont.getHeight() + 2);
					}
					drawY = drawY + 2;
					if (item.host.getAttribute("url") != null) {
						drawY = drawY + 2;
					}
				} else if (selectedLine == j) {
					graphics.setColor(0);
					graphics.drawRect(1, itemTop - 1, getWidth() - 10, drawY - itemTop);
				}
			}
		}
		graphics.setClip(0, 0, getWidth(), getHeight());

		drawListScrollbar(graphics);
		graphics.setColor(Colors.gray);
		drawTopBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
		graphics.setFont(bodyFont);
		graphics.setColor(0xffffff);
		graphics.drawString(title, (getWidth() - bodyFont.stringWidth(title)) / 2, 1, Graphics.TOP | Graphics.LEFT);
		graphics.setFont(bodyFont);

		drawFooter(graphics, "Select", "Close");
		paintTabStrip(graphics);
	}

	/**
	 * Draws text, replacing the emoticon codes of emoticonTexts with their icons.
	 */
	private void drawFormattedText(Graphics g, String str, int x, int y) {

		charIndex = 0;
		drawX = x;

		// Every branch advances charIndex by at least one, so the loop always ends.
		while (charIndex <= str.length() - 1) {

			// A ':' or ';' followed by one of the listed characters becomes a 16-pixel icon and
			// consumes both characters. Any other ':' or ';' is drawn as a plain character.
			if (str.charAt(charIndex) == ':') {
				if (charIndex + 1 >= str.length()) {
					drawTextChar(g, str, y + 1);
				}
				else if (str.charAt(charIndex + 1) == ')') {
					iconDrawer.drawTile(g, 85, drawX, y - 2);
					drawX += 16;
					charIndex += 2;
				}
				else if (str.charAt(charIndex + 1) == '(') {
					iconDrawer.drawTile(g, 82, drawX, y - 2);
					drawX += 16;
					charIndex += 2;
				}
				else if (str.charAt(charIndex + 1) == 'D') {
					iconDrawer.drawTile(g, 81, drawX, y - 2);
					drawX += 16;
					charIndex += 2;
				}
				else if (str.charAt(charIndex + 1) == '@') {
					iconDrawer.drawTile(g, 70, drawX, y - 2);
					drawX += 16;
					charIndex += 2;
				}
				else if (str.charAt(charIndex + 1) == '$') {
					iconDrawer.drawTile(g, 84, drawX, y - 2);
					drawX += 16;
					charIndex += 2;
				}
				else {
					drawTextChar(g, str, y + 1);
				}
			}
			else if (str.charAt(charIndex) == ';') {
				if (charIndex + 1 < str.length() && str.charAt(charIndex + 1) == ')') {
					iconDrawer.drawTile(g, 68, drawX, y - 2);
					drawX += 16;
					charIndex += 2;
				}
				else {
					drawTextChar(g, str, y);
				}
			}
			else if (str.startsWith("nln", charIndex)) {
				iconDrawer.drawTile(g, 65, drawX, y - 2);
				drawX += 16;
				charIndex += 3;
			}
			else {
				drawTextChar(g, str, y);
			}
		}
	}

	/**
	 * Draws the character under the cursor and moves the cursor past it. The width comes from the
	 * current font, so the caller must set the font before calling.
	 */
	private void drawTextChar(Graphics g, String str, int y) {
		g.drawChar(str.charAt(charIndex), drawX, y, Graphics.TOP | Graphics.LEFT);
		drawX += g.getFont().charWidth(str.charAt(charIndex++));
	}
}
