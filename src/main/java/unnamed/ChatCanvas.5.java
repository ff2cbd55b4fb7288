/*
 * Drives a full-screen chat canvas whose behaviour depends on screenMode. Pointer taps and drags
 * are turned into synthetic key codes (soft keys -6 and -7, FIRE, KEY_NUM5 and the arrows) and
 * passed to keyPressed, so touch and keypad input go through the same key handling. The hit-test
 * helpers rebuild layout geometry from font heights, SizedTiledImage tile sizes and entries of the
 * static images array, then compare the tap point with each region. Taps update shared selection
 * state (itemIndex, cursorRow, currentIndex, firstVisibleItem, selectedSection, selectedOption,
 * action) before the synthetic key is sent. Outgoing requests are XmlElement objects with a name
 * and tag handed to MessageHub.send, and the compose handlers switch the Display to a TextBox with
 * this canvas as its command listener.
 */
package unnamed;

import MideRen.beoFrenz;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

	/**
	 * Selects which tap and drag handling pointerPressed and pointerDragged apply; modes 1, 3, 4,
	 * 5, 6, 7, 11, 12, 14, 15, 23 and 26 have pointer handling here.
	 */
	public byte screenMode = 0;
	public int subState = 0;

	public static final Font titleFont = Fonts.titleFont;
	public static final Font bodyFont = Fonts.plainFont;

	public int selectedOption = 0;

	public MIDlet midlet;

	public Command okCommand = new Command("OK", Command.OK, 2);
	public Command ibirdCommand = new Command("Insert Icon", Command.OK, 2);

	public String statusText2 = "";
	public String inputText = "";
	public Vector chatItems = new Vector();
	public Vector chatItems2 = new Vector();
	public int currentIndex = 0;
	public int visibleRows = 0;
	public int scrollOffset3 = 0;
	public int cursorRow = 0;
	public int itemIndex = 0;
	public int canvasWidth2 = getWidth();
	public int listScroll = 0;
	public int viewOffset = 0;
	/**
	 * Computed once at class load as body font height plus 32; list rows start at this y, and
	 * drags below it scroll vertically while drags above it move sideways.
	 */
	public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;

	public boolean avaActive = false;

	public MessageHub session;

	public boolean alive = true;

	public int avatarTimer = 0;
	public String composeText = "";
	public int caretPos = 0;
	public int selectedEmoticon = 0;
	/**
	 * Its length (15) equals that of emoticonTexts and sets the wrap-around range of avatarTimer
	 * on the compose screen.
	 */
	public int[] codeTable = { 85, 82, 81, 70, 84, 68, 65, 66, 99, 83, 102, 85, 97, 100, 67 };
	public String[] emoticonTexts = { ":)", ":(", ":D", ":@", ":$", ";)", "nln", ";-", ";(", ";$", ";P", ";D", ";~",
			";@", ";O" };
	public int avatarIndex = 0;
	/**
	 * Set by a menu tap to the tapped row index just before a synthetic -6 press.
	 */
	private int action = 0;
	private int menuItemCount = 3;
	public String[] menuLabels;
	public int dragStartX = 0;
	public int ackCount = 0;
	public int selectedSection = 0;
	public int pageNumber = 0;
	public int selectedAvatarButton = 0;
	public int availability = 0;
	public int iconWidth66 = 0;
	public String ibirdCommandLabel = "Insert Icon";
	public TextBox inputUI;
	public boolean isComposing = false;
	public static Image[] images = new Image[33];
	public String accountType;
	public int firstVisibleItem;
	public int dialogWidth;

	/**
	 * Sends four "lou" elements named 1, 2, 3 and 0 in that order, plus a "kill" element only when
	 * Config.httpMode is set, before clearing alive and destroying the MIDlet.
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

		if (Config.httpMode) {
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
	 * accountType must be non-null here, because equals is called on it whenever -7 arrives.
	 */
	private void handleCommandKey(int key) {

		switch (key) {
		case -7:
			if (!accountType.equals("3"))
				session.reset();
			break;
		case -6:
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			refresh();
			return;
		}
	}

	/**
	 * The menu sits at x 2 just above the bottom bar; its width is the measured width of the label
	 * with the most characters plus 20, and each row is tile height plus 2. Example with 3 items
	 * and a tile height of 16: h = 18 * 3 + 5 = 59, so the menu spans the 59 pixels above the bar.
	 * A tap inside on row i sets action to i and sends -6; a tap outside sends -7.
	 */
	private void handleMenuTap(String[] menu, int x, int y) {
		menuItemCount = menu.length;

		// get length of largest item
		String str = "";
		for (int i = 0; i < menu.length; i++) {
			String option = menu[i];
			if (str.length() < option.length())
				str = option;
		}

		int abarheight = bodyFont.getHeight() + 2;
		int menuStartY = getHeight() - abarheight;
		int w = bodyFont.stringWidth(str) + 2 + 6 * 3;
		int h = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;
		int startY = menuStartY - h;

		if (x > 2 && x < 2 + w && y > startY && y < startY + h) {
			int y2 = startY;
			for (int i = 0; i < menu.length; i++) {
				int x2 = 0;
				int width = w;
				int height = SizedTiledImage.tileHeight() + 2;
				if (x > x2 && x < x2 + width && y > y2 && y < y2 + height) {
					action = i;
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
		String str = "";
		for (int i = 0; i < menu.length; i++) {
			String option = menu[i];
			if (str.length() < option.length())
				str = option;
		}

		int abarheight = bodyFont.getHeight() + 2;
		int menuStartY = getHeight() - abarheight;
		int w = bodyFont.stringWidth(str) + 2 + 6 * 3;
		int h = (SizedTiledImage.tileHeight() + 2) * menuItemCount + 5;

		int startX = getWidth() - w - 5;
		int startY = menuStartY - h;
		if (x > startX && x < startX + w && y > startY && y < startY + h) {
			int y2 = startY;
			for (int i = 0; i < menu.length; i++) {
				int x2 = startX + 1 + 3;
				int width = getWidth();
				int height = SizedTiledImage.tileHeight() + 2;
				if (x > x2 && x < x2 + width && y > y2 && y < y2 + height) {
					action = i;
					keyPressed(-6);
				}
				y2 += SizedTiledImage.tileHeight() + 2;
			}
		} else {
			keyPressed(-7);
		}
	}

	/**
	 * Three option rows are stacked under the title; a tap sets selectedOption and sends KEY_NUM5.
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
			selectedOption = 0;
			keyPressed(Canvas.KEY_NUM5);
		}

		cmdy += 4 + SizedTiledImage.tileHeight();
		x2 = 2;
		width = getWidth();
		height = SizedTiledImage.tileHeight();
		if (x > x2 && x < x2 + width && y > cmdy && y < cmdy + height) {
			selectedOption = 1;
			keyPressed(Canvas.KEY_NUM5);
		}

		// The third row starts one pixel higher and uses a body-font-based height instead of the
		// tile height.
		cmdy += 4 + SizedTiledImage.tileHeight() - 1;
		x2 = 2;
		width = getWidth();
		height = bodyFont.getHeight() + 4 + 2 + 2;
		if (x > x2 && x < x2 + width && y > cmdy && y < cmdy + height) {
			selectedOption = 2;
			keyPressed(Canvas.KEY_NUM5);
		}
	}

	private void handleListTap(int x, int y) {
		int y2 = headerHeight;

		// Rows are body font height plus 4; example with screen height 320, font 16 and header 48
		// gives (320 - 16 - 2 - 48) / 20 = 12 visible rows.
		visibleRows = (getHeight() - bodyFont.getHeight() - 2 - y2)
				/ (bodyFont.getHeight() + 4);

		// max is the number of items scanned from scrollOffset3; when unscrolled and the list
		// overflows, one extra row beyond visibleRows is included.
		int max;
		if (chatItems.size() > visibleRows) {
			if (scrollOffset3 == 0) {
				max = visibleRows + 1;
			} else {
				max = chatItems.size() - scrollOffset3;
			}

		} else {
			if (scrollOffset3 == 0) {
				max = chatItems.size();
			} else {
				max = chatItems.size() - scrollOffset3;
			}
		}

		Object item;

		int j = 0;
		for (int i = scrollOffset3; i < scrollOffset3 + max; i++) {
			item = chatItems.elementAt(i);
			if (item instanceof String) {
				isExpanded("" + item);

				String info = "" + item;
				// String items must be non-empty because charAt(0) is read; rows starting with '@'
				// are indented by the tile width and narrower.
				if (info.charAt(0) == '@') {
					int x2 = 4 + SizedTiledImage.tileWidth() - 2;
					int height = bodyFont.getHeight() + 4;
					int width = (getWidth() - 6 + 1 - 5 - 5 - 20) - x2;
					int top = y2 - 1 + 1;
					if (x > x2 && x < x2 + width && y > top && y < top + height) {
						// The first tap on a row only selects it; a second tap on the already
						// selected row sends FIRE.
						if (itemIndex == i) {
							keyPressed(Canvas.FIRE);
						} else {
							// j counts only String and ChatRoom rows, so cursorRow is the
							// on-screen row while itemIndex is the index in chatItems.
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
				y2 += bodyFont.getHeight() + 4;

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
						// Selecting a ChatRoom row also sets dialogWidth to 8 plus three tile
						// widths.
						dialogWidth = 8 + SizedTiledImage.tileWidth() + SizedTiledImage.tileWidth()
								+ SizedTiledImage.tileWidth();
					}
				}
				j++;
				y2 += bodyFont.getHeight() + 4;
			}
		}

	}

	/**
	 * Hit-tests the horizontal strip of chatItems2 under the title: the current item takes a wide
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
		// firstVisibleItem moves by at most one position per call, so a large jump of currentIndex
		// takes several taps to bring back into view.
		if (currentIndex < firstVisibleItem
				|| currentIndex > firstVisibleItem + max - diff) {
			if (currentIndex > firstVisibleItem + max - diff)
				firstVisibleItem++;
			if (currentIndex < firstVisibleItem)
				firstVisibleItem--;
		}

		for (int i2 = firstVisibleItem; i2 < firstVisibleItem + max && i2 < chatItems2.size(); i2++) {
			if (chatItems2.elementAt(i2) instanceof String) {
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
			if (chatItems2.elementAt(i2) instanceof ChatRoom) {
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
			// Mode 1 has two option rows placed below images[4] and images[3], so both images must
			// be loaded before a tap arrives.
			int y2 = images[4].getHeight() + 4 + 3 + images[3].getHeight() + 2 + bodyFont.getHeight() + 2 - 1;
			int width2 = getWidth() - 4 - 4 + 2;
			int height = bodyFont.getHeight() + 2 + 2 + 2;
			if (x > 3 && x < 3 + width2 && y > y2 && y < y2 + height) {
				selectedOption = 0;
				keyPressed(Canvas.KEY_NUM5);
			}
			y2 = images[4].getHeight() + 4 + 3 + images[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2
					+ bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 - 1;
			width2 = getWidth() - 4 - 4 + 2;
			height = bodyFont.getHeight() + 2 + 2 + 2;
			if (x > 3 && x < 3 + width2 && y > y2 && y < y2 + height) {
				selectedOption = 1;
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
			handleRoomListTap(x, y);
			break;
		}
		// Repaints after every tap that reaches the mode dispatch, including taps that hit
		// nothing.
		repaint();
	}

	/**
	 * Each section is (entries + 1) rows of body height plus 4, plus 2 pixels; the last index of
	 * session.sections is always treated as a one-row slot without reading its section.
	 */
	private void handleRoomListTap(int x, int y) {
		int y2 = headerHeight + 4;
		int listBottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
		int listHeight = listBottom - y2;
		int rowWidth = getWidth() - 18 + 6 - 8;
		int maxRows = listHeight / (bodyFont.getHeight() + 4);
		int visibleHeight = (maxRows - 2) * (bodyFont.getHeight() + 4);
		try {
			// shift the list up so that the selected section fits on screen
			int total = 0;
			for (int i = 0; i < session.sections.length; i++) {
				if (i < session.sections.length - 1) {
					ListSection section = session.sections[i];
					if (section != null) {
						total += section.entries.length * (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4) + 2;
					} else {
						total += 1 * (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4) + 2;
					}
				} else {
					total += 1 * (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4) + 2;
				}
				if (selectedSection == i) {
					if (total > visibleHeight) {
						y2 -= total - visibleHeight;
					}
					break;
				}
			}

			for (int i = 0; i < session.sections.length; i++) {
				ListSection section;
				if (i < session.sections.length - 1) {
					section = session.sections[i];
				} else {
					section = null;
				}
				if (section != null) {
					int sectionHeight = section.entries.length * (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4);
					int top = y2 - 2;
					int height = sectionHeight - 2;
					System.out.println(i + " >> " + x + ", " + y + ", " + 8 + ", " + (8 + rowWidth) + ", " + top
							+ ", " + (top + height));
					if (x > 8 && x < 8 + rowWidth && y > top && y < top + height) {
						selectedSection = i;
					}
					y2 += bodyFont.getHeight() + 4;
					for (int k = 0; k < section.entries.length; k++) {
						y2 += bodyFont.getHeight() + 4;
					}
					y2 += 2;
				} else if (i == 5) {
					int left = (getWidth() - (images[21].getWidth() * 2 + bodyFont.stringWidth(" iShout ") + 8)) / 2;
					int rowHeight = 1 * (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4);
					if (x > left && x < left + images[21].getWidth() && y > y2
							&& y < y2 + images[21].getHeight()) {
						keyPressed(Canvas.LEFT);
					}
					int labelX = left + images[21].getWidth() + 2;
					int labelWidth = bodyFont.stringWidth(" iShout ") + 4;
					if (x > labelX && x < labelX + labelWidth && y > y2 && y < y2 + rowHeight) {
						if (selectedSection == i) {
							keyPressed(Canvas.KEY_NUM5);
						} else {
							selectedSection = i;
						}
					}
					int rightX = left + images[21].getWidth() + 4 + bodyFont.stringWidth(" iShout ") + 4;
					if (x > rightX && x < rightX + images[20].getWidth() && y > y2
							&& y < y2 + images[20].getHeight()) {
						keyPressed(Canvas.RIGHT);
					}
					y2 += bodyFont.getHeight() + 4;
					y2 += 2;
				} else {
					int rowHeight = 1 * (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4);
					int top = y2 - 2;
					if (x > 8 && x < 8 + rowWidth && y > top && y < top + (rowHeight - 2)) {
						selectedSection = i;
					}
					y2 = y2 + (bodyFont.getHeight() + 4) + (bodyFont.getHeight() + 4);
					y2 += 2;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
	}

	public final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
		System.out.println("ponterDragged " + x + " " + y);
		// ackCount holds the previous drag y and dragStartX the previous x; each drag event below
		// the header sends one DOWN or UP step compared with the last y, and each event above it
		// sends one sideways step.
		switch (screenMode) {

		case 5:
			if (y > headerHeight) {
				if (y > ackCount) {
					keyPressed(Canvas.DOWN);
					ackCount = y;
				} else {
					keyPressed(Canvas.UP);
					ackCount = y;
				}
			} else {
				// In mode 5 a horizontal drag only sends RIGHT, and dragStartX is updated only
				// when moving right.
				if (x > dragStartX) {
					keyPressed(Canvas.RIGHT);
					dragStartX = x;
				}
			}
			break;
		case 6:
		case 15:
		case 23:
		case 26:
			if (y > headerHeight) {
				if (y > ackCount) {
					keyPressed(Canvas.DOWN);
					ackCount = y;
				} else {
					keyPressed(Canvas.UP);
					ackCount = y;
				}
			} else {
				if (x > dragStartX) {
					keyPressed(Canvas.RIGHT);
					dragStartX = x;
				} else {
					keyPressed(Canvas.LEFT);
					dragStartX = x;
				}
			}
			break;
		}

		repaint();
	}

	/**
	 * Handles the avatar screen: UP and DOWN toggle selectedAvatarButton between 0 and 1, and LEFT
	 * or RIGHT cycle avatarTimer through AvatarSprite.frameIndexes with wrap-around, recording the
	 * direction in iconWidth66 (1 for left, -1 for right).
	 */
	private void handleAction(final int key) {

		switch (key) {
		case -7:
			setState(5);
			selectedAvatarButton = 0;
			avaActive = false;
			break;
		case -6:
		case Canvas.FIRE:
			// Button 0 sends an "rvu" element carrying the session profile fields and av, stores
			// availability in avatarIndex, and returns to mode 5.
			if (selectedAvatarButton == 0) {
				XmlElement update_availability_element = new XmlElement();
				update_availability_element.name = "6";
				update_availability_element.tag = "rvu";
				update_availability_element.setAttribute("pn",
						session.phoneNumber);
				update_availability_element.setAttribute("ctr",
						session.country);
				update_availability_element.setAttribute("cty",
						session.city);
				update_availability_element.setAttribute("g",
						session.gender);
				update_availability_element.setAttribute("dob",
						session.dateOfBirth);
				update_availability_element.setAttribute("fn",
						session.firstName);
				update_availability_element.setAttribute("ln",
						session.lastName);
				update_availability_element.setAttribute("e",
						session.email);
				update_availability_element.setAttribute("mn",
						session.phoneNumber);

				update_availability_element.setAttribute("av", availability
						+ "");
				avatarIndex = availability;
				MessageHub.send(update_availability_element);
				setState(5);
				// Resetting to 0 here also stops the button-1 branch below from running in the
				// same press.
				selectedAvatarButton = 0;
				avaActive = false;
			}
			// Button 1 sends an "ls" element with the current pageNumber followed by an "orq"
			// element, then switches to mode 26.
			if (selectedAvatarButton == 1) {
				XmlElement list_subscriptions_element2 = new XmlElement();
				list_subscriptions_element2.name = "7";
				list_subscriptions_element2.tag = "ls";

				list_subscriptions_element2.setAttribute("pg", pageNumber
						+ "");
				MessageHub.send(list_subscriptions_element2);
				list_subscriptions_element2 = new XmlElement();
				list_subscriptions_element2.name = "7";
				list_subscriptions_element2.tag = "orq";
				MessageHub.send(list_subscriptions_element2);
				setState(26);
				return;
			}

			break;
		case Canvas.UP:
			if (selectedAvatarButton == 0) {
				selectedAvatarButton = 1;
				return;
			}
			selectedAvatarButton = 0;
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			if (avatarTimer > 0)
				avatarTimer--;
			else
				avatarTimer = AvatarSprite.frameIndexes.length - 1;
			iconWidth66 = 1;
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (avatarTimer < AvatarSprite.frameIndexes.length - 1)
				avatarTimer++;
			else
				avatarTimer = 0;
			iconWidth66 = -1;
			return;
		case Canvas.DOWN:
			if (selectedAvatarButton == 0) {
				selectedAvatarButton = 1;
				return;
			}
			selectedAvatarButton = 0;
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

			setState(6);
			isComposing = false;
			inputUI = new TextBox("Compose", composeText, 500, 0);
			okCommand = new Command("Send", Command.OK, 1);
			ibirdCommand = new Command(ibirdCommandLabel, Command.OK, 1);
			inputUI.addCommand(okCommand);
			inputUI.addCommand(ibirdCommand);
			inputUI.setCommandListener(this);
			stopLoop();
			Display.getDisplay(midlet).setCurrent(inputUI);

			break;
		case -6:

			setState(6);
			isComposing = false;
			// -6 inserts the selected emoticon text at caretPos, which must lie within
			// composeText; example: "hi there" with caretPos 2 and emoticon 0 becomes "hi:)
			// there", and an empty composeText becomes just the emoticon.
			inputUI = new TextBox(
					"Compose",
					((composeText.length() > 0) ? (composeText.substring(0,
							caretPos)
							+ emoticonTexts[selectedEmoticon] + composeText
							.substring(caretPos))
							: (composeText + emoticonTexts[selectedEmoticon])), 500,
					0);

			okCommand = new Command("Send", Command.OK, 1);
			ibirdCommand = new Command(ibirdCommandLabel, Command.OK, 1);

			inputUI.addCommand(okCommand);
			inputUI.addCommand(ibirdCommand);
			inputUI.setCommandListener(this);
			stopLoop();
			Display.getDisplay(midlet).setCurrent(inputUI);

			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			// Wraps over the 15 codeTable positions, so LEFT from 0 gives 14 and RIGHT from 14
			// gives 0.
			if (avatarTimer > 0)
				avatarTimer--;
			else
				avatarTimer = codeTable.length - 1;
			iconWidth66 = 1;
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if (avatarTimer < codeTable.length - 1)
				avatarTimer++;
			else
				avatarTimer = 0;
			iconWidth66 = -1;
			return;
		}
	}
}
