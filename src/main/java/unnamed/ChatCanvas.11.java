/*
 * Handles keypad input for a chat client screen with several parts: a scrolling contact list
 * (chatItems) moved through by itemIndex, cursorRow and scrollOffset3; a strip of open
 * conversation tabs (chatItems2) tracked by currentIndex, previousIndex and highlightIndex; a
 * login screen that toggles MSN and Yahoo; and a small menu. The handlers share state through
 * public fields and switch screens with setState. They send requests as MenuItem objects through
 * Connection.send, using a name and a tag. Opening a ChatSession row reuses or creates a tab and
 * sends a request that depends on the session owner. expandedItems records which '@' header rows
 * are expanded, and syncSelection uses it to reveal the header of the selected contact.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Set as the CommandListener of the feedback form built in openFeedback, so that form's Send and
 * Back commands reach this object.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

	public int displayMode = 0;
	/**
	 * All row and header heights are derived from this font's height, and the static initializer
	 * reads it before any instance exists.
	 */
	public static final Font bodyFont = Fonts.plainFont;

	/**
	 * Selected login row. The up and down keys in handleLoginKey cycle it through 0, 1 and 2 only.
	 * Values 0 and 1 also choose the MSN or Yahoo account for showAccountInfo.
	 */
	public int selectedAccount = 0;
	public MIDlet midlet;
	public String userName = "";
	public String statusText = "LOADING";
	/**
	 * Yahoo counts as lacking credentials when either statusText2 or inputText is empty, and
	 * enabling it then opens showAccountInfo.
	 */
	public String statusText2 = "";

	public String inputText = "";
	/**
	 * MSN counts as lacking credentials when msnUser or msnPassword is empty.
	 */
	public String msnPassword = "";
	public String msnUser = "";

	/**
	 * Tells sendLoginRequests and the sign-in message which services to use.
	 */
	public boolean hasMsn = false; 
	public boolean yahooEnabled = false;

	public Vector chatItems = new Vector(); 
	/**
	 * Open conversation tabs. Tab 0 always maps to state 5 and never receives selectLastItem.
	 */
	public Vector chatItems2 = new Vector(); 
	public int currentIndex = 0;
	public int previousIndex = 0;
	/**
	 * Usually equals currentIndex, but wrapping back to tab 0 sets it to 1.
	 */
	public int highlightIndex = 1;
	/**
	 * Recomputed by syncSelection from the canvas height.
	 */
	public int visibleRows = 0;

	/**
	 * First chatItems row on screen. The up and down handlers keep itemIndex == scrollOffset3 +
	 * cursorRow.
	 */
	public int scrollOffset3 = 0;
	public int cursorRow = 0;
	public int itemIndex = 0;
	public Vector expandedItems = new Vector(); 
	public int messageRow = 0;
	public int lineLimit = 0;
	public int textStart = 0;
	public int textEnd = 0;
	public int viewOffset = 0;
	public static int headerHeight;

	static {
		ChatCanvas dis = null;
		// dis.bodyFont is a static field, so Java resolves it from the declared type and the null
		// local is never dereferenced. The result is the font height plus 32.
		headerHeight = dis.bodyFont.getHeight() + 4 + 2 + 26;
	}

	public boolean avaActive = false;
	public Connection session;
	/**
	 * Cleared on sign-out and by startLoad.
	 */
	public boolean loggedIn = true;
	/**
	 * Flipped by the ">Annoucements" row. When false and the list is near the top, extra rows are
	 * reserved in the down-key limit.
	 */
	public boolean annoucementsCollapsed = false;
	public int avaTimer = 0;
	public int avatarIndex = 0;

	/**
	 * Shared selection index. handleMenuKey2 treats it as the highlighted menu entry and acts on
	 * values 0 to 4. handleKey2 presets it before switching screens.
	 */
	private int pendingAction = 0;
	/**
	 * Makes the menu up and down keys cycle pendingAction through 0, 1 and 2.
	 */
	private int menuItemCount = 3;
	public int ackCount = 0;
	/**
	 * Sent as the "pg" attribute of the status-question listing request.
	 */
	public int pageNumber = 0;
	/**
	 * Id of the last VM category requested with ic "0". It starts as "-1".
	 */
	public String currentCategory = "-1";
	public Form feedbackForm = new Form("Feedback");
	public TextField modelField;
	public TextField emailField;
	public TextField feedbackField;
	private Command primaryCommand;
	private Command backCommand;
	public int dialogWidth;
	public boolean scrollReset;
	public boolean groupToggled;
	/**
	 * Reset to 0 whenever the login screen enters state 25.
	 */
	public int screenScroll;

	/**
	 * The case values equal Canvas.KEY_NUM1–KEY_NUM5 (49–53) and the game actions UP, LEFT, RIGHT,
	 * DOWN and FIRE (1, 2, 5, 6, 8).
	 */
	private void handleKey2(int keyCode) {
		switch (keyCode) {
		// Sends a "lou" item named "1", "2" and "3", then closes sessions. pendingAction and the
		// state are overwritten in the same pass, so the call ends in state 19 with pendingAction
		// 0.
		case 53:
			setState((byte) 12);
			pendingAction = 5;
			{
				MenuItem signOut = new MenuItem();
				signOut.name = "1";
				signOut.tag = "lou";
				Connection.send(signOut);
				MenuItem signOut2 = new MenuItem();
				signOut2.name = "2";
				signOut2.tag = "lou";
				Connection.send(signOut2);
				MenuItem signOut3 = new MenuItem();
				signOut3.name = "3";
				signOut3.tag = "lou";
				Connection.send(signOut3);
				closeAllSessions();
				resetStatus();
				loggedIn = false;
				statusText = "Signing Out...";
				pendingAction = 0;
				setState((byte) 19);
			}
			break;
		case -6:
			pendingAction = 0;
			setState((byte) 11);
			break;
		case -7:
			pendingAction = 0;
			setState((byte) 12);
			break;
		// Moves the cursor up one row. At the window top it scrolls instead, and from item 0 it
		// wraps to the last item.
		case 1:
			if (cursorRow > 0) {
				itemIndex--;
				cursorRow--;
			} else if (cursorRow == 0 && itemIndex > 0) {
				itemIndex--;
				scrollOffset3--;
			} else {
				if (chatItems.size() > visibleRows) {
					// wrap to the last item, scrolled to the end
					itemIndex = chatItems.size() - 1;
					// For example, with 10 items and 4 visible rows this gives scrollOffset3 6 and
					// cursorRow 3, so rows 6–9 show with item 9 selected.
					scrollOffset3 = chatItems.size() - visibleRows;
					cursorRow = visibleRows - 1;
				} else {
					// wrap to the last item, everything fits without scrolling
					itemIndex = chatItems.size() - 1;
					scrollOffset3 = 0;
					// On an empty list this leaves itemIndex and cursorRow at -1.
					cursorRow = chatItems.size() - 1;
				}
			}
			scrollReset = false;
			dialogWidth = 8 + Ticker.getDelay() + Ticker.getDelay() + Ticker.getDelay();
			break;
		case 6:
			// rowLimit is how far the cursor may descend before the list scrolls. While
			// scrollOffset3 is 2 or less, two rows are reserved, plus one per accountsByService
			// label when announcements are expanded. For example, 8 visible rows and 3 labels give
			// 3.
			int rowLimit;
			if (session.accountsByService != null) {
				if (!annoucementsCollapsed) {
					if (scrollOffset3 > 2) {
						rowLimit = visibleRows;
					} else {
						rowLimit = visibleRows - session.accountsByService.labels.length - 1 - 1;
					}
				} else {
					if (scrollOffset3 > 2) {
						rowLimit = visibleRows;
					} else {
						rowLimit = visibleRows - 1 - 1;
					}
				}
			} else {
				if (scrollOffset3 > 2) {
					rowLimit = visibleRows;
				} else {
					rowLimit = visibleRows - 1 - 1;
				}
			}
			// The cursor moves inside the window only while it is above rowLimit - 1 and not on
			// the last item. Otherwise the window scrolls, and past the last item everything
			// resets to the top.
			if (cursorRow < rowLimit - 1 && cursorRow < chatItems.size() - 1) {
				if (scrollOffset3 == 0) {
					itemIndex++;
					cursorRow++;
				} else {
					if (itemIndex == chatItems.size() - 1) {
						itemIndex = 0;
						cursorRow = 0;
						scrollOffset3 = 0;
					} else {
						itemIndex++;
						cursorRow++;
					}
				}
			} else {
				if (itemIndex < chatItems.size() - 1) {
					itemIndex++;
					scrollOffset3++;
				} else {
					itemIndex = 0;
					cursorRow = 0;
					scrollOffset3 = 0;
				}
			}
			scrollReset = false;
			dialogWidth = 8 + Ticker.getDelay() + Ticker.getDelay() + Ticker.getDelay();
			break;
		// Moves to the next tab. At the last tab it wraps to tab 0, unless tab 0 is the only tab.
		// The owner name then picks the state: "adv" and "VM" have their own states, and anything
		// else uses state 6.
		case 5:
			if (currentIndex < chatItems2.size() - 1) {
				previousIndex = currentIndex;
				currentIndex = currentIndex + 1;
				highlightIndex = currentIndex;
			} else {
				if (chatItems2.size() != 1) {
					currentIndex = 0;
					previousIndex = 0;
					highlightIndex = 1;
				}
			}
			if (currentIndex != 0) {
				MenuItem next = ((ChatSession) chatItems2.elementAt(currentIndex)).owner;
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
				selectLastItem((ChatSession) chatItems2.elementAt(currentIndex));
			}
			break;
		case 2:
			syncSelection();
			break;
		// Activates the selected row. ChatSession rows open or reuse a tab, and String rows act
		// according to their first character.
		case 8:
			if (!(chatItems.elementAt(itemIndex) instanceof String)) {
				if (chatItems.elementAt(itemIndex) instanceof ChatSession) {
					ChatSession toAdd = (ChatSession) chatItems.elementAt(itemIndex);
					boolean hasMatch = false;
					int matchIndex = -1;
					// Scans the open tabs for the same owner name. A matching "id" reuses that
					// tab. Otherwise an open tab with the same "ic" value ("0" to "3") is cleared
					// and removed. The scan stops after a removal for "1" to "3" but continues for
					// "0".
					for (int i = 0; i < chatItems2.size(); i++) {
						if (chatItems2.elementAt(i) instanceof ChatSession) {
							ChatSession keep = (ChatSession) chatItems2.elementAt(i);
							if (keep.owner.name.equals(toAdd.owner.name)) {
								if (keep.owner.getAttribute("id").equals(toAdd.owner.getAttribute("id"))) {
									hasMatch = true;
									matchIndex = i;
									break;
								} else {
									if (keep.owner.getAttribute("ic") != null) {
										if (toAdd.owner.getAttribute("ic").equals("1")
												&& keep.owner.getAttribute("ic").equals("1")) {
											((ChatSession) chatItems2.elementAt(i)).clear();
											chatItems2.removeElementAt(i);
											chatItems2.trimToSize();
											break;
										} else if (toAdd.owner.getAttribute("ic").equals("2")
												&& keep.owner.getAttribute("ic").equals("2")) {
											((ChatSession) chatItems2.elementAt(i)).clear();
											chatItems2.removeElementAt(i);
											chatItems2.trimToSize();
											break;
										} else if (toAdd.owner.getAttribute("ic").equals("3")
												&& keep.owner.getAttribute("ic").equals("3")) {
											((ChatSession) chatItems2.elementAt(i)).clear();
											chatItems2.removeElementAt(i);
											chatItems2.trimToSize();
											break;
										} else if (toAdd.owner.getAttribute("ic").equals("0")
												&& keep.owner.getAttribute("ic").equals("0")) {
											((ChatSession) chatItems2.elementAt(i)).clear();
											chatItems2.removeElementAt(i);
											chatItems2.trimToSize();
										}
									}
								}
							}

						}
					}
					MenuItem next;
					if (hasMatch) {
						// set position
						previousIndex = matchIndex - 1;
						currentIndex = matchIndex;
						highlightIndex = currentIndex;
						next = ((ChatSession) chatItems2.elementAt(currentIndex)).owner;
						if (next.name.equals("adv")) {
							setState((byte) 15);
						} else if (next.name.equals("VM")) {
							setState((byte) 23);
						} else {
							setState((byte) 6);
						}
						if (currentIndex != 0) {
							selectLastItem((ChatSession) chatItems2.elementAt(currentIndex));
						}
						return;
					} else {
						// create new
						chatItems2.addElement(toAdd);
						// The new session becomes the last tab, and the tab before it becomes
						// previousIndex.
						previousIndex = chatItems2.size() - 2;

						currentIndex = chatItems2.size() - 1;

						highlightIndex = currentIndex;

						next = ((ChatSession) chatItems2.elementAt(currentIndex)).owner;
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
							MenuItem checkout = new MenuItem();
							checkout.name = "4";
							checkout.tag = "m";
							checkout.setAttribute("to", toAdd.owner.getAttribute("id"));
							checkout.setAttribute("bd", "request");
							Connection.send(checkout);
							System.out.println(checkout);
						}
						if (toAdd.owner.name.equals("VM")) {
							// Requests page 0 of the category named by the id and remembers it in
							// currentCategory.
							if (toAdd.owner.getAttribute("ic").equals("0")) {
								MenuItem category = new MenuItem();
								category.name = "5";
								category.tag = "ls";
								category.setAttribute("to", toAdd.owner.getAttribute("id"));
								category.setAttribute("bd", "request");
								category.setAttribute("pg", "0");
								category.setAttribute("cat", toAdd.owner.getAttribute("id"));
								currentCategory = toAdd.owner.getAttribute("id");
								Connection.send(category);
							}
							if (toAdd.owner.getAttribute("ic").equals("1")) {
								MenuItem cat1 = new MenuItem();
								cat1.name = "9";
								cat1.tag = "ls";
								// Drops the first character of the id, so an id "c7" would be sent
								// as category "7".
								cat1.setAttribute("cat", toAdd.owner.getAttribute("id").substring(1));
								Connection.send(cat1);
							}

							if (toAdd.owner.getAttribute("ic").equals("2")) {
								MenuItem category = new MenuItem();
								category.name = "10";
								category.tag = "ls";
								category.setAttribute("cat", toAdd.owner.getAttribute("id").substring(1));
								Connection.send(category);
							}

							if (toAdd.owner.getAttribute("ic").equals("3")) {
								MenuItem category = new MenuItem();
								category.name = "11";
								category.tag = "ls";
								category.setAttribute("cat", toAdd.owner.getAttribute("id").substring(1));
								Connection.send(category);
								session.openUrl("http://www.adfeed.example/ads/rss/feed.html");
							}

						}
						if (toAdd.owner.name.equals("IRC")) {
							if (toAdd.owner.tag.equals("rq")) {
								if (toAdd.owner.getAttribute("done").equals("1")) {
									MenuItem questionReplied = new MenuItem();
									questionReplied.name = "12";
									questionReplied.setAttribute("no", toAdd.owner.getAttribute("no"));
									questionReplied.setAttribute("qt", toAdd.owner.getAttribute("qt"));
									questionReplied.tag = "qp";
									Connection.send(questionReplied);
								}
							} else {
								MenuItem login = new MenuItem();
								login.name = "6";
								login.tag = "lin";
								login.setAttribute("ch", toAdd.owner.getAttribute("id"));
								login.setAttribute("un", userName);
								login.setAttribute("pd", "");
								Connection.send(login);
							}
						}

						if (currentIndex != 0) {
							selectLastItem((ChatSession) chatItems2.elementAt(currentIndex));
						}
						break;
					}
				}
				// Reached only for rows that are neither String nor ChatSession, which are
				// ignored.
				return;
			}
			if (((String) chatItems.elementAt(itemIndex)).equals("AVA")) {
				avaActive = true;
				// Shifts avatarIndex back by 5 and wraps it by 22. For example, avatarIndex 2
				// gives 19 and avatarIndex 9 gives 4.
				if ((avatarIndex - 5) < 0) {
					avaTimer = 22 + (avatarIndex - 5);
				} else {
					avaTimer = avatarIndex - 5;
				}
			}
			// Because "AVA" does not start with '>', that row also reaches the expand and collapse
			// branch below.
			if (((String) chatItems.elementAt(itemIndex)).charAt(0) == '>') {
				if (((String) chatItems.elementAt(itemIndex)).substring(1)
						.equals("What are you doing right now?")) {
					// Sends an "ls" request for pageNumber and an "orq" request, both named "7",
					// before switching to state 26.
					MenuItem ls = new MenuItem();
					ls.name = "7";
					ls.tag = "ls";
					ls.setAttribute("pg", pageNumber + "");

					Connection.send(ls);

					MenuItem orq = new MenuItem();
					orq.name = "7";
					orq.tag = "orq";

					Connection.send(orq);
					setState((byte) 26);
				}
				if (((String) chatItems.elementAt(itemIndex)).substring(1).equals("Feedback")) {
					openFeedback();
				}
				if (((String) chatItems.elementAt(itemIndex)).substring(1).equals("Annoucements")) {
					annoucementsCollapsed = !annoucementsCollapsed;
				}
			} else {
				if (expandedItems.contains(chatItems.elementAt(itemIndex))) {
					// collapse
					if (((String) chatItems.elementAt(itemIndex)).charAt(0) == '#') {
						groupToggled = true;
						return;
					}
					expandedItems.removeElement(chatItems.elementAt(itemIndex));
					expandedItems.trimToSize();
				} else {
					if (((String) chatItems.elementAt(itemIndex)).charAt(0) == '#') {
						groupToggled = !groupToggled;
						return;
					}
					// expand
					if (((String) chatItems.elementAt(itemIndex)).charAt(0) == '@') {
						// The stored key keeps the name before " (" and the text after '~'. The
						// raw row text never equals this key, so toggling is decided on the key.
						String chosenRoomName = "@";

						chosenRoomName += ((String) chatItems.elementAt(itemIndex))
								.substring(1, ((String) chatItems.elementAt(itemIndex)).indexOf("(") - 1);
						chosenRoomName += "(~";
						chosenRoomName += ((String) chatItems.elementAt(itemIndex))
								.substring(((String) chatItems.elementAt(itemIndex)).indexOf("~") + 1);

						if (expandedItems.contains(chosenRoomName)) {
							expandedItems.removeElement(chosenRoomName);
							expandedItems.trimToSize();
						} else {
							expandedItems.addElement("@"
									+ ((String) chatItems.elementAt(itemIndex))
											.substring(1, ((String) chatItems.elementAt(itemIndex)).indexOf("(") - 1)
									+ "(~" + ((String) chatItems.elementAt(itemIndex))
											.substring(((String) chatItems.elementAt(itemIndex)).indexOf("~") + 1));
						}

					} else {
						expandedItems.addElement(chatItems.elementAt(itemIndex));
					}

				}
			}

			break;

		// pendingAction 1 makes the next confirm in handleMenuKey2 open the Yahoo account. The
		// avatar timer starts the same way as for the "AVA" row.
		case 49: {
			pendingAction = 1;
			Object selected = chatItems.elementAt(itemIndex);
			if (selected instanceof ChatSession) {
				ChatSession temp = (ChatSession) selected;
				if (temp.owner.name.equals("adv")) {
					temp.owner.name.equals("VM");
				}
			}
			setState((byte) 5);
			avaActive = true;
			if ((avatarIndex - 5) < 0) {
				avaTimer = 22 + (avatarIndex - 5);
			} else {
				avaTimer = avatarIndex - 5;
			}
			break;
		}
		case 51:
			setState((byte) 12);
			pendingAction = 0;
			selectedAccount = 0;
			showAccountInfo();
			break;
		case 52:
			setState((byte) 12);
			pendingAction = 1;
			selectedAccount = 1;
			showAccountInfo();
			break;
		// pendingAction 2 lets a menu confirm trigger the account switch. A ChatSession row moves
		// on to state 21 instead of 11.
		case 50:
			setState((byte) 11);
			pendingAction = 2;
			if (this.chatItems.elementAt(itemIndex) instanceof ChatSession) {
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
			modelField = new TextField("Model/Type:", "", 25, 0);
			emailField = new TextField("E-Mail", "", 25, 0);
			feedbackField = new TextField("Feedback", "", 25, 0);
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

	private void syncSelection() {
		// For example, with a 14-pixel font the header area is 36. A 320-pixel canvas then fits
		// (320 - 14 - 2 - 36) / 18 = 14 rows.
		int headerArea =
				bodyFont.getHeight() + 4 + 2 + bodyFont.getHeight() + 2;
		this.visibleRows =
				(this.getHeight() - bodyFont.getHeight() - 2 - headerArea) / (bodyFont.getHeight() + 4);

		// With tabs open, a pending group toggle resets the selection to the top once. Otherwise
		// item 0 needs no syncing. With no tabs, the search below always runs.
		if (!this.chatItems2.isEmpty()) {
			if (groupToggled) {
				if (itemIndex < this.chatItems2.size()) {
					groupToggled = false;
					scrollOffset3 = 0;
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
		System.out.println("Conv " + this.chatItems2.size());
		if (this.chatItems.elementAt(itemIndex) instanceof ChatSession) {
			String group, chatName;
			group = ((ChatSession) this.chatItems.elementAt(itemIndex)).owner.getAttribute("gp");
			chatName = ((ChatSession) this.chatItems.elementAt(itemIndex)).owner.name;
			System.out.println(((ChatSession) this.chatItems.elementAt(itemIndex)).owner);
			if (chatName.equals("adv")) {
				// "adv" sessions are matched by their "ser" attribute instead of the owner name.
				chatName = ((ChatSession) this.chatItems.elementAt(itemIndex)).owner.getAttribute("ser");
			}
			for (int i = 0; i < this.chatItems.size(); i++) {
				if (this.chatItems.elementAt(i) instanceof String) {
					String temp = (String) this.chatItems.elementAt(i);
					if (temp.charAt(0) == '@') {
						// These loops rebuild the same text that the substrings hold: the header
						// name and the text after '~'.
						char[] subC = temp.substring(1, temp.indexOf("(") - 1).toCharArray();
						String cut = "";
						for (int z = 0; z < subC.length; z++) {
							cut += subC[z];
						}

						char[] subD = temp.substring(temp.indexOf("~") + 1).toCharArray();
						String cutD = "";
						for (int z = 0; z < subD.length; z++) {
							cutD += subD[z];
						}
						if (cut.equals(group) && cutD.equals(chatName)) {
							if (!expandedItems.contains(this.chatItems.elementAt(i))) {
								expandedItems.addElement("@"
										+ ((String) this.chatItems.elementAt(i)).substring(1,
												((String) this.chatItems.elementAt(i)).indexOf("(") - 1)
										+ "(~" + ((String) this.chatItems.elementAt(i))
												.substring(((String) this.chatItems.elementAt(i)).indexOf("~") + 1));
								System.out.println("@"
										+ ((String) this.chatItems.elementAt(i)).substring(1,
												((String) this.chatItems.elementAt(i)).indexOf("(") - 1)
										+ "(~" + ((String) this.chatItems.elementAt(i))
												.substring(((String) this.chatItems.elementAt(i)).indexOf("~") + 1));

								// Selects the header at index i. If it is above the window, the
								// window starts at it with cursorRow 0. Otherwise cursorRow is its
								// offset, e.g. scrollOffset3 5 and i 8 give cursorRow 3.
								scrollOffset3 = (scrollOffset3 >= i ? i : scrollOffset3);
								cursorRow = (scrollOffset3 >= i ? 0 : (i - scrollOffset3));
								itemIndex = i;

							}
						}
					}
				}
			}
		}

	}

	private void handleLoginKey(int keyCode) {
		switch (keyCode) {
		case 8:
		case 53:
			switch (selectedAccount) {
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
					if (statusText2.equals("") || inputText.equals("")) {
						showAccountInfo();
					}
				}
				break;

			// Row 2 opens state 25 from its top. Row 3 shows account info. Row 4 sends login
			// requests and goes to state 5.
			case 2:
				setState((byte) 25);
				screenScroll = 0;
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
			pendingAction = 0;
			setState((byte) 14);
			break;

		// Cycles 0→1→2→0. The up key reverses this, and values outside 0 to 2 are left unchanged.
		case 6:
			switch (selectedAccount) {

			case 0:
				selectedAccount = 1;
				break;
			case 1:
				selectedAccount = 2;
				break;
			case 2:
				selectedAccount = 0;
				break;
			}

			break;
		case 1:
			switch (selectedAccount) {
			case 0:
				selectedAccount = 2;
				break;
			case 2:
				selectedAccount = 1;
				break;
			case 1:
				selectedAccount = 0;
				break;
			}
			break;
		// Shortcut that selects Yahoo, enables it and prompts for credentials if they are missing.
		// 49 does the same for MSN.
		case 50:
			selectedAccount = 1;
			setState((byte) 14);
			yahooEnabled = true;
			if (yahooEnabled && (statusText2.equals("") || inputText.equals(""))) {
				showAccountInfo();
				break;
			}
			break;
		case 49:
			System.out.println("abc");
			selectedAccount = 0;
			setState((byte) 14);
			hasMsn = true;
			if (hasMsn && (msnUser.equals("") || msnPassword.equals(""))) {
				showAccountInfo();
				break;
			}
			break;

		}
	}

	private void handleMenuKey2(int keyCode) {
		switch (keyCode) {
		case -6:
		case 8:
		case 53:
			// The checks run in sequence on one pendingAction value. startLoad resets it to 0, so
			// the later checks do not fire in the same pass.
			if (pendingAction == 0) {
				selectedAccount = 0;
				this.showAccountInfo();
			}
			if (pendingAction == 1) {
				selectedAccount = 1;
				this.showAccountInfo();
			}
			if (pendingAction == 2) {
				// When AppState.sessionActive is set, entry 2 edits the profile. Otherwise it
				// reloads and sends a "switch" item named "0".
				if (AppState.sessionActive) {
					this.showEditProfile();
					return;
				}
				startLoad();
				new MenuItem();
				MenuItem id = new MenuItem();
				id.name = "0";
				id.tag = "switch";
				Connection.send(id);
			}
			if (pendingAction == 3) {
				if (AppState.sessionActive) {
					this.quit();
					return;
				}
				this.showEditProfile();
			}
			if (pendingAction == 4) {
				this.quit();
			}
			break;
		case -7:
			setState((byte) 3);
			break;
		// Wraps upward, so from 0 it moves to menuItemCount - 1, which is 2.
		case 1:
			if (pendingAction != 0) {
				pendingAction--;
			} else {
				pendingAction = menuItemCount - 1;
			}
			break;

		case 6:

			if (pendingAction != menuItemCount - 1) {
				pendingAction++;
			} else {
				pendingAction = 0;
			}
			break;
		case 50:
			selectedAccount = 1;
			setState((byte) 14);
			yahooEnabled = true;
			if (yahooEnabled && (statusText2.equals("") || inputText.equals(""))) {
				showAccountInfo();
				break;
			}
			break;
		case 49:
			System.out.println("abc");
			selectedAccount = 0;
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
	 * Signs out accounts "1" to "3" and sends a "kill" item when AppState.sessionActive is set. It
	 * then shows "Loading", clears loggedIn and enters state 1, and any exception is only printed.
	 */
	private void startLoad() {

		try {

			new MenuItem();
			MenuItem signOut = new MenuItem();
			signOut.name = "1";
			signOut.tag = "lou";
			Connection.send(signOut);
			MenuItem signOut2 = new MenuItem();
			signOut2.name = "2";
			signOut2.tag = "lou";
			Connection.send(signOut2);
			MenuItem signOut3 = new MenuItem();
			signOut3.name = "3";
			signOut3.tag = "lou";
			Connection.send(signOut3);

			if (AppState.sessionActive) {
				MenuItem signnoOut = new MenuItem();
				signnoOut.name = "0";
				signnoOut.tag = "kill";
				Connection.send(signnoOut);
			}
			statusText = "Loading";
			loggedIn = false;
			setState((byte) 1);
			pendingAction = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

}
