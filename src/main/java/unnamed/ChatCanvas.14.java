/*
 * Draws two screens of a MIDP instant-messaging client on a Canvas: a scrollable contact list and
 * a login/connection screen. On every contact-list paint, rebuildRows first refills the flat row
 * list chatItems from accountsByService, adsByKey and chatItems2. Next, applyOpenedEntries strips
 * the rows that belong to entries named in expandedItems, and only then is the list laid out and
 * drawn. Rows are either marker Strings, whose first character picks their kind, or ChatSession
 * objects drawn as contacts. Selection (itemIndex), scroll position (scrollOffset3) and the name
 * marquee (nameScrollX, scrollReset) are shared fields that painting both reads and adjusts.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

	public MIDlet midlet;

	public int state = 0;

	public static final Font titleFont = Fonts.title;
	public static final Font bodyFont = Fonts.body;

	public int mode = 0;

	public Command okCommand = new Command("OK", Command.OK, 2);

	public String statusText = "";

	public String infoText = "";
	public boolean hasMsn = false;
	public boolean yahooEnabled = false;

	public ImageAsset iconDrawer;

	// contacts keyed by service, then by group
	public Hashtable accountsByService = new Hashtable();
	/**
	 * Ad entries shown as contact rows; rebuildRows places one under a group header only when its
	 * gp attribute equals the group name and its ser attribute equals the service key.
	 */
	public Hashtable adsByKey = new Hashtable();

	/**
	 * Every row the contact list can draw, rebuilt on each paint; elements are marker Strings or
	 * ChatSession objects, and itemIndex and scrollOffset3 index into it.
	 */
	public Vector chatItems = new Vector();
	/**
	 * Conversation entries; element 0 is never shown, so the '#Conversation (N)' header counts
	 * size()-1 and appears only when size() exceeds 1.
	 */
	public Vector chatItems2 = new Vector();
	/**
	 * How many full rows fit between the header and the footer strip, recomputed on every
	 * contact-list paint.
	 */
	public int visibleRows = 0;

	/**
	 * Index in chatItems of the first row drawn.
	 */
	public int scrollOffset3 = 0;

	/**
	 * On-screen slot of the selection; paintContactList sets it to the last drawn slot when it
	 * clamps itemIndex.
	 */
	public int cursorRow = 0;

	/**
	 * Index in chatItems of the selected row; row 0 is the profile row, which gets no highlight
	 * bar.
	 */
	public int itemIndex = 0;

	public Vector expandedItems = new Vector();

	/**
	 * Pixel width of the welcome banner in bodyFont plus 2, measured once when the canvas is
	 * created.
	 */
	public int welcomeWidth = bodyFont
			.stringWidth("Welcome to BeoFrenz... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ")
			+ 2;

	public int batteryLevel = 0;

	public int signalLevel = 0;

	public int volumeLevel = 0;

	/**
	 * Top edge of the contact list; the first row starts 4 pixels below it, e.g. a 16-pixel font
	 * gives 16+4+2+26 = 48 and rows from y 52.
	 */
	public static int headerHeight = bodyFont.getHeight() + 4 + 2
			+ 26;

	public static int counter = 0;

	public Connection session;

	public int adTimer = 0;

	public int headerOffset = 0;

	public int cursorX = 0;

	public int cursorY = 0;

	public boolean annoucementsCollapsed = false;

	/**
	 * Shared image table; this file reads slots 8, 12, 17 and 23 to 25 and leaves filling them to
	 * other code.
	 */
	public static Image[] icons = new Image[0x21];

	/**
	 * X position of the selected contact's name; paintContactList moves it one pixel left per
	 * paint to scroll names too wide for the row.
	 */
	public int nameScrollX;

	/**
	 * Set when the marquee jumps back to its start; while true, paintContactList no longer moves
	 * nameScrollX, and nothing in this file clears it.
	 */
	public boolean scrollReset;

	/**
	 * When true, conversation rows are copied into chatItems, the leading rows up to index
	 * chatItems2.size() are exempt from removal, and isExpanded reports '#' headers as not listed.
	 */
	public boolean groupToggled;

	/**
	 * Scratch list of online contacts for one group, refilled by rebuildRows; it must be assigned
	 * before the first contact-list paint.
	 */
	public Vector menuItems;

	/**
	 * Scratch list of the other contacts for one group, used alongside menuItems with the same
	 * precondition.
	 */
	public Vector messages;

	private void paintContactList(Graphics g) {
		this.paintSplash(g);

		int nn = headerHeight;

		// Rows are rebuilt and then filtered on every paint, so changes to the tables or to
		// expandedItems show on the next repaint; the filter must run second because it can only
		// remove rows the rebuild has added.
		this.rebuildRows();
		this.applyOpenedEntries();
		TextBlock profileBlock = this.session.textBlocks[5];
		// i2 is the y cursor for the next row and i3 the top of the footer strip; with a 16-pixel
		// font on a 208-pixel screen, rows start at 52, i3 is 190, and (190-52)/20 gives 6 visible
		// rows.
		int i2 = nn + 0 + 4;
		int i3 = this.getHeight() - bodyFont.getHeight() - 2;
		this.visibleRows = (i3 - i2)
				/ (bodyFont.getHeight() + 4);
		// The list clip ends up width-4 pixels wide and stops 5 pixels above the footer strip.
		int i = this.getWidth() - 6 + 1 - 5 + 3;
		int i6 = i - 2 - 5;
		int i8;
		// i8 is the number of rows to draw: at the top of a long list one more than fits, so a
		// partial row shows; once scrolled, every row to the end, with the clip hiding the
		// overflow. E.g. 20 rows, 6 visible: offset 0 draws 7, offset 5 draws 15.
		if (this.chatItems.size() > this.visibleRows) {
			if (this.scrollOffset3 == 0) {
				i8 = this.visibleRows + 1;
			} else {
				i8 = this.chatItems.size() - this.scrollOffset3;
			}
		} else if (this.scrollOffset3 == 0) {
			i8 = this.chatItems.size();
		} else {
			i8 = this.chatItems.size() - this.scrollOffset3;
		}
		// When rows vanished and the selection points past the end, it is pulled back to the last
		// row; chatItems is never empty here because rebuildRows always adds the profile row.
		if (this.itemIndex > this.chatItems.size() - 1) {
			this.itemIndex = this.chatItems.size() - 1;
			this.cursorRow = i8 - 1;
		}
		g.setClip(0, i2, i6 + 10, i3 - i2
				- 5);
		for (int i11 = this.scrollOffset3; i11 < this.scrollOffset3
				+ i8; i11++) {
			Object obj2 = this.chatItems.elementAt(i11);
			// Row 0 is the profile row, which draws its own selection, so it gets no translucent
			// bar.
			if (i11 == this.itemIndex) {
				if (this.itemIndex != 0) {
					this.fillTranslucentRect(g, 3, i2, this.getWidth() - 10,
							bodyFont.getHeight() + 4);
				}
				g.setColor(0);
				g.setFont(Fonts.selected);
			} else {
				g.setColor(0);
				g.setFont(Fonts.normal);
			}
			if (obj2 instanceof String) {
				g.setColor(0);
				g.setFont(Fonts.label);

				boolean bl = this
						.isExpanded(new StringBuffer().append("")
								.append(obj2).toString());
				// Group headers have the form '@group (count)~service'; the text between '@' and
				// '~' is drawn one icon further right than service rows, e.g. '@Friends (3)~ym'
				// shows 'Friends (3)'.
				if (new StringBuffer().append("").append(obj2)
						.toString().charAt(0) == '@') {
					// Unselected rows other than the first get a separator icon at their top edge.
					if (i11 != this.itemIndex) {
						int i13 = 4 + ImageAsset.iconWidth() - 2;
						bodyFont.getHeight();
						this.getWidth();
						if (i11 != 0) {
							this.drawBottomIcon(g, i13, i2 - 1 + 1);
						}
					}
					// The header icon shows whether isExpanded finds this header in expandedItems.
					if (bl) {
						this.iconDrawer.drawIcon(g, 148, 4 + ImageAsset.iconWidth(), i2);
					} else {
						this.iconDrawer.drawIcon(g, 149, 4 + ImageAsset.iconWidth(), i2);
					}
					g.setColor(0);
					g.setFont(Fonts.label);
					g.drawString(
							new StringBuffer()
									.append("")
									.append(obj2)
									.toString()
									.substring(
											1,
											new StringBuffer().append("")
													.append(obj2).toString()
													.indexOf("~")),
							4 + ImageAsset.iconWidth() + ImageAsset.iconWidth(), i2, 20);
				} else {
					if (i11 != this.itemIndex) {
						bodyFont.getHeight();
						this.getWidth();
						if (i11 != 0) {
							this.drawTopIcon(g, 2, i2 - 1);
						}
					}
					if (!new StringBuffer().append(obj2).append("")
							.toString().equals("AVA")) {
						g.setColor(0);
						g.setFont(Fonts.label);
					}
					// The announcements label shows its own collapsed state, while every other '>'
					// label always uses icon 148.
					if (new StringBuffer().append("").append(obj2)
							.toString().charAt(0) == '>') {
						if (new StringBuffer().append(obj2).append("")
								.toString().equals(">Annoucements")) {
							if (this.annoucementsCollapsed) {
								this.iconDrawer
										.drawIcon(g, 148, 4, i2);
							} else {
								this.iconDrawer
										.drawIcon(g, 149, 4, i2);
							}
						} else {
							this.iconDrawer.drawIcon(g, 148,
									4, i2);
						}
					} else if (new StringBuffer().append(obj2)
							.append("").toString().equals("AVA")) {

						// The profile row draws itself; the extra height added below keeps the
						// following rows clear of it.
						this.drawContactRow(g, i2);

						// the profile row is taller than a normal row
						if (profileBlock != null) {
							// Selected, the profile grows by one row per item beyond the first;
							// unselected, by at most one row. With 20-pixel rows and 3 items,
							// selected adds 2*20+34 = 74 and unselected 20+34 = 54, before the
							// usual 20 added after this branch.
							if (this.itemIndex == 0) {
								if (profileBlock.items.length == 0) {
									i2 += 0
											* (bodyFont.getHeight() + 4)
											+ 32 + 2;
								} else {
									i2 += (profileBlock.items.length - 1)
											* (bodyFont.getHeight() + 4)
											+ 32 + 2;
								}
							} else if (profileBlock.items.length > 1) {
								i2 += 1
										* (bodyFont.getHeight() + 4)
										+ 32 + 2;
							} else if (profileBlock.items.length == 0) {
								i2 += 0
										* (bodyFont.getHeight() + 4)
										+ 32 + 2;
							} else {
								i2 += (profileBlock.items.length - 1)
										* (bodyFont.getHeight() + 4)
										+ 32 + 2;
							}
						} else {
							// With no profile block, one extra row plus 34 pixels is reserved, as
							// for an unselected profile with several items.
							i2 += 1 * (bodyFont.getHeight() + 4) + 32 + 2;
						}
					} else if (bl) {
						this.iconDrawer.drawIcon(g, 148, 4, i2);
					} else {
						this.iconDrawer.drawIcon(g, 149, 4, i2);
					}
					// Bare service keys map to fixed display labels, unknown keys draw an empty
					// label, and '>' labels drop their marker.
					String string2 = "";
					if (new StringBuffer().append("").append(obj2)
							.toString().charAt(0) != '#') {
						if (new StringBuffer().append("").append(obj2)
								.toString().equals("jab")) {
							string2 = "Beo";
						}
						if (new StringBuffer().append("").append(obj2)
								.toString().equals("IRC")) {
							string2 = "Are you feeling bored?";
						}
						if (new StringBuffer().append("").append(obj2)
								.toString().equals("VM")) {
							string2 = "Services";
						}
						if (new StringBuffer().append("").append(obj2)
								.toString().equals("ym")) {
							string2 = "Yahoo";
						}
						if (new StringBuffer().append("").append(obj2)
								.toString().equals("msn")) {
							string2 = "MSN";
						}
						if (new StringBuffer().append("").append(obj2)
								.toString().equals("9")) {
							string2 = "SaxyClub";
						}
						if (new StringBuffer().append("").append(obj2)
								.toString().charAt(0) == '>') {
							string2 = new StringBuffer().append("")
									.append(obj2).toString()
									.substring(1);
						}
					}
					// '#' headers draw their text after the marker, e.g. '#Conversation (2)'.
					if (new StringBuffer().append("").append(obj2)
							.toString().charAt(0) == '#') {
						g.drawString(
								new StringBuffer().append("").append(obj2)
										.toString().substring(1), 4
										+ ImageAsset.iconWidth(), i2, 20);
					} else {
						g.drawString(string2, 4 + ImageAsset.iconWidth(), i2, 20);
						if (new StringBuffer().append(obj2).append("")
								.toString().equals(">Annoucements")) {
							// Expanded announcements take one row each under their header; the
							// advance after the last line is skipped because the common row
							// advance below adds it.
							if (this.session.announcements != null) {
								g.setColor(0);
								g.setFont(bodyFont);
								if (!this.annoucementsCollapsed) {
									i2 += bodyFont.getHeight() + 4;
									for (int i15 = 0; i15 < this.session.announcements.items.length; i15++) {
										g.drawString(
												this.session.announcements.items[i15],
												0 + 8, i2, 0);
										if (i15 < this.session.announcements.items.length - 1) {
											i2 += bodyFont.getHeight() + 4;
										}
									}
								}
							}
						}
					}
				}
				i2 += bodyFont.getHeight() + 4;
			}

			if (obj2 instanceof ChatSession) {

				ChatSession chatSession = (ChatSession) obj2;
				g.setFont(bodyFont);
				// For VM contacts the 'ic' attribute picks the icon: '1' to '3' use slots 23 to
				// 25, '0' uses the session's own image when loaded, and anything else or a missing
				// attribute uses slot 8.
				if (chatSession.element.service.equals("VM")) {
					if (chatSession.element.attr("ic") != null) {
						if (chatSession.element.attr("ic").equals("1")) {
							g.drawImage(
									icons[23],
									6 + ImageAsset.iconWidth()
											+ ImageAsset.iconWidth() - 0, i2, 20);
						} else if (chatSession.element.attr("ic")
								.equals("2")) {
							g.drawImage(
									icons[24],
									6 + ImageAsset.iconWidth()
											+ ImageAsset.iconWidth() - 0, i2, 20);
						} else if (chatSession.element.attr("ic").equals("3")) {
							g.drawImage(
									icons[25],
									6 + ImageAsset.iconWidth()
											+ ImageAsset.iconWidth() - 0, i2, 20);
						} else if (chatSession.element.attr("ic").equals("0")) {
							g.drawImage(
									chatSession.icon.image != null ? chatSession.icon.image
											: icons[8],
									6 + ImageAsset.iconWidth()
											+ ImageAsset.iconWidth() - 0, i2, 20);
						} else {
							g.drawImage(
									icons[8], 6 + ImageAsset.iconWidth()
											+ ImageAsset.iconWidth() - 0, i2, 20);
						}
					} else if ("0".equals(chatSession.element.attr("ic"))) {
						g.drawImage(
								chatSession.icon.image != null ? chatSession.icon.image
										: icons[8],
								6 + ImageAsset.iconWidth()
										+ ImageAsset.iconWidth() - 0, i2, 20);
					} else {
						g.drawImage(
								icons[8], 6 + ImageAsset.iconWidth()
										+ ImageAsset.iconWidth() - 0, i2, 20);
					}
				} else if (chatSession.element.service.equals("adv")) {
					// Ads use slot 12, and IRC entries use icon 129 for 'rq' elements and slot 17
					// otherwise; other services get a presence icon from their 'sts' attribute.
					g.drawImage(icons[12],
							6 + ImageAsset.iconWidth()
									+ ImageAsset.iconWidth() - 0, i2,
							0);
				} else if (chatSession.element.service.equals("IRC")) {
					if (chatSession.element.tag.equals("rq")) {
						this.iconDrawer.drawIcon(
								g,
								129,
								6 + ImageAsset.iconWidth()
										+ ImageAsset.iconWidth() - 0, i2);
					} else {
						g.drawImage(
								icons[17],
								6 + ImageAsset.iconWidth()
										+ ImageAsset.iconWidth() - 0, i2, 0);
					}
				} else {
					this.iconDrawer.drawIcon(g,
							presenceIconId(chatSession.element),
							6 + ImageAsset.iconWidth() + ImageAsset.iconWidth()
									- 0, i2);
				}

				// clip is the name's left edge and maxScrollX how far the name overflows; i34 =
				// clip - overflow - 20 is the leftmost marquee position. E.g. clip 50, room 120,
				// name 150 wide: overflow 30, so the name scrolls from 50 down to 0.
				int clip = 8 + ImageAsset.iconWidth()
						+ ImageAsset.iconWidth() + ImageAsset.iconWidth() - 0;
				int i30 = clip;
				int i31 = bodyFont
						.stringWidth(chatSession.element.attr("n"));
				int i32 = this.getWidth() - 6 - clip;
				int maxScrollX = i31 - i32;
				int i34 = (i30 - maxScrollX) - 20;
				// selected row scrolls names that are too wide
				if (this.itemIndex == i11) {
					// A name that fits gives i34 above clip, so it is pinned at clip; a long name
					// slides until it passes i34, then snaps back and scrollReset stops further
					// sliding.
					if (this.nameScrollX > i34) {
						if (!this.scrollReset
								&& bodyFont.stringWidth(chatSession.element.attr("n")) > this
										.getWidth() - 6 - clip) {
							this.nameScrollX--;
						}
					} else {
						this.scrollReset = true;
						this.nameScrollX = 8 + ImageAsset.iconWidth()
								+ ImageAsset.iconWidth()
								+ ImageAsset.iconWidth();
					}

					// The selected name is clipped to its own column so the sliding text cannot
					// cover the icons.
					g.setClip(clip, i2, this.getWidth() - 6 - 2
							- clip - 10,
							bodyFont.getHeight());

					// IRC rooms, unlike 'rq' entries, append the 'sz' count as '(N P Online)'
					// unless it is '0'.
					if (chatSession.element.service.equals("IRC")
							&& !chatSession.element.tag.equals("rq")) {
						g.drawString(
								new StringBuffer()
										.append(chatSession.element.attr("n"))
										.append(" ")
										.append(chatSession.element.attr("sz").equals("0") ? ""
												: new StringBuffer()
														.append("(")
														.append(chatSession.element.attr("sz"))
														.append("P Online)")
														.toString())
										.toString(),
								this.nameScrollX, i2, 20);
					} else {
						g.drawString(chatSession.element.attr("n"),
								this.nameScrollX, i2, 20);
					}

					// Restores the list clip that the marquee narrowed.
					g.setClip(0, i2, i6 + 10, i3 - i2
							- 5);
				} else {
					if (chatSession.element.service.equals("IRC")
							&& !chatSession.element.tag.equals("rq")) {
						g.drawString(
								new StringBuffer()
										.append(chatSession.element.attr("n"))
										.append(" ")
										.append(chatSession.element.attr("sz").equals("0") ? ""
												: new StringBuffer()
														.append("(")
														.append(chatSession.element.attr("sz"))
														.append("P Online)")
														.toString())
										.toString(),
								8 + ImageAsset.iconWidth()
										+ ImageAsset.iconWidth()
										+ ImageAsset.iconWidth() - 0,
								i2, 20);
					} else {
						g.drawString(chatSession.element.attr("n"), 8
								+ ImageAsset.iconWidth()
								+ ImageAsset.iconWidth()
								+ ImageAsset.iconWidth() - 0,
								i2, 20);
					}
				}
				i2 += bodyFont.getHeight() + 4;
			}
		}
		// The clip is widened past any screen size, then the footer strip is painted white,
		// covering any row that spilled below i3.
		g.setClip(0, 0, 1000, 1000);
		g.setColor(0xFFFFFF);
		g.fillRect(0, i3, this.getWidth(),
				bodyFont.getHeight() + 4);

	}


	/**
	 * '#' headers are reported as listed only while groupToggled is false; any other name is
	 * looked up in expandedItems after '@' headers lose their count.
	 */
	private boolean isExpanded(String n) {
		boolean n2 = false;
		int i;
		if (n.charAt(0) == '#') {
			if (!this.groupToggled) {
				n2 = true;
			} else {
				n2 = false;
			}
		} else {
			if (n.charAt(0) == '@') {
				// '@Friends (3)~ym' becomes '@Friends(~ym': text before the space ahead of '(',
				// then '(', then everything from '~'.
				n = new StringBuffer()
						.append(n.substring(0, n.indexOf("(") - 1))
						.append("(")
						.append(n.substring(n.indexOf("~"))).toString();
			}

			for (i = 0; i < this.expandedItems.size(); i++) {
				String string2;
				if ((string2 = (String) this.expandedItems.elementAt(i))
						.equals(n)) {
					n2 = true;
				}
			}
		}

		return n2;
	}

	/**
	 * Removes, for each entry in expandedItems, the rows below it: '@' entries remove one group's
	 * contacts, and any other entry removes a whole service.
	 */
	private void applyOpenedEntries() {
		int i;
		for (i = 0; i < this.expandedItems.size(); i++) {
			String string2;
			if ((string2 = new StringBuffer().append("")
					.append(this.expandedItems.elementAt(i)).toString())
					.charAt(0) == '@') {
				// The count-free key '@Friends(~ym' gives group 'Friends' and service 'ym'.
				this.removeContactsOfGroup(string2.substring(1,
						string2.indexOf("(")),
						string2.substring(string2.indexOf("~") + 1));
			} else {
				this.removeService(string2);
			}
		}

	}

	/**
	 * Removes contacts of group n under service n2, and ads with ser n2 and gp n. It walks
	 * backwards so removals never shift rows still to be visited, and rows at or below index n4
	 * are never touched.
	 */
	private void removeContactsOfGroup(String n, String n2) {

		int n3 = 0;
		int n4 = 0;
		int n6;
		for (n6 = (n3 = this.chatItems.size()) - 1; n6 > (n4 = this.groupToggled ? (this.chatItems2
				.size() > 1 ? this.chatItems2.size()
						: 0)
						: 0); --n6) {
			if (this.chatItems.elementAt(n6) instanceof ChatSession) {
				ChatSession chatSession;
				if ((chatSession = (ChatSession) this.chatItems
						.elementAt(n6)).element.service.equals(n2) && chatSession.element.attr("gp").equals(n)) {
					this.chatItems.removeElementAt(n6);
				}

				if (chatSession.element.service.equals("adv")
						&& chatSession.element.attr("ser").equals(n2)
						&& chatSession.element.attr("gp").equals(n)) {
					this.chatItems.removeElementAt(n6);
				}
			}
		}

		this.chatItems.trimToSize();
	}

	/**
	 * Removes every group header whose text after '~' equals n, plus contacts of service n and ads
	 * whose ser is n; the service's own key row has no '~' and stays.
	 */
	private void removeService(String n) {

		int n3 = 0;
		n3 = this.chatItems.size();

		int i = n3 - 1;
		int n5 = this.groupToggled ? (this.chatItems2.size() > 1 ? this.chatItems2.size()
				: 0)
				: 0;

		// Walks backwards for the same reason as removeContactsOfGroup and stops above n5, which
		// protects the leading rows while conversations are shown.
		for (int i2 = i; i2 > n5; --i2) {
			if (this.chatItems.elementAt(i2) instanceof String) {
				String string2;
				int n6;
				if ((n6 = (string2 = (String) this.chatItems.elementAt(i2))
						.indexOf("~")) != -1
						&& n.equals(string2.substring(n6 + 1))) {
					this.chatItems.removeElementAt(i2);
				}
			} else if (this.chatItems.elementAt(i2) instanceof ChatSession) {
				ChatSession chatSession;
				if ((chatSession = (ChatSession) this.chatItems
						.elementAt(i2)).element.service.equals(n)) {
					this.chatItems.removeElementAt(i2);
				}
				if (chatSession.element.service.equals("adv")
						&& chatSession.element.attr("ser").equals(n)) {
					this.chatItems.removeElementAt(i2);
				}
			}
		}
		this.chatItems.trimToSize();

	}

	/**
	 * Row order is: profile row, optional announcements, conversation header and entries, two
	 * fixed labels, then per service its key row and per group a header, matching ads, online
	 * contacts and the rest.
	 */
	private void rebuildRows() {
		Enumeration e2, e3;


		// group contacts by service, then group name
		this.chatItems.removeAllElements();

		this.chatItems.addElement("AVA");
		if (this.session.announcements != null) {
			this.chatItems.addElement(">Annoucements");
		}
		e2 = this.accountsByService.keys();

		if (this.chatItems2.size() > 1) {
			this.chatItems.addElement(new StringBuffer().append("#Conversation (")
					.append(this.chatItems2.size() - 1).append(")").toString());
			if (this.groupToggled) {
				for (int i = 1; i < this.chatItems2.size(); i++) {
					this.chatItems.addElement(this.chatItems2.elementAt(i));
				}
			}
		}

		this.chatItems.addElement(">What are you doing right now?");
		this.chatItems.addElement(">Feedback");

		// Services and groups come out in Hashtable order, so their order on screen is not fixed.
		while (e2.hasMoreElements()) {
			String n = (String) e2.nextElement();
			this.chatItems.addElement(n);

			Hashtable hashtable;
			e3 = (hashtable = (Hashtable) this.accountsByService.get(n)).keys();

			while (e3.hasMoreElements()) {
				String n2 = (String) e3.nextElement();
				Hashtable hashtable2;
				Enumeration e4 = (hashtable2 = (Hashtable) hashtable.get(n2)).keys();

				int i = 0;
				// The scratch lists are emptied per group so each header lists only its own
				// contacts.
				this.menuItems.removeAllElements();
				this.menuItems.trimToSize();
				this.messages.removeAllElements();
				this.messages.trimToSize();
				ChatSession chatSession;

				// online contacts first, then the others
				while (e4.hasMoreElements()) {
					// An 'sts' of '1' puts a contact in the online list for any service; other
					// values or a missing 'sts' put it in the second list, and i counts both.
					if ((chatSession = (ChatSession) hashtable2.get((String) e4.nextElement())).element.attr("sts") != null) {
						if (chatSession.element.attr("sts").equals("1")
								&& chatSession.element.service.equals("ym")) {
							this.menuItems.addElement(chatSession);
							++i;
						} else if (chatSession.element.attr("sts").equals("1")) {
							this.menuItems.addElement(chatSession);
							++i;
						} else {
							this.messages.addElement(chatSession);
							++i;
						}
					} else {
						this.messages.addElement(chatSession);
						++i;
					}
				}

				// The header carries the group's total contact count and the service key after
				// '~', which removeService and applyOpenedEntries parse back.
				this.chatItems.addElement(new StringBuffer().append("@").append(n2)
						.append(" (").append(i).append(")")
						.append("~").append(n).toString());

				Enumeration e5 = this.adsByKey.keys();
				while (e5.hasMoreElements()) {
					String n3 = (String) e5.nextElement();
					String n4 = (chatSession = (ChatSession) this.adsByKey.get(n3)).element.attr("gp");
					if (n4.equals(n2)) {
						try {
							// Errors while reading an ad's ser attribute are swallowed, so such an
							// ad is left out of the list.
							if (chatSession.element.attr("ser") != null) {
								if (chatSession.element.attr("ser").equals(n)) {
									this.chatItems.addElement(chatSession);
								}
							}
						} catch (Throwable t) {

						}
					}
				}

				for (int i2 = 0; i2 < this.menuItems.size(); i2++) {
					ChatSession chatSession2 = (ChatSession) this.menuItems.elementAt(i2);
					this.chatItems.addElement(chatSession2);
				}
				for (int i2 = 0; i2 < this.messages.size(); i2++) {
					ChatSession chatSession2 = (ChatSession) this.messages.elementAt(i2);
					this.chatItems.addElement(chatSession2);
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
			final int[] defSts = new int[] { 1, 0 };
			// E.g. a ym contact with sts '2' gets ymStsIcons[2] = 35.
			return xmlElement.service.equals("ym") ? ymStsIcons[Integer.parseInt(xmlElement
					.attr("sts"))] : (xmlElement.service.equals("msn") ? msnStsIcons[Integer.parseInt(xmlElement.attr("sts"))]
							: (xmlElement.service.equals("adv") ? 130 : defSts[Integer.parseInt(xmlElement.attr("sts"))]));
		} catch (final Throwable t) {
			// A missing, non-numeric or out-of-range 'sts' lands here; the value is printed and
			// icon 0 is returned.
			System.out.println(xmlElement.attr("sts"));
			return 0;
		}
	}

	/**
	 * Draws the connection screen: a title bar, a logo row, MSN and Yahoo rows whose icons reflect
	 * hasMsn and yahooEnabled, a DISCLAIMER button, then the buttons and the Login/Settings
	 * footer.
	 */
	private void paintLoginScreen(Graphics g) {
		int th = titleFont.getHeight() + 4;

		drawTopBar(g, 0, 0, this.getWidth(), th);
		paintTopBar(g);

		g.setColor(0xFFFFFF);
		g.setFont(titleFont);
		g.drawString("IM Connection", (this.getWidth() - titleFont
				.stringWidth("IM Connection")) / 2, 2, 20);
		g.setColor(0x000000);
		int n3 = 0, n4 = 0;

		if (!this.hasMsn) {
			this.iconDrawer.drawIcon(g, 49,
					6 + ImageAsset.iconWidth(),
					2 + titleFont.getHeight() + 4 - 2
							+ 4 + (ImageAsset.iconHeight()));

			// n3 and n4 keep the position of the MSN toggle icon so the Yahoo toggle is drawn one
			// icon height plus 4 below it.
			this.iconDrawer.drawIcon(g, 145, n3 = 0 + 2, n4 = 2
					+ titleFont.getHeight() + 4 + 4
					+ (ImageAsset.iconHeight()));
		} else {

			this.iconDrawer.drawIcon(g, 48,
					6 + ImageAsset.iconWidth(),
					2 + titleFont.getHeight() + 4 - 1
							+ 4 + (ImageAsset.iconHeight()));

			this.iconDrawer.drawIcon(g, 144, n3 = 0 + 2, n4 = 2
					+ titleFont.getHeight() + 4 + 4
					+ ImageAsset.iconHeight());
		}
		g.setFont(bodyFont);
		g.drawString("MSN", 6 + ImageAsset.iconWidth() + 4
				+ ImageAsset.iconWidth(), 2 + titleFont.getHeight()
				+ 4 + 4 + (ImageAsset.iconHeight()), 20);

		if (!this.yahooEnabled) {
			this.iconDrawer.drawIcon(g, 33,
					6 + ImageAsset.iconWidth(),
					2 + titleFont.getHeight() + 4
							+ 4 + (ImageAsset.iconHeight()) + 4
							+ ImageAsset.iconHeight());

			this.iconDrawer.drawIcon(g, 145, n3, n4
					+ 4 + (ImageAsset.iconHeight()));
		} else {

			this.iconDrawer.drawIcon(g, 32,
					6 + ImageAsset.iconWidth(),
					2 + titleFont.getHeight() + 4
							+ 4 + (ImageAsset.iconHeight()) + 4
							+ ImageAsset.iconHeight());

			this.iconDrawer.drawIcon(g, 144, n3, n4
					+ 4 + (ImageAsset.iconHeight()));
		}

		g.setFont(bodyFont);
		g.drawString("Yahoo", 6 + ImageAsset.iconWidth() + 4 + ImageAsset.iconWidth(),
				2 + titleFont.getHeight() + 4
						+ 4 + (ImageAsset.iconHeight()) + 4
						+ ImageAsset.iconHeight(), 20);


		// Rows are spaced one icon height plus 4 apart, so the button sits three rows below the
		// title bar.
		drawButton(g, "DISCLAIMER", 2, 2 + titleFont.getHeight() + 4 + 4
				+ ImageAsset.iconHeight() + 4 + ImageAsset.iconHeight() + 4
				+ ImageAsset.iconHeight(),
				bodyFont.stringWidth("DISCLAIMER") + 8,
				bodyFont.getHeight() + 4);

		// draw logo
		int y = 2
				+ titleFont.getHeight() + 4;

		// The logo row sits at y = 2 plus the title bar height, one row above MSN.
		this.iconDrawer.drawIcon(g, 144, 0 + 2, y);
		this.iconDrawer.drawIcon(g, 0, 6 + ImageAsset.iconWidth(),
				y);

		g.setColor(0);
		g.setFont(bodyFont);
		y = 2 + titleFont.getHeight() + 4;
		g.drawString("BeoFrenz",
				6 + ImageAsset.iconWidth() + 4
						+ ImageAsset.iconWidth(), y, 20);

		g.setFont(bodyFont);
		titleFont.getHeight();
		ImageAsset.iconHeight();
		ImageAsset.iconHeight();
		ImageAsset.iconHeight();
		this.getHeight();
		bodyFont.getHeight();
		bodyFont.getHeight();

		// Buttons and the footer bar are drawn last so nothing above covers them.
		this.paintButtons(g);

		drawFooterBar(g, "Login", null, "Settings");

	}
}
