/*
 * Draws every screen of a chat client on one MIDP canvas, chosen by the byte screenMode and
 * dispatched through drawScreen. paint runs a horizontal slide between screens: while
 * hasPendingEvent is set, both the outgoing and the incoming screen are drawn, shifted by
 * scrollStep each frame, until screenMode takes the value of nextState. The drawing helpers read
 * shared state: the ChatRoom vectors with their selected indexes, the session roster and the
 * per-service account tables. drawScreen also does work beyond drawing. It can start an automatic
 * login from a stored profile, count error frames before quitting, restart music playback and lay
 * the add-contact prompt over any screen while the roster holds a pending entry.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all view state in public fields that the screen-drawing methods read and change on each
 * repaint, so the outcome of a frame depends on what earlier frames left behind.
 */
public final class ChatCanvas extends Canvas implements CommandListener,
		Runnable {

	/**
	 * Screen code that drawScreen renders; paint replaces it with nextState once a slide finishes.
	 */
	public byte screenMode = (byte) 0;

	public int loadingFrame = 0;

	public static final Font titleFont = Fonts.titleFont;

	public static final Font bodyFont = Fonts.plainFont;

	public int tickCount = 0;

	public String userName = "";

	public String password = "";

	public String statusText = "LOADING";

	public String statusText2 = "";

	public String inputText = "";

	public String msnPassword = "";

	public String msnUser = "";

	public Hashtable accountsByService = new Hashtable();

	public Vector chatItems = new Vector();

	public Vector chatItems2 = new Vector();

	public int currentIndex = 0;

	public int scrollOffset3 = 0;

	public int itemIndex = 0;

	public int canvasWidth2 = getWidth();

	/**
	 * Pixel width of the welcome ticker text in bodyFont, plus 2 pixels of margin.
	 */
	public int welcomeWidth = bodyFont
			.stringWidth("Welcome to ChatPal... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's ChatPal... MOTO: Fun For Life... ") + 2;

	public int tickerOffset = 0;

	public int rowCount = 0;

	public int itemIndex2 = 0;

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

	public static int counter = 0;

	public boolean avaActive = false;

	public MessageHub session;

	public AppSettings settings = AppSettings.getInstance();

	public int idleTimer = 0;

	public int headerOffset = 0;

	public int cursorX = 0;

	public String sentCount = "";

	/**
	 * Divisor for the upload percentage on screen 8, so it must be non-zero before that screen is
	 * shown.
	 */
	public int lastImageId;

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
	 * True while a slide transition is running; paint clears it when retryLimit is no longer
	 * positive.
	 */
	public boolean hasPendingEvent = false;

	/**
	 * Horizontal offset, in pixels, at which paint draws the current screen during a slide.
	 */
	public int retryCount = 0;

	/**
	 * Horizontal offset of the incoming screen during a slide; it counts down to zero by
	 * scrollStep.
	 */
	public int retryLimit = 0;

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
	public int[] menuCodes;

	public int scrollOffset2 = 0;

	public static boolean debugMode = false;

	public int ackCount = 0;

	public boolean composing = false;

	/**
	 * Shared image table with 33 slots; this code reads slots 1, 3, 4, 5 and 22, which must be
	 * loaded before the screens that draw them.
	 */
	public static Image[] icons = new Image[33];

	public String title;

	/**
	 * Walks a room's lines in order and adds up their drawn heights, to find how far the view must
	 * scroll for the line at itemIndex2 to fit. Index -1 and index 0 skip the walk.
	 */
	private void scrollToSelected(ChatRoom xx) {
		Vector vec1 = xx.lines;
		Vector vec2 = xx.images;
		int accY = 0;

		if (this.itemIndex2 != -1) {
			if (this.itemIndex2 != 0) {

				accY = 0;

				int accY1 = 0;

				// Visible height is the canvas height minus two body-font heights and 2 pixels.
				// rect_H then removes the header from that.
				accY1 = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
				int rect_H = accY1 - headerHeight;
				for (int index = 0; index < vec1.size(); index++) {

					if (vec1.elementAt(index) instanceof String) {
						String value = (String) vec1.elementAt(index);
						// A text line takes SizedTiledImage.lineHeight() plus 2 pixels of spacing.
						accY += SizedTiledImage.lineHeight() + 2;
						// The offset is the amount by which the selected line's bottom edge passes
						// the visible height. With accY 210 and rect_H 180 the offset is 30.
						if (this.itemIndex2 == index && accY  > rect_H) {
							this.scrollOffset2 = accY - rect_H;

						}
					}

					if (vec1.elementAt(index) instanceof Image) {
						Image img = ((Image) vec1.elementAt(index));
						accY += img.getHeight() + 2;
						if (this.itemIndex2 == index  && accY  > rect_H) {
							this.scrollOffset2 = accY - rect_H;

						}
					}

					if (vec1.elementAt(index) instanceof XmlElement) {

						XmlElement x = (XmlElement) vec1.elementAt(index);
						// The images vector is parallel to lines, so the element at the same index
						// holds the icon for this entry.
						IconLoader img = (IconLoader) vec2.elementAt(index);

						// Title and body are each wrapped to the canvas width minus 60 pixels, the
						// space left beside the icon.
						String[] titleLines = ChatRoom
								.wrapText(
										("" + x.getAttribute("title"))
												.toCharArray(),
										getWidth() - 20 - 20 - 20,

										bodyFont);

						String[] bodyLines = ChatRoom
								.wrapText(
										("" + x.getAttribute("bd"))
												.toCharArray(),
										getWidth() - 20 - 20 - 20,

										bodyFont);

						// While an icon is set, the entry's height is the taller of icon height
						// plus 2 and the text block. For example, 2 title lines and 3 body lines
						// in a 12-pixel font give 5*14 = 70, so an 80-pixel icon makes the entry
						// 82 pixels tall.
						if (img.loading) {

							if (img.icon.getHeight() > (titleLines.length + bodyLines.length)
									* (bodyFont.getHeight() + 2))
								accY += img.icon.getHeight() + 2;
							else
								accY += (titleLines.length + bodyLines.length)
										* (bodyFont.getHeight() + 2);
						} else {
							accY += (titleLines.length + bodyLines.length)
									* (bodyFont.getHeight() + 2);
						}
						if (this.itemIndex2 == index && accY  > rect_H) {
							this.scrollOffset2 = accY - rect_H;

						}
					}
				}
				this.itemIndex2 = 0;
				this.scrollOffset2 = 0;
			} else {
				this.itemIndex2 = 0;
				this.scrollOffset2 = 0;
			}

		} else
			this.itemIndex2 = 0;
		this.scrollOffset2 = 0;
	}

	/**
	 * For rooms whose owner is named anything but "adv" or "VM", the last line becomes the
	 * selection. Those two kinds go through the height walk in scrollToSelected.
	 */
	private void selectLastItem(ChatRoom chatItem) {

		if (!(chatItem.owner.name.equals("adv") || chatItem.owner.name
				.equals("VM")))
			this.itemIndex2 = chatItem.lines.size() - 1;
		else
			scrollToSelected(chatItem);

	}

	/**
	 * Draws loginStatus in a white box with a gray border. The box is cursorX+4 pixels wide and
	 * sits headerOffset pixels in from the right edge, below icon 4 with 16 pixels of spacing.
	 */
	private void drawLoginStatus(Graphics g) {
		Font font = bodyFont;
		String text = this.loginStatus;
		int textHeight = font.getHeight();
		int overlayWidth = this.cursorX + 4;

		int overlayHeight = textHeight + 2;

		int x = 0;
		x = getWidth() - this.headerOffset;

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

		int widgetWidth = 0;
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		widgetWidth = icons[3].getWidth();

		int x = (getWidth() - widgetWidth) / 2;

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
	 * Shows the owner of the ChatRoom at itemIndex in chatItems as six centred rows, label above
	 * value. Vector.elementAt throws when itemIndex is out of range.
	 */
	private void drawProfile(Graphics g) {
		int groupHeight = 0;

		int statusY = 0;

		int emailRow = 0;
		emailRow = 2 + bodyFont.getHeight() + 2;

		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		int imgX = 0;
		int imgY = 0;

		imgX = (getWidth() - icons[3].getWidth()) / 2;

		// Example: a 12-pixel font gives emailRow 16, so the icon is drawn at y 20. With a
		// 40-pixel icon, emailRow then becomes 58 and the rows start at 62, each 14 pixels apart.
		imgY = emailRow + 4;
		drawSprite(g, 3, imgX, imgY, Graphics.TOP
				| Graphics.LEFT);
		emailRow += 2;
		emailRow += icons[3].getHeight();

		g.setColor(0);
		g.setFont(bodyFont);
		int x = 0;
		int y = 0;

		ChatRoom chatItem = (ChatRoom) this.chatItems.elementAt(this.itemIndex);
		XmlElement x1 = chatItem.owner;

		String groupLabel = "Group";

		x = (getWidth() - bodyFont.stringWidth(groupLabel)) / 2;
		y = emailRow + 4 + (0 * (2 + bodyFont.getHeight()));

		g.drawString(groupLabel, x, y, Graphics.TOP | Graphics.LEFT);

		String groupValue = "" + x1.getAttribute("gp");

		x = (getWidth() - bodyFont.stringWidth(groupValue)) / 2;
		y = emailRow + 4 + (1 * (2 + bodyFont.getHeight()));

		g.drawString(groupValue, x, y, Graphics.TOP | Graphics.LEFT);

		statusY = emailRow + 4 + (2 * (2 + bodyFont.getHeight()));

		String emailLabel = "E-Mail";

		x = (getWidth() - bodyFont.stringWidth(emailLabel)) / 2;
		y = statusY;

		g.drawString(emailLabel, x, y, Graphics.TOP | Graphics.LEFT);

		String emailValue = "" + x1.getAttribute("frm");

		x = (getWidth() - bodyFont.stringWidth(emailValue)) / 2;
		y = emailRow + 4 + (3 * (2 + bodyFont.getHeight()));

		g.drawString(emailValue, x, y, Graphics.TOP | Graphics.LEFT);

		statusY = emailRow + 4 + (4 * (2 + bodyFont.getHeight()));

		String statusLabel = "Status";

		x = (getWidth() - bodyFont.stringWidth(statusLabel)) / 2;
		y = statusY;

		g.drawString(statusLabel, x, y, Graphics.TOP | Graphics.LEFT);

		// Only the exact string "0" shows Offline; any other value, including a missing attribute
		// turned into text, shows Online.
		String statusValue = ("" + x1.getAttribute("sts")).equals("0") ? "Offline"
				: "Online";

		x = (getWidth() - bodyFont.stringWidth(statusValue)) / 2;
		y = emailRow + 4 + (5 * (2 + bodyFont.getHeight()));

		g.drawString(statusValue, x, y, Graphics.TOP | Graphics.LEFT);

		x = 0;

		y = 0;

		groupHeight = titleFont.getHeight();

		drawTopBar(g, x, y, getWidth(), groupHeight + 4);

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
	 * Asks whether to accept the first roster entry as a contact. A leading '%' on its frm
	 * attribute is removed to get the name shown.
	 */
	private void drawAddFrenz(Graphics g) {
		XmlElement chatItem = null;
		String nickName = "";
		if (!session.roster.isEmpty()) {

			chatItem = ((XmlElement) this.session.roster.elementAt(0));

			nickName = (chatItem.getAttribute("frm").charAt(0) == '%' ? chatItem.getAttribute("frm").substring(1) : chatItem
					.getAttribute("frm"));

		}
		// Any failure here, such as elementAt(0) on an empty roster or a missing table, is printed
		// and the prompt is still drawn with the name found so far.
		try {

			chatItem = ((XmlElement) this.session.roster.elementAt(0));

			if (this.accountsByService.containsKey("jab")) {
				Hashtable items = (Hashtable) this.accountsByService.get("jab");
				if (items.containsKey("individual")) {
					items = (Hashtable) items.get("individual");
					for (Enumeration e = items.keys(); e.hasMoreElements();) {
						String local = (String) e.nextElement();

						ChatRoom chatRoom = (ChatRoom) items.get(local);
						System.out.println("delete delete " + local + " "
								+ chatItem.getAttribute("frm") + " "
								+ chatRoom.owner.getAttribute("id"));
						// For a '%' sender, the name is matched against each room owner's frm and
						// the shortened frm is kept. Otherwise it is matched against the owner's
						// id, and the table key of that room becomes the shown name.
						if(chatItem.getAttribute("frm").charAt(0) == '%') {
							if (chatRoom.owner.getAttribute("frm").equals (( chatItem.getAttribute("frm").charAt(0) == '%' ? chatItem.getAttribute("frm").substring(1) : chatItem
									.getAttribute("frm")))) {

								nickName = ("" + chatItem.getAttribute("frm").substring(1));
							}
						} else {
							if (chatRoom.owner.getAttribute("id").equals (( chatItem.getAttribute("frm").charAt(0) == '%' ? chatItem.getAttribute("frm").substring(1) : chatItem
									.getAttribute("frm")))) {

								nickName = ("" + local);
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
		int y1 = headerHeight + 4;

		int y2 = (getHeight() - bodyFont.getHeight() - 2 - bodyFont
				.getHeight())
				- y1;

		int xx = 2;

		int width = getWidth() - 18 + 6 - 8;

		g.setColor(0);
		g.fillRect(xx + 8, y1 - 2 + 2, width, y2 - 2);

		g.setColor(0xffffff);
		g.fillRect(xx + 6, y1 - 2, width, y2 - 2);
		g.setColor(0);
		g.drawRect(xx + 6, y1 - 2, width, y2 - 2);

		g.setColor(0);

		g.setFont(Fonts.titleFont);
		g.drawString("Add Frenz", (getWidth() - titleFont
				.stringWidth("Add Frenz")) / 2, y1 + 2, Graphics.TOP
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
	 * drawn at retryLimit before screenMode is drawn at retryCount on top of it. Example: width
	 * 176 and retryLimit 176 give offsets 132, 88, 44 and 0, and the following frame switches
	 * screenMode.
	 */
	public final void paint(Graphics g) {
		if (this.hasPendingEvent) {
			if (this.retryLimit > 0) {

				this.retryLimit -= scrollStep;
				this.retryCount -= scrollStep;
			} else {
				this.retryLimit = 0;
				this.retryCount = 0;
				this.hasPendingEvent = false;
				this.screenMode = (byte) this.nextState;
			}
		}
		if (this.hasPendingEvent) {
			int savedScroll = this.retryLimit;
			// The translation is undone right after drawing, so the second drawScreen call starts
			// from an untranslated Graphics.
			g.translate(savedScroll, 0);
			drawScreen(g, nextState);
			g.translate(-savedScroll, 0);
		}

		int scrollIndex = this.retryCount;
		g.translate(scrollIndex, 0);
		drawScreen(g, screenMode);
		g.translate(-scrollIndex, 0);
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
				// settings.flags equal to 1 starts it. Any other result, or any exception, clears
				// loggedIn so later frames do not try again.
				if (loggedIn) {

					ProfileStore st = new ProfileStore("hello");
					this.userName = st.getUsername();
					this.password = st.getSession();

					if (!this.userName.equals("")) {
						if (this.settings.flags == 1) {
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
			// While ChatClient.connected is true, each frame shows the error text and counts
			// errorTicks. Starting from 0, quit is called on the 22nd such frame.
			if (ChatClient.connected) {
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
			paintLoginScreen(g);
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
			this.menuCodes = new int[] { 0x84, -1 };

			drawMenu(g, this.menuLabels, this.menuCodes);

			drawFooter(g, "Select", "Cancel");
			break;
		case 5:

			if (this.avaActive == false) {

				if (session != null) {
					// A pending roster entry turns on confirmingRequest, so drawScreen lays the
					// add-contact prompt over this screen at the end of the frame.
					if(session.roster != null && !session.roster.isEmpty())
					{
						confirmingRequest = true;
					}
				}
				paintMainList(g);

				// With the panel hidden, headerOffset 0 places the status box at x equal to the
				// canvas width, just past the right edge.
				if (!panelVisible) {
					this.headerOffset = 0;
				}
				drawLoginStatus(g);
			}
			if (this.avaActive == true) {
				paintUpdateStatus(g);
			}

			break;
		case 6:
			if (composing) {
				paintMoodPicker(g);
			} else {

				paintSplash(g);
				this.drawChatScreen(g);
			}
			break;
		case 7:
			paintSplash(g);
			drawChatScreen(g);
			ChatRoom chatItem = (ChatRoom) this.chatItems2
					.elementAt(this.currentIndex);
			// Rooms whose owner element is named "IRC" offer adding the sender as a contact; all
			// others offer inserting a picture.
			if (chatItem.owner.name.equals("IRC")) {
				this.menuLabels = new String[] { "Add Frenz          ",
						" Close" };
				this.menuCodes = new int[] { 0x70, -1 };
			} else {
				this.menuLabels = new String[] {
						" Insert Picture               ", " Close" };
				this.menuCodes = new int[] { 0x70, -1 };
			}

			drawMenu(g, this.menuLabels, this.menuCodes);

			drawFooter(g, "Select", "Cancel");

			break;
		case 8:
			// sentCount must hold a decimal integer, or Integer.parseInt throws. Example: "3" with
			// lastImageId 12 gives 300/12 = 25%.
			drawMessageScreen(g, "Sending Image..."
					+ (Integer.parseInt(this.sentCount) * 100)
					/ this.lastImageId + "%", "Sending...");
			break;

		case 9:
			paintSplash(g);
			drawChatScreen(g);
			drawImageList(g);
			drawFooter(g, "View", "Cancel");
			break;
		case 10:
			System.out.println("abc");
			
			String loc = (String) ((ChatRoom) this.chatItems2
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
			// The saving message lasts one frame; the next repaint shows screen 6 again.
			setState((byte)6);

			break;
		case 11:
			paintMainList(g);
			this.menuLabels = new String[] { "Chat", "Avatar", "View Profiles",
					"Add Contact          ", "Delete Contact", "Broadcast",
					"Invite Frenz" };
			this.menuCodes = new int[] { -1, 0x70, 0x71, -1, -1, -1, -1 };
			drawLeftMenu(g, this.menuLabels, this.menuCodes);
			drawFooter(g, "Select", "Cancel");

			break;

		case 12:
			paintMainList(g);
			this.menuLabels = new String[] { "Edit MSN", "Edit Yahoo                ", "Settings             ",
					"Minimize", "About", "Edit Profiles",
					"Sign Out", "Quit" };
			this.menuCodes = new int[] { 0x72, 0x73, -1,
					-1, -1, -1, 0x74, -1 };

			drawMenu(g, this.menuLabels, this.menuCodes);

			drawFooter(g, "Select", "Cancel");
			break;
		case 13:
			paintSplash(g);

			drawContactInfo(g);

			drawFooter(g, "Select", "Cancel");
			break;

		case 14:
			paintSplash(g);
			paintLoginScreen(g);
			// The alternative connection mode drops "Switch User", so both arrays shrink to four
			// entries to stay paired.
			if (ChatClient.httpMode) {
				this.menuLabels = new String[] { "Edit MSN", "Edit Yahoo                ",
						"Edit Profiles", "Quit" };
				this.menuCodes = new int[] { 0x70, 0x71,
						-1, -1 };
			} else {
				this.menuLabels = new String[] { "Edit MSN", "Edit Yahoo                ", "Switch User",
						"Edit Profiles", "Quit" };
				this.menuCodes = new int[] { 0x70, 0x71, -1,
						-1, -1 };
			}

			drawMenu(g, this.menuLabels, this.menuCodes);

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
			drawFooter(g, (String) null, "Cancel");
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
			paintLoginScreen(g);
			paintMessageList2(g);
			drawFooter(g, (String) null, "Back");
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
			
			drawFooter(g, (String) null, "Back");
			break;

		case 30:
			paintContactList2(g);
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

			String dp = "" + Runtime.getRuntime().freeMemory() + "/"
					+ Runtime.getRuntime().totalMemory();

			g.setColor(0);
			g.setFont(bodyFont);
			g.drawString(dp, getWidth() - bodyFont.stringWidth(dp),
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
}
