/*
 * A keypad-driven Canvas that moves between chat channels and handles every command coming back
 * from the forms and text boxes it shows. These commands cover sending chat messages, saving a
 * received photo, sending an invite SMS, signing in to two messenger services and registering a
 * new account. commandAction dispatches on screenState, and listMode, menuSelection and
 * focusedButton then choose the branch within a screen. channels holds ChatLog entries, and index
 * 0 is treated as the main screen (state 5) rather than a conversation. Handlers that finish with
 * a text box put this canvas back on the Display, and commandAction calls startLoop after every
 * dispatch; this pairs with stopLoop, which runs before the composer is shown.
 */
package unnamed;

import MideRen.beoFrenz;

import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener,
		Runnable {
	/**
	 * Numeric screen code that commandAction dispatches on. Values set here: 5 for channel 0, 6
	 * for an ordinary chat, 15 for an "adv" source, 23 for a "VM" source, 7 for the menu, 17 while
	 * signing in and 18 while registering.
	 */
	public byte screenState = 0;
	public int splashTicks = 0;
	public int progressStep = 0;
	public static final Font bodyFont = Fonts.regular;
	/**
	 * In the sign-in screens, 0 selects the MSN form and 1 the Yahoo form. In handleEditInput, 0
	 * means the text box holds the user name and 1 the password.
	 */
	public int listMode = 0;
	public MIDlet midlet;
	public Command okCommand = new Command("OK", Command.OK, 2);
	public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	public TextBox textBox;
	public String userName = "";
	public String password = "";
	public String statusText = "LOADING";
	public Contact pendingPacket = null;
	public String ymUser = "";
	public String ymPassword = "";
	public String msnPassword = "";
	public String msnUser = "";
	public boolean msnEnabled = false;
	public boolean yahooEnabled = false;
	/**
	 * Vector of ChatLog. The element at index 0 gets screen 5 and is never passed to
	 * scrollToMessage by the key handler.
	 */
	public Vector channels = new Vector();
	/**
	 * currentIndex is the selected channel, and previousChat and currentChat are rewritten
	 * together on every left, right or close move.
	 */
	public int currentIndex = 0;
	public int previousChat = 0;
	public int currentChat = 1;
	public int chatScroll = 0;
	public int chatOffset = 0;
	public int selectedIndex = 0;
	public int welcomeX = getWidth();
	public int lastX = 0;
	public int lastY = 0;
	public int cursorRow = 0;
	public int selectedLine = 0;
	public int itemIndex = 0;
	public static int screenWidth = 0;
	public Connection connection;
	public int maxCount = 1000;
	/**
	 * Chooses the sub-branch for command handling: 2 forwards to the config form on sign-in
	 * screens, 5 is the composer and 6 is the invite form. Opening the menu resets it to 0.
	 */
	private int menuSelection = 0;
	public int focusedButton = 0;
	public String contactId = "";
	public SendTask composeTask;
	public ConfigScreen formBuilder = new ConfigScreen();
	public byte[] imageBytes;
	public TextBox composeBox;
	public String inviteNumber;
	public String composedMessage;
	private DataOutputStream outputStream = null;
	public TextField phoneField;
	public TextField usernameField = new TextField("Username: ", "", 25, TextField.URL);
	public TextField passwordField = new TextField("Password: ", "", 25, TextField.PASSWORD);
	public TextField firstNameField;
	public TextField lastNameField;
	public TextField emailField;
	public TextField mobileField;
	public ChoiceGroup genderChoice;
	public ChoiceGroup statusChoice;
	private Command confirmCommand;
	private Command backCommand;
	public DateField dobField;

	/**
	 * Maps keypad codes on a chat screen to actions. Up and down move the highlighted line, left
	 * and right switch channel and set screenState from the new channel's service, the -7 soft key
	 * closes an IRC channel or opens the menu, and any unlisted key opens the composer.
	 */
	private void handleChannelKey(int key) {
		switch (key) {
		case UP:
			ChatLog chat = (ChatLog) channels.elementAt(currentIndex);
			// Scrolling wraps at both ends. An empty log leaves selectedLine at -1.
			if (selectedLine > 0) {
				selectedLine--;
			} else {
				selectedLine = chat.lines.size() - 1;
			}
			return;
		case DOWN:
			ChatLog chat2 = (ChatLog) channels.elementAt(currentIndex);
			// With an empty log, size()-1 is -1, so this test fails and selectedLine resets to 0.
			if (selectedLine < chat2.lines.size() - 1) {
				selectedLine++;
			} else {
				selectedLine = 0;
			}
			return;
		case LEFT:
			// Left wraps from the first channel to the last. For example, with 4 channels and
			// currentIndex 0, the result is currentIndex 3, currentChat 0 and previousChat 3.
			if (currentIndex > 0) {
				currentChat = currentIndex;
				currentIndex--;
				previousChat = currentIndex;
			} else {
				currentChat = currentIndex;
				currentIndex = channels.size() - 1;
				previousChat = currentIndex;
			}
			// The service tag on the channel's source Contact chooses the screen: "adv" gives 15,
			// "VM" gives 23, anything else gives 6, and channel 0 gives 5.
			if (currentIndex != 0) {
				Contact contact = ((ChatLog) channels.elementAt(currentIndex)).source;
				if (contact.service.equals("adv")) {
					screenState = 15;
				} else if (contact.service.equals("VM")) {
					screenState = 23;
				} else {
					screenState = 6;
				}
			} else {
				screenState = 5;
			}
			if (currentIndex != 0) {
				scrollToMessage((ChatLog) channels.elementAt(currentIndex));
			}
			return;
		case RIGHT:
			// Moving right past the last channel wraps to 0, with previousChat 0 and currentChat
			// 1, the same values used when resetting.
			if (currentIndex < channels.size() - 1) {
				previousChat = currentIndex;
				currentIndex++;
				currentChat = currentIndex;
			} else {
				currentIndex = 0;
				previousChat = 0;
				currentChat = 1;
			}
			if (currentIndex != 0) {
				Contact contact = ((ChatLog) channels.elementAt(currentIndex)).source;
				if (contact.service.equals("adv")) {
					screenState = 15;
				} else if (contact.service.equals("VM")) {
					screenState = 23;
				} else {
					screenState = 6;
				}
			} else {
				screenState = 5;
			}
			if (currentIndex != 0) {
				scrollToMessage((ChatLog) channels.elementAt(currentIndex));
			}
			return;
		// The -7 key code closes the current channel only when its source is IRC. Every other
		// service instead opens menu state 7.
		case -7:
			ChatLog chat3 = (ChatLog) channels.elementAt(currentIndex);
			if (chat3.source.service.equals("IRC")) {
				// close the IRC channel and move to the previous one
				int idx = currentIndex;
				if (currentIndex > 0) {
					currentChat = currentIndex;
					currentIndex--;
					previousChat = currentIndex;
				} else {
					currentChat = currentIndex;
					currentIndex = channels.size() - 1;
					previousChat = currentIndex;
				}
				((ChatLog) channels.elementAt(idx)).clear();
				channels.removeElementAt(idx);
				channels.trimToSize();
				// The branch above always leaves currentIndex equal to previousChat, so this always
				// selects the last-but-one entry. For example, closing any channel of 4 leaves 3,
				// and currentIndex becomes 1.
				if (currentIndex == previousChat) {
					currentIndex = channels.size() - 2;
					currentChat = channels.size() - 1;
					previousChat = currentIndex;
					if (currentIndex == -1) {
						currentIndex = 0;
						currentChat = 1;
						previousChat = 0;
					}
				} else if (currentIndex == currentChat) {
					currentIndex = channels.size() - 1;
					currentChat = currentIndex;
					previousChat = channels.size() - 2;
				}
				// When only one channel remains, size()-2 is -1. This resets to the same start
				// values that a right-wrap uses.
				if (previousChat == -1) {
					currentIndex = 0;
					currentChat = 1;
					previousChat = 0;
				}

				if (currentIndex != 0) {
					Contact contact = ((ChatLog) channels.elementAt(currentIndex)).source;
					if (contact.service.equals("adv")) {
						screenState = 15;
					} else if (contact.service.equals("VM")) {
						screenState = 23;
					} else {
						screenState = 6;
					}
				} else {
					screenState = 5;
				}
				// Scroll positions are zeroed because they belonged to the closed channel.
				chatOffset = 0;
				selectedIndex = 0;
				chatScroll = 0;
				if (currentIndex != 0) {
					scrollToMessage((ChatLog) channels.elementAt(currentIndex));
				}
				return;
			}
			menuSelection = 0;
			screenState = 7;
			break;
		// KEY_NUM5 and FIRE fall through into the default composer when the selected line does not
		// start with '#'. cursorRow must index a non-empty line, or elementAt or charAt throws.
		case KEY_NUM5:
		case FIRE:
			// a line starting with '#' is handed to the connection instead of opening the composer
			if (((String) ((ChatLog) channels.elementAt(currentIndex)).lines.elementAt(cursorRow))
					.charAt(0) == '#') {
				connection.openSelected();
				return;
			}
		default:
			// Fresh Send and Back commands replace okCommand and cancelCommand. handleSendMessage
			// compares by identity, so it matches these buttons and not the ones created earlier.
			composeBox = new TextBox("Compose", "", 500, TextField.ANY);
			okCommand = new Command("Send", Command.OK, 1);
			cancelCommand = new Command("Back", Command.BACK, 1);
			composeBox.addCommand(okCommand);
			composeBox.addCommand(cancelCommand);
			composeBox.setCommandListener(this);
			// The canvas loop is stopped while the text box is current. commandAction restarts it
			// when the box returns a command.
			stopLoop();
			Display.getDisplay(midlet).setCurrent(composeBox);
			break;
		// KEY_NUM1 comes after default, so it is reached only directly, and it shows the action
		// menu over the display.
		case KEY_NUM1:

			menuSelection = 0;
			screenState = 7;
			ActionMenu actionMenu = new ActionMenu(Display.getDisplay(midlet), connection);
			actionMenu.build();
			actionMenu.show();
		}
		return;
	}

	public final void commandAction(Command cmd, Displayable disp) {
		switch (screenState) {
		case 6:
		case 15:
		case 23:
		case 24:
			// Empty logs and "adv" or "VM" channels always send a message. For other chats, a
			// highlighted line starting with '#' means the OK is a photo save, so the dispatch
			// reads the same line the key handler checked.
			if (((ChatLog) channels.elementAt(currentIndex)).lines.isEmpty()
					|| ((ChatLog) channels.elementAt(currentIndex)).source.service.equals("adv")
					|| ((ChatLog) channels.elementAt(currentIndex)).source.service.equals("VM")) {
				handleSendMessage(cmd);
			} else {
				if (((String) ((ChatLog) channels.elementAt(currentIndex)).lines
						.elementAt(cursorRow)).charAt(0) == '#') {
					handleSendPhoto(cmd);
				} else {
					handleSendMessage(cmd);
				}
			}
			break;
		case 9:
			handleSendPhoto(cmd);
			break;
		case 3:
		case 12:
		case 14:
			// For the config form, the command goes to formBuilder first and then still goes to
			// handleSignIn.
			if (menuSelection == 2) {
				formBuilder.handleCommand(cmd, Display.getDisplay(midlet), this);
			}
			handleSignIn(cmd);
			break;
		case 11:
			// Invite form: back returns to the canvas, and confirm reads the phone field before
			// sending.
			if (menuSelection == 6) {
				if (cmd == backCommand) {
					Display.getDisplay(midlet).setCurrent(this);
				}
				if (cmd == confirmCommand) {
					try {
						inviteNumber = phoneField.getString();
						// The SMS is sent on its own thread so the UI is not blocked. The thread
						// reads inviteNumber from the field, not from a local copy.
						new Thread() {
							public final void run() {
								try {
									SmsSender.sendSms(inviteNumber, "Enjoy with the latest beoFrenz on your phone, download from http://www.messenger.example.");
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
					Display.getDisplay(midlet).setCurrent(this);
				}
			}
			// Composer opened from the menu. The text is copied into composedMessage so the
			// background thread sends it without touching the TextBox.
			if (menuSelection == 5) {
				if (cmd == cancelCommand) {
					Display.getDisplay(midlet).setCurrent(this);
				}
				if (cmd == okCommand) {
					composedMessage = composeBox.getString();
					new Thread() {
						public final void run() {
							composeTask.send(composedMessage);
						}
					}.start();
					Display.getDisplay(midlet).setCurrent(this);
				}
			}
			break;
		case 1:
			this.handleEditInput(cmd);
			break;
		case 13:
			this.handleProfileInput(cmd);
			break;
		// Registration form. Nothing is sent unless both username and password are non-empty;
		// otherwise a confirm leaves the form shown.
		case 4:
			System.out.println("in here");
			if (cmd == this.backCommand) {
				AppState.registering = false;
				this.screenState = 1;
				Display.getDisplay(this.midlet).setCurrent(this);
			}
			if (cmd == this.confirmCommand) {
				if (this.usernameField.getString().equals("") == false
						&& this.passwordField.getString().equals("") == false) {
					// The registration packet uses service "0" and action "rg", with short keys
					// for each field. The credentials are also stored locally before sending.
					this.pendingPacket = new Contact();
					this.pendingPacket.service = "0";
					this.pendingPacket.action = "rg";
					this.pendingPacket.put("un", usernameField.getString());
					this.pendingPacket.put("pd", passwordField.getString());

					userName = usernameField.getString();
					password = passwordField.getString();
					new ProfileStore("hello").saveCredentials(userName, password);
					this.pendingPacket.put("g",
							this.genderChoice.getString(this.genderChoice.getSelectedIndex()));
					try {
						// The date is formatted as year-MM-DD with zero padding. For example, 5
						// March 2001 gives MONTH 2, so month 3 becomes "03" and day 5 becomes
						// "05", giving "2001-03-05".
						Calendar cal = Calendar.getInstance();
						cal.setTime(this.dobField.getDate());
						int year = cal.get(Calendar.YEAR);
						int month = cal.get(Calendar.MONTH) + 1;
						int day = cal.get(Calendar.DATE);
						String mo = "";
						if (((month + "").length() == 1)) {
							mo = "0" + month;
						} else {
							mo = month + "";
						}
						String da = "";
						if (((day + "").length() == 1)) {
							da = "0" + day;
						} else {
							da = day + "";
						}
						String dates = year + "-" + mo + "-" + da;
						this.pendingPacket.put("dob", dates);
					} catch (Throwable ee) {
						this.pendingPacket.put("dob", "1988-08-08");
					}
					this.pendingPacket.put("fn", this.firstNameField.getString());
					this.pendingPacket.put("ln", this.lastNameField.getString());
					this.pendingPacket.put("sts", this.statusChoice.getSelectedIndex() + "");
					this.pendingPacket.put("e", this.emailField.getString());
					this.pendingPacket.put("mn", this.mobileField.getString());
					this.pendingPacket.put("vn", ((beoFrenz) this.midlet).VERSION);
					this.pendingPacket.put("sn", "none");

					// pendingPacket is cleared right after sending, and the screen switches to
					// state 18 with the "Registering..." status.
					Connection.send(this.pendingPacket);
					this.pendingPacket = null;

					this.statusText = "Registering...";
					AppState.registering = true;
					this.screenState = 18;
					Display.getDisplay(this.midlet).setCurrent(this);
				}
			}
		}
		// Runs for every screenState, including the unmatched ones, so the loop restarts after any
		// command.
		this.startLoop();
	}

	/**
	 * The file name is built from the images entry at itemIndex, taken from the '=' onward plus
	 * ".jpg". For example, "id=42" gives "=42.jpg". A PhotoSaver thread then writes imageBytes,
	 * and the screen returns to the chat (state 6).
	 */
	private void handleSendPhoto(Command cmd) {
		if (cmd == cancelCommand) {
			Display.getDisplay(midlet).setCurrent(this);
		}
		if (cmd == okCommand) {
			String entry = (String) ((ChatLog) channels.elementAt(currentIndex)).images
					.elementAt(itemIndex);
			new PhotoSaver(entry.substring(entry.indexOf("=")) + ".jpg", imageBytes).start();
			screenState = 6;
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	/**
	 * Rejects null or empty names, forward and back slashes, their percent-encoded forms and "."
	 * or "..". The check is case-insensitive because of toLowerCase. For example, "a%2Fb.jpg"
	 * lowers to contain "%2f" and returns false.
	 */
	private static boolean isPlainFileName(String fName) {
		if (fName == null || fName.length() == 0) {
			return false;
		}
		String lower = fName.toLowerCase();
		return lower.indexOf('/') < 0 && lower.indexOf('\\') < 0
				&& lower.indexOf("%2f") < 0 && lower.indexOf("%5c") < 0
				&& !lower.equals("..") && !lower.equals(".");
	}

	/**
	 * Writes the bytes under the directory named by the fileconn.dir.photos system property. It
	 * returns true only when the whole write and close complete, and false when the name is
	 * rejected or any exception occurs.
	 */
	private boolean savePhoto(String fName, byte[] byteArray) {
		if (!isPlainFileName(fName)) {
			return false;
		}
		try {
			FileConnection fc = (FileConnection) Connector
					.open(System.getProperty("fileconn.dir.photos") + fName, Connector.READ_WRITE);
			if (!(fc.exists())) {
				fc.create();
			} else {
				// An existing file is deleted and recreated, so the new bytes replace the old
				// content instead of being appended to it.
				fc.delete();
				fc.create();
			}
			outputStream = fc.openDataOutputStream();
			outputStream.write(byteArray);
			outputStream.flush();
			outputStream.close();
			return true;
		} catch (Exception err) {
		}
		return false;
	}

	private void handleSendMessage(Command cmd) {
		if (cmd == cancelCommand) {
			Display.getDisplay(midlet).setCurrent(this);
		}
		if (cmd == okCommand) {
			// The channel's service name maps to a numeric service code: ym 1, msn 2, jab 3, adv
			// 4, VM 5 and IRC 6. IRC messages also carry the channel id under "ch".
			String service;
			Contact message = new Contact();
			if ((service = ((ChatLog) channels.elementAt(currentIndex)).source.service)
					.equals("ym")) {
				message.service = "1";
			}
			if (service.equals("msn")) {
				message.service = "2";
			}
			if (service.equals("jab")) {
				message.service = "3";
			}
			if (service.equals("adv")) {
				message.service = "4";
			}
			if (service.equals("VM")) {
				message.service = "5";
			}
			if (service.equals("IRC")) {
				message.service = "6";
				message.put("ch", ((ChatLog) channels.elementAt(currentIndex)).source.get("id"));
			}
			message.put("bd", composeBox.getString());
			message.action = "m";
			message.put("to", ((ChatLog) channels.elementAt(currentIndex)).source.get("id"));
			// After sending, the text is echoed into the local log wrapped to getWidth()-60 pixels
			// (180 on a 240-pixel screen) and the view scrolls to it.
			Connection.send(message);
			((ChatLog) channels.elementAt(currentIndex)).addMessage(composeBox.getString(),
					(getWidth() - 20) - 20 - 20, bodyFont, (byte) 0);
			scrollToMessage((ChatLog) channels.elementAt(currentIndex));
			Display.getDisplay(midlet).setCurrent(this);
		}
	}

	/**
	 * Confirm saves the credentials for the service and sends an "rg" request only when the
	 * password is non-empty; the enabled flag records whether it was sent. On screen 12, all
	 * windows are closed and login requests go out (state 17). On screens 3 and 14, listMode
	 * toggles so the next form is for the other service.
	 */
	private void handleSignIn(Command cmd) {
		if (listMode == 0) { // MSN
			if (cmd == backCommand) {
				switch (screenState) {
				case 12:
					screenState = 5;
					break;

				case 3:
				case 14:
					screenState = 3;
					break;
				}
				msnEnabled = false;
				listMode = 0;
				Display.getDisplay(midlet).setCurrent(this);
				// The return is needed because listMode may already be 1 here. Without it, the
				// Yahoo block would handle the same command.
				return;
			} else if (cmd == confirmCommand) {
				new ProfileStore("msn").saveCredentials(usernameField.getString(), passwordField.getString());
				Contact request = new Contact();
				request.service = "2";
				request.action = "rg";
				request.put("un", usernameField.getString());
				request.put("pd", passwordField.getString());
				msnUser = usernameField.getString();
				msnPassword = passwordField.getString();
				// An empty password disables the service instead of sending a request.
				if (!msnPassword.equals("")) {
					Connection.send(request);
					msnEnabled = true;
				} else {
					msnEnabled = false;
				}
				switch (screenState) {
				case 12:
					closeAllWindows();
					sendLoginRequests();
					statusText = "Signing in...";
					screenState = 17;
					break;

				case 3:
				case 14:
					listMode = 1;
					screenState = 3;
					break;

				}
				resetLoginNotice();
				Display.getDisplay(midlet).setCurrent(this);
				return;
			}
		}
		// Back on screen 12 returns to state 5, and back on screens 3 or 14 stays on 3. Either
		// way, Yahoo is disabled.
		if (listMode == 1) { // YM
			if (cmd == backCommand) {
				switch (screenState) {
				case 12:
					screenState = 5;
					break;
				case 3:
				case 14:
					screenState = 3;
					break;
				}
				yahooEnabled = false;
				listMode = 1;
				Display.getDisplay(midlet).setCurrent(this);
			} else if (cmd == confirmCommand) {
				new ProfileStore("ym").saveCredentials(usernameField.getString(), passwordField.getString());
				Contact request = new Contact();
				request.service = "1";
				request.action = "rg";
				request.put("un", usernameField.getString());
				request.put("pd", passwordField.getString());
				ymUser = usernameField.getString();
				ymPassword = passwordField.getString();
				if (!ymPassword.equals("")) {
					Connection.send(request);
					yahooEnabled = true;
				} else {
					yahooEnabled = false;
				}
				switch (screenState) {
				case 12:
					closeAllWindows();
					sendLoginRequests();
					statusText = "Signing in...";
					screenState = 17;
					break;
				case 3:
				case 14:
					// Confirming Yahoo on a setup screen switches listMode back to 0, the MSN
					// form.
					listMode = 0;
					screenState = 3;
					break;
				}
				resetLoginNotice();
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
	}

	/**
	 * Only the first focused button is handled. OK stores the text box content as contactId, and
	 * both OK and Cancel return to the canvas.
	 */
	private void handleProfileInput(Command cmd) {
		if (focusedButton == 0) {
			if (cmd == okCommand) {
				contactId = textBox.getString();
				Display.getDisplay(midlet).setCurrent(this);
			}
			if (cmd == cancelCommand) {
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
	}

	/**
	 * The same text box fills userName or password depending on listMode. Cancel discards the text
	 * and only restores the canvas.
	 */
	private void handleEditInput(Command cmd) {
		if (listMode == 0) {
			if (cmd == okCommand) {
				userName = textBox.getString();
				Display.getDisplay(midlet).setCurrent(this);
			}
			if (cmd == cancelCommand) {
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
		if (listMode == 1) {
			if (cmd == okCommand) {
				password = textBox.getString();
				Display.getDisplay(midlet).setCurrent(this);
			}
			if (cmd == cancelCommand) {
				Display.getDisplay(midlet).setCurrent(this);
			}
		}
	}
}
