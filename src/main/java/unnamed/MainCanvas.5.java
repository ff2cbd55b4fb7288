/*
 * Handles key presses for a chat client's canvas and sends the matching requests to the server.
 * There are four key handlers: the contact list, the settings menu, a two-row window menu and an
 * open chat window. They share the contact list `chatItems`, the open-window list `channels` with
 * its indices `currentIndex`, `previousChat` and `currentChat`, the highlighted row
 * `menuSelection`, and `screenState`, which selects what is drawn next. Requests are built as
 * `Packet` objects and passed to the static `Connection.send`. Before another `Display` screen
 * replaces the canvas, the code calls `stopLoop` and makes this class the command listener.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Number of the screen to draw. The handlers set 6, 15 or 23 for a chat window, picked by its
     * source command ("adv" gives 15, "VM" gives 23, anything else gives 6), and 5 when
     * `currentIndex` is 0.
     */
    public byte screenState = 0;
    public int splashTicks = 0;
    public static final Font bodyFont = Fonts.plainSmall;
    /**
     * Set to 0 or 1 just before `showLoginForm`. Settings rows 0 and 1 and keys 3 and 4 choose the
     * value.
     */
    public int listMode = 0;
    public MIDlet midlet;
    /**
     * `showPicture` and the compose path of `handleMainKey` replace this command and
     * `cancelCommand`, so both hold the commands of the form created last.
     */
    public Command okCommand = new Command("OK", Command.OK, 2);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

    public String userName = "";
    public String statusText = "LOADING";
    public String msnUser = "";
    /**
     * Nested tables: source command, then group ("gp"), then sender ("frm"). `removeContact` walks
     * them in that order.
     */
    public Hashtable groups = new Hashtable();
    public Hashtable contactCache = new Hashtable();
    /**
     * Rows of the contact list, indexed by `selectedIndex`. String rows are headers or compose
     * targets; `ChatLog` rows are contacts whose `source` packet carries the command and "id".
     */
    public Vector chatItems = new Vector();
    /**
     * Open windows. Index 0 is not a `ChatLog` (`closeAllWindows` puts the string "Beo" there) and
     * stands for the contact list. Indices from 1 up are `ChatLog` windows.
     */
    public Vector channels = new Vector();
    /**
     * Index in `channels` of the window on screen. `previousChat` and `currentChat` are set next
     * to it on every move, and all three return to 0, 0 and 1 when the list is reset.
     */
    public int currentIndex = 0;
    public int previousChat = 0;
    public int currentChat = 1;
    public int visibleRows = 0;
    public int chatScroll = 0;
    public int chatOffset = 0;
    public int selectedIndex = 0;
    public Vector collapsedItems = new Vector();
    /**
     * The pixel width of the welcome text plus 2.
     */
    public int welcomeWidth = bodyFont.stringWidth("Welcome to BeoFrenz... "
            + " We provide features such as Chatting,"
            + " Sending/Receiving image, SMS broadcast, and Advertising... with our"
            + " latest version of high performances... What u waiting for..."
            + " Let's BeoFrenz... MOTO: Fun For Life... ") + 2;
    /**
     * Chat cursor state. `selectedLine` indexes the current log's `lines`, `cursorRow` is its row
     * on the page, `firstLine` is the first line shown, and `pageLines` is the number of rows per
     * page. A single UP or DOWN step changes `selectedLine` together with either `cursorRow` or
     * `firstLine`.
     */
    public int pageLines = 0;
    public int firstLine = 0;
    public int cursorRow = 0;
    public int selectedLine = 0;
    public int cursorPos = 0;
    /**
     * Static fields are initialised in text order, so `bodyFont` is already set here. With a
     * 13-pixel font this gives 13 + 2 + 2 + 26 = 43.
     */
    public static int headerHeight = bodyFont.getHeight() + 2 + 2 + 26;
    public static int screenWidth = 0;
    public Connection connection;
    public int maxCount = 1000;
    /**
     * Cleared by both sign-out paths in `handleSettingsKey`, together with setting `statusText` to
     * "Signing Out...".
     */
    public boolean signedIn = true;
    /**
     * Reset to 0 when a chat line without a "pg" value opens screen 24.
     */
    public int textScroll = 0;
    /**
     * Highlighted row of whichever menu handler is active. UP and DOWN wrap it inside 0 to
     * `menuCount` - 1. The number keys set it directly.
     */
    private int menuSelection = 0;
    private int menuCount = 3;
    /**
     * Pixels the message area is shifted up so the selected line stays in view. It is recomputed
     * by UP and DOWN in `handleChatKey`.
     */
    public int messageScrollOffset = 0;
    /**
     * Built in `handleMainKey` from the selected String row, with a group id and user name or with
     * the row text alone.
     */
    public SendTask composeTask;
    public ConfigScreen formBuilder = new ConfigScreen();
    /**
     * Kept by `showPicture` so that the Save command can reach the bytes after the form is shown.
     */
    public byte[] imageBytes;
    public TextBox composeBox;
    private DataOutputStream dataOut = null;

    /**
     * Key handler for the contact list. selectedIndex indexes chatItems, which mixes String entries
     * and ChatLog entries.
     */
    private void handleMainKey(int key) {
        switch (key) {
            case -6:
            case FIRE:
            case KEY_NUM5:
                // Row 0 opens the selected contact's window. It scans `channels` for a window with
                // the same command and "id". The loop does not stop at a hit, so the last matching
                // index wins.
                if (menuSelection == 0 && !(chatItems.elementAt(selectedIndex) instanceof String)
                        && (chatItems.elementAt(selectedIndex) instanceof ChatLog)) {
                    ChatLog chat = (ChatLog) chatItems.elementAt(selectedIndex);
                    int match = -1;
                    boolean found = false;
                    for (int i = 0; i < channels.size(); i++) {
                        if (!(channels.elementAt(i) instanceof ChatLog)) {
                            continue;
                        }
                        ChatLog c2 = (ChatLog) channels.elementAt(i);
                        if (c2.source.command.equals(chat.source.command)
                                && c2.source.get("id").equals(chat.source.get("id"))) {
                            match = i;
                            found = true;
                        }
                    }

                    // With no match the window is appended and becomes current. Example: channels
                    // ["Beo", A] has size 2; adding B gives size 3, so `currentIndex` =
                    // `currentChat` = 2 and `previousChat` = 1.
                    if (!found) {
                        channels.addElement(chat);
                        previousChat = channels.size() - 2;
                        currentIndex = channels.size() - 1;
                        currentChat = currentIndex;
                        Packet p = ((ChatLog) channels.elementAt(currentIndex)).source;
                        if (p.command.equals("adv")) {
                            screenState = 15;
                        } else if (p.command.equals("VM")) {
                            screenState = 23;
                        } else {
                            screenState = 6;
                        }
                        // A new window also asks the server for its content. "adv" sends command
                        // "4" on service "m"; "VM" sends "5" with page "0"; "IRC" sends "6" on
                        // service "lin" with the channel id, the field `userName` and an empty
                        // "pd".
                        if (chat.source.command.equals("adv")) {
                            Packet cmd = new Packet();
                            cmd.command = "4";
                            cmd.service = "m";
                            cmd.put("to", chat.source.get("id"));
                            cmd.put("bd", "request");
                            Connection.send(cmd);
                            System.out.println(cmd);
                        }
                        if (chat.source.command.equals("VM")) {
                            Packet cmd = new Packet();
                            cmd.command = "5";
                            cmd.service = "m";
                            cmd.put("to", chat.source.get("id"));
                            cmd.put("bd", "request");
                            cmd.put("pg", "0");
                            Connection.send(cmd);
                        }
                        if (chat.source.command.equals("IRC")) {
                            Packet cmd = new Packet();
                            cmd.command = "6";
                            cmd.service = "lin";
                            cmd.put("ch", chat.source.get("id"));
                            cmd.put("un", userName);
                            cmd.put("pd", "");
                            Connection.send(cmd);
                        }
                        // Index 0 is the placeholder, not a `ChatLog`, so scrolling is only done
                        // for a real window.
                        if (currentIndex != 0) {
                            scrollToMessage((ChatLog) channels.elementAt(currentIndex));
                        }
                    } else {
                        // An existing window is reused: it becomes current, and `previousChat` is
                        // the index just before it.
                        previousChat = match - 1;
                        currentIndex = match;
                        currentChat = currentIndex;
                        Packet p = ((ChatLog) channels.elementAt(currentIndex)).source;
                        if (p.command.equals("adv")) {
                            screenState = 15;
                        } else if (p.command.equals("VM")) {
                            screenState = 23;
                        } else {
                            screenState = 6;
                        }
                        if (currentIndex != 0) {
                            scrollToMessage((ChatLog) channels.elementAt(currentIndex));
                        }
                    }
                }

                // Row 1 opens an `ActionScreen` for a `ChatLog` row, built on the MIDlet's display
                // and the shared connection.
                if (menuSelection == 1
                        && (chatItems.elementAt(selectedIndex) instanceof ChatLog)) {
                    ChatLog c2 = (ChatLog) chatItems.elementAt(selectedIndex);
                    if (!c2.source.command.equals("adv")
                            || !c2.source.command.equals("VM")) {
                        ActionScreen actionScreen = new ActionScreen(Display.getDisplay(midlet), connection);
                        actionScreen.build();
                        actionScreen.show();
                    }
                }

                if (menuSelection == 2
                        && (chatItems.elementAt(selectedIndex) instanceof ChatLog)) {
                    screenState = 21;
                }

                if (menuSelection == 3) {
                    screenState = 13;
                }

                // Row 4 deletes the selected contact. It sends service "ct" with "t" set to
                // "delete", the id as "to" and an empty "from", with the command mapped by
                // `normalizeProtocol`. It then drops the contact from `groups`. The screen returns
                // to 5 even when the row is not a `ChatLog`.
                if (menuSelection == 4) {
                    if (!(chatItems.elementAt(selectedIndex) instanceof String)
                            && (chatItems.elementAt(selectedIndex) instanceof ChatLog)) {
                        Packet p = ((ChatLog) chatItems.elementAt(selectedIndex)).source;
                        if (!p.command.equals("adv")
                                || !p.command.equals("VM")) {
                            Packet cmd = new Packet();
                            cmd.command = normalizeProtocol(p.command);
                            cmd.service = "ct";
                            cmd.put("to", p.get("id"));
                            cmd.put("from", "");
                            cmd.put("t", "delete");
                            Connection.send(cmd);
                            removeContact(p);
                            // When the deleted row was the last one, the selection and scroll
                            // return to the top.
                            if (selectedIndex == chatItems.size() - 1) {
                                chatScroll = 0;
                                chatOffset = 0;
                                selectedIndex = 0;
                            }
                        }
                    }
                    screenState = 5;
                }

                // Row 5 composes to a String row. A row starting with '@' is split into a user
                // name and a group id. Example: "@ann (x)~g7" gives "ann" (from index 1 up to two
                // places before "(") and "g7" (after "~"). Such a row must contain "(" at index 2
                // or later, or `substring` throws.
                if (menuSelection == 5
                        && (chatItems.elementAt(selectedIndex) instanceof String)) {
                    String prompt = chatItems.elementAt(selectedIndex) + "";
                    if (prompt.charAt(0) == '@') {
                        String userName = prompt.substring(1, prompt.indexOf("(") - 1);
                        String groupId = prompt.substring(prompt.indexOf("~") + 1);
                        composeTask = new SendTask(this, groupId, userName);
                        System.out.println(prompt + " " + userName + " " + groupId);
                    } else {
                        composeTask = new SendTask(this, prompt, "");
                    }
                    // The box takes up to 500 characters.
                    composeBox = new TextBox("Compose", "", 500, TextField.ANY);
                    // The compose box gets fresh Send and Back commands, which replace the fields
                    // used by any earlier form.
                    okCommand = new Command("Send", Command.OK, 1);
                    cancelCommand = new Command("Back", Command.BACK, 1);
                    composeBox.addCommand(okCommand);
                    composeBox.addCommand(cancelCommand);
                    composeBox.setCommandListener(this);
                    // The canvas loop is stopped before the text box takes the display.
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(composeBox);
                }

                if (menuSelection == 6) {
                    showInviteForm();
                    return;
                }
                break;
            case DOWN:
                // UP and DOWN wrap menuSelection within 0..menuCount-1. With menuCount 3, DOWN from
                // 2 goes to 0 and UP from 0 goes to 2.
                if (menuSelection == menuCount - 1) {
                    menuSelection = 0;
                    return;
                } else {
                    menuSelection++;
                    return;
                }
            case UP:
                if (menuSelection == 0) {
                    menuSelection = menuCount - 1;
                    return;
                } else {
                    menuSelection--;
                    return;
                }
            // Key 1 is a shortcut for row 1. It sets screen 11, then opens the `ActionScreen` when
            // the row is a `ChatLog`; otherwise screen 11 stays.
            case KEY_NUM1:
                screenState = 11;
                menuSelection = 1;
                if ((chatItems.elementAt(selectedIndex) instanceof ChatLog)) {
                    ChatLog c2 = (ChatLog) chatItems.elementAt(selectedIndex);
                    if (!c2.source.command.equals("adv")
                            || !c2.source.command.equals("VM")) {
                        ActionScreen actionScreen = new ActionScreen(Display.getDisplay(midlet), connection);
                        actionScreen.build();
                        actionScreen.show();
                    }
                    return;
                }
                break;
            // Key 2 is a shortcut for row 2. A `ChatLog` row leads to screen 21; any other row
            // leaves screen 11.
            case KEY_NUM2:
                screenState = 11;
                menuSelection = 2;
                if ((chatItems.elementAt(selectedIndex) instanceof ChatLog)) {
                    screenState = 21;
                    return;
                }
                break;
            case -7:
                screenState = 5;
                break;
        }
    }

    /**
     * Key handler for the settings menu. The menuSelection blocks are tested in order within one
     * press.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case -6:
            case FIRE:
                // Rows 0 and 1 open the same login form and differ only in `listMode`.
                if (menuSelection == 0) {
                    listMode = 0;
                    showLoginForm();
                }
                if (menuSelection == 1) {
                    listMode = 1;
                    showLoginForm();
                }
                // Row 2 shows the form from `formBuilder`, with this class receiving its commands.
                if (menuSelection == 2) {
                    Form configForm = formBuilder.buildForm();
                    configForm.setCommandListener(this);
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(configForm);
                }
                // Row 3 passes null to `Display.setCurrent`, which in MIDP asks for the
                // application to be moved to the background.
                if (menuSelection == 3) {
                    Display.getDisplay(midlet).setCurrent(null);
                }
                // Row 5 signs out. It sends a "lou" packet for each of commands "1", "2" and "3",
                // then closes every window and clears the login notice.
                if (menuSelection == 5) {
                    Packet ymLogout = new Packet();
                    ymLogout.command = "1";
                    ymLogout.service = "lou";
                    Connection.send(ymLogout);
                    Packet msnLogout = new Packet();
                    msnLogout.command = "2";
                    msnLogout.service = "lou";
                    Connection.send(msnLogout);
                    Packet beoLogout = new Packet();
                    beoLogout.command = "3";
                    beoLogout.service = "lou";
                    Connection.send(beoLogout);
                    closeAllWindows();
                    resetLoginNotice();
                    signedIn = false;
                    statusText = "Signing Out...";
                    // menuSelection is cleared only after the checks for 0 to 3 have run. The later
                    // checks for 4 and 6 then see 0, so one press runs just this block.
                    menuSelection = 0;
                    screenState = 19;
                }
                // This check and the one for 6 come after the sign-out block, which resets
                // `menuSelection` to 0 before them.
                if (menuSelection == 4) {
                    screenState = 16;
                }
                if (menuSelection == 6) {
                    logoutAndExit();
                    return;
                }
                break;
            case DOWN:
                if (menuSelection == menuCount - 1) {
                    menuSelection = 0;
                    return;
                } else {
                    menuSelection++;
                    return;
                }
            case UP:
                if (menuSelection == 0) {
                    menuSelection = menuCount - 1;
                    return;
                } else {
                    menuSelection--;
                    return;
                }
            // Keys 3 and 4 open the login form directly, like rows 0 and 1, and also set screen
            // 12.
            case KEY_NUM3:
                screenState = 12;
                menuSelection = 0;
                listMode = 0;
                showLoginForm();
                return;
            case KEY_NUM4:
                screenState = 12;
                menuSelection = 1;
                listMode = 1;
                showLoginForm();
                return;
            // Key 5 runs the same sign-out steps as row 5 without needing the row highlighted, and
            // ends on screen 19.
            case KEY_NUM5:
                System.out.println("press 5");
                screenState = 12;
                menuSelection = 5;
                Packet ymLogout = new Packet();
                ymLogout.command = "1";
                ymLogout.service = "lou";
                Connection.send(ymLogout);
                Packet msnLogout = new Packet();
                msnLogout.command = "2";
                msnLogout.service = "lou";
                Connection.send(msnLogout);
                Packet beoLogout = new Packet();
                beoLogout.command = "3";
                beoLogout.service = "lou";
                Connection.send(beoLogout);
                closeAllWindows();
                resetLoginNotice();
                signedIn = false;
                statusText = "Signing Out...";
                menuSelection = 0;
                screenState = 19;
                return;
            case -7:
                screenState = 5;
                break;
            // Unhandled keys return without changing any state.
            default:
                return;
        }
    }

    /**
     * Sends "close" for every open "adv" window, then empties all lists and tables. The cast at
     * each index from 1 up relies on those entries being `ChatLog` objects.
     */
    private void closeAllWindows() {
        for (int i = 0; i < channels.size(); i++) {
            // Index 0 is the placeholder string, so it is skipped.
            if (i == 0) {
                continue;
            }

            ChatLog chat = (ChatLog) channels.elementAt(i);
            Packet source = chat.source;

            if (source.command.equals("adv")) {
                Packet cmd = new Packet();
                cmd.command = "4";
                cmd.service = "m";
                cmd.put("to", source.get("id"));
                cmd.put("bd", "close");
                Connection.send(cmd);
            }
        }

        // Fresh containers replace the old ones instead of being emptied. `channels` is reseeded
        // with the placeholder at index 0, and the indices return to their starting values.
        chatItems = new Vector();
        groups = new Hashtable();
        contactCache = new Hashtable();
        channels = new Vector();
        channels.addElement("Beo");
        currentIndex = 0;
        previousChat = 0;
        currentChat = 1;
        chatScroll = 0;
        chatOffset = 0;
        selectedIndex = 0;
        collapsedItems = new Vector();
    }

    /**
     * Supprime l'expéditeur ("frm") de la table de son groupe ("gp").
     */
    private void removeContact(Packet source) {
        // Both lookups must find a table, since a missing command or "gp" entry leaves null and
        // the next call throws.
        Hashtable byType = (Hashtable) groups.get(source.command);
        Hashtable byGroup = (Hashtable) byType.get(source.get("gp"));
        byGroup.remove(source.get("frm"));

    }

    private void handleListKey(int key) {

        switch (key) {
            case -6:
            case FIRE:
            case KEY_NUM5:
                if (menuSelection == 0) {
                    ActionScreen actionScreen = new ActionScreen(Display.getDisplay(midlet), connection);
                    actionScreen.build();
                    actionScreen.show();
                }
                // Row 1 closes the current window. First the indices step back one window, then
                // the old window is cleared and removed. Example: with ["Beo", A, B] and index 2,
                // the indices become 1, removal leaves ["Beo", A], and the equality branch sets
                // `currentIndex` 0, `currentChat` 1 and `previousChat` 0.
                if (menuSelection == 1) {
                    int oldIndex = currentIndex;
                    
                    if (currentIndex > 0) {
                        currentChat = currentIndex;
                        currentIndex--;
                        previousChat = currentIndex;
                    } else {
                        currentChat = currentIndex;
                        currentIndex = channels.size() - 1;
                        previousChat = currentIndex;
                    }
                    
                    ((ChatLog) channels.elementAt(oldIndex)).clear();
                    channels.removeElementAt(oldIndex);
                    channels.trimToSize();
                    
                    // After the step back, `currentIndex` equals `previousChat`, so this branch
                    // resets the indices from the new size. Example: closing A in ["Beo", A] gives
                    // size 1, so `currentIndex` is -1 here and is reset to 0, 1, 0.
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
                    
                    if (previousChat == -1) {
                        currentIndex = 0;
                        currentChat = 1;
                        previousChat = 0;
                    }
                    
                    // The screen follows the command of the window that is now current; index 0
                    // goes back to the list on screen 5.
                    if (currentIndex != 0) {
                        Packet source = ((ChatLog) channels.elementAt(currentIndex)).source;
                        if (source.command.equals("adv")) {
                            screenState = 15;
                        } else if (source.command.equals("VM")) {
                            screenState = 23;
                        } else {
                            screenState = 6;
                        }
                    } else {
                        screenState = 5;
                    }
                    
                    // The contact-list scroll is reset after a close.
                    chatOffset = 0;
                    selectedIndex = 0;
                    chatScroll = 0;
                    if (currentIndex != 0) {
                        scrollToMessage((ChatLog) channels.elementAt(currentIndex));
                    }
                    return;
                }
                break;
            case DOWN:
                if (menuSelection == menuCount - 1) {
                    menuSelection = 0;
                    return;
                } else {
                    menuSelection++;
                    return;
                }
            case UP:
                if (menuSelection == 0) {
                    menuSelection = menuCount - 1;
                    return;
                } else {
                    menuSelection--;
                    return;
                }
            // Key 1 is a shortcut for row 0 that also sets screen 7.
            case KEY_NUM1:
                screenState = 7;
                menuSelection = 0;
                ActionScreen listActionScreen = new ActionScreen(Display.getDisplay(midlet),
                        connection);
                listActionScreen.build();
                listActionScreen.show();
                return;
            // Back returns to the chat window screen, 6.
            case -7:
                screenState = 6;
                break;
        }
    }

    public final void showPicture(byte[] imageData) {
        imageBytes = imageData;
        Form picForm = new Form("Picture");
        okCommand = new Command("Save", Command.OK, 1);
        cancelCommand = new Command("Back", Command.BACK, 1);
        
        // `Image.createImage` throws `IllegalArgumentException` when the bytes do not decode.
        // Images wider than the canvas are scaled down to the canvas width.
        Image img = Image.createImage(imageData, 0, imageData.length);
        if (img.getWidth() > getWidth()) {
            img = ImageCanvas.scaleImage(img, getWidth());
        }
        
        picForm.append(img);
        picForm.addCommand(okCommand);
        picForm.addCommand(cancelCommand);
        picForm.setCommandListener(this);
        stopLoop();
        Display.getDisplay(midlet).setCurrent(picForm);
    }

    /**
     * Static helper that adds raw image bytes to a log with flag 1.
     */
    public static void insertPicture(byte[] rawData, ChatLog chat) {
        chat.insertImage(rawData, (byte) 1);
    }

    /**
     * Key handler for an open chat window. Any key but UP, LEFT, RIGHT and DOWN requests a page for
     * the selected line.
     */
    private void handleChatKey(int key) {
        switch (key) {
            case -7:
            case LEFT:
                // Key -7 closes the current window. Unlike `handleListKey`, it then selects the
                // last window left. Example: closing A in ["Beo", A, B] leaves ["Beo", B], so
                // `currentIndex` 1 and `previousChat` 0.
                if (key == -7) {
                    int oldIndex = currentIndex;
                    
                    if (currentIndex > 0) {
                        currentChat = currentIndex;
                        currentIndex--;
                        previousChat = currentIndex;
                    } else {
                        currentChat = currentIndex;
                        currentIndex = channels.size() - 1;
                        previousChat = currentIndex;
                    }
                    
                    ((ChatLog) channels.elementAt(oldIndex)).clear();
                    channels.removeElementAt(oldIndex);
                    channels.trimToSize();
                    currentIndex = channels.size() - 1;
                    currentChat = channels.size() - 1;
                    previousChat = channels.size() - 2;
                    
                    // With only the placeholder left, size - 2 is -1, so `previousChat` is clamped
                    // to 0 and `currentIndex` 0 shows the list.
                    if (previousChat == -1) {
                        previousChat = 0;
                    }
                    
                    if (currentIndex != 0) {
                        Packet source = ((ChatLog) channels.elementAt(currentIndex)).source;
                        if (source.command.equals("adv")) {
                            screenState = 15;
                        } else if (source.command.equals("VM")) {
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
                    break;
                }
                // LEFT moves one window back and wraps from 0 to the last index. Example: with 3
                // entries, LEFT from 0 goes to 2.
                if (currentIndex > 0) {
                    currentChat = currentIndex;
                    currentIndex--;
                    previousChat = currentIndex;
                } else {
                    currentChat = currentIndex;
                    currentIndex = channels.size() - 1;
                    previousChat = currentIndex;
                }
                
                if (currentIndex != 0) {
                    Packet source = ((ChatLog) channels.elementAt(currentIndex)).source;
                    if (source.command.equals("adv")) {
                        screenState = 15;
                    } else if (source.command.equals("VM")) {
                        screenState = 23;
                    } else {
                        screenState = 6;
                    }
                } else {
                    screenState = 5;
                }
                
                if (currentIndex != 0) {
                    scrollToMessage((ChatLog) channels.elementAt(currentIndex));
                    return;
                }
                break;
            case UP: {
                ChatLog upChat = (ChatLog) channels.elementAt(currentIndex);
                if (cursorRow > 0) {
                    selectedLine--;
                    cursorRow--;
                } else if (cursorRow == 0 && selectedLine > 0) {
                    selectedLine--;
                    firstLine--;
                } else if (upChat.lines.size() > pageLines) {
                    selectedLine = upChat.lines.size() - 1;
                    cursorRow = pageLines - 1;
                    firstLine = upChat.lines.size() - pageLines;
                } else {
                    selectedLine = upChat.lines.size() - 1;
                    cursorRow = upChat.lines.size() - 1;
                    firstLine = 0;
                }

                if (selectedLine > -1 && selectedLine != 0) {
                    ChatLog chatLog = (ChatLog) channels.elementAt(currentIndex);
                    Vector messages = chatLog.lines;
                    Vector images = chatLog.images;
                    int totalHeight = 0;
                    // The message area runs from below the header and one text row down to two
                    // text rows above the bottom edge.
                    int startY = headerHeight + 2 + bodyFont.getHeight();
                    int visibleEnd = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
                    int visibleHeight = visibleEnd - startY;

                    // Fait défiler pour garder la ligne sélectionnée visible.
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.elementAt(i) instanceof String) {
                            totalHeight += LayoutScreen.getLineHeight() + 2;
                            if (selectedLine == i && totalHeight > visibleHeight) {
                                messageScrollOffset = totalHeight - visibleHeight;
                            }
                        }
                        if (messages.elementAt(i) instanceof Image) {
                            Image img = (Image) messages.elementAt(i);
                            totalHeight += img.getHeight() + 2;
                            if (selectedLine == i && totalHeight > visibleHeight) {
                                messageScrollOffset = totalHeight - visibleHeight;
                            }
                        }
                        // `images` runs parallel to `lines`, so index `i` gives the picture for
                        // this entry. Each title line adds the font height + 2 plus 2 more, but
                        // titles are skipped when the first one is the text "null".
                        if (messages.elementAt(i) instanceof TextWrapper) {
                            TextWrapper tw = (TextWrapper) messages.elementAt(i);
                            ChatImage ci = (ChatImage) images.elementAt(i);
                            String[] titleLines = tw.titleLines;
                            if (ci.hasImage) {
                                totalHeight += ci.image.getHeight() + 2;
                                if (!titleLines[0].equals("null")) {
                                    totalHeight += titleLines.length * (bodyFont.getHeight() + 2)
                                            + titleLines.length * 2;
                                }
                            } else if (!titleLines[0].equals("null")) {
                                totalHeight += titleLines.length * (bodyFont.getHeight() + 2)
                                        + titleLines.length * 2;
                            }
                            if (selectedLine == i && totalHeight > visibleHeight) {
                                messageScrollOffset = totalHeight - visibleHeight;
                            }
                        }
                    }
                    return;
                }
                selectedLine = 0;
                cursorRow = 0;
                messageScrollOffset = 0;
                return;
            }
            // RIGHT moves one window forward. From the last window it wraps to index 0, the list,
            // with `currentChat` 1.
            case RIGHT:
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
                    Packet source = ((ChatLog) channels.elementAt(currentIndex)).source;
                    if (source.command.equals("adv")) {
                        screenState = 15;
                    } else if (source.command.equals("VM")) {
                        screenState = 23;
                    } else {
                        screenState = 6;
                    }
                } else {
                    screenState = 5;
                }
                
                if (currentIndex != 0) {
                    scrollToMessage((ChatLog) channels.elementAt(currentIndex));
                    return;
                }
                break;
            case DOWN:
                ChatLog chat = (ChatLog) channels.elementAt(currentIndex);
                if (cursorRow < pageLines - 1
                        && cursorRow < chat.lines.size() - 1) {
                    // On the last line of a scrolled page, the selection jumps back to the top
                    // instead of moving past the end.
                    if (firstLine != 0
                            && selectedLine == chat.lines.size() - 1) {
                        firstLine = 0;
                        selectedLine = 0;
                        cursorRow = 0;
                    } else {
                        selectedLine++;
                        cursorRow++;
                    }
                } else if (selectedLine < chat.lines.size() - 1) {
                    selectedLine++;
                    firstLine++;
                } else {
                    firstLine = 0;
                    selectedLine = 0;
                    cursorRow = 0;
                }
                
                // Same visibility measurement as for UP, so both directions keep the selected line
                // on screen.
                if (selectedLine > -1 && selectedLine != 0) {
                    ChatLog chatLog = (ChatLog) channels.elementAt(currentIndex);
                    Vector messages = chatLog.lines;
                    Vector images = chatLog.images;
                    int totalHeight = 0;
                    int startY = headerHeight + 2 + bodyFont.getHeight();
                    int visibleEnd = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
                    int visibleHeight = visibleEnd - startY;
                    
                    // Fait défiler pour garder la ligne sélectionnée visible.
                    for (int i = 0; i < messages.size(); i++) {
                        if (messages.elementAt(i) instanceof String) {
                            totalHeight += LayoutScreen.getLineHeight() + 2;
                            if (selectedLine == i && totalHeight > visibleHeight) {
                                messageScrollOffset = totalHeight - visibleHeight;
                            }
                        }
                        if (messages.elementAt(i) instanceof Image) {
                            Image img = (Image) messages.elementAt(i);
                            totalHeight += img.getHeight() + 2;
                            if (selectedLine == i && totalHeight > visibleHeight) {
                                messageScrollOffset = totalHeight - visibleHeight;
                            }
                        }
                        if (messages.elementAt(i) instanceof TextWrapper) {
                            TextWrapper tw = (TextWrapper) messages.elementAt(i);
                            ChatImage ci = (ChatImage) images.elementAt(i);
                            String[] titleLines = tw.titleLines;
                            if (ci.hasImage) {
                                totalHeight += ci.image.getHeight() + 2;
                                if (!titleLines[0].equals("null")) {
                                    totalHeight += titleLines.length * (bodyFont.getHeight() + 2)
                                            + titleLines.length * 2;
                                }
                            } else if (!titleLines[0].equals("null")) {
                                totalHeight += titleLines.length * (bodyFont.getHeight() + 2)
                                        + titleLines.length * 2;
                            }
                            if (selectedLine == i && totalHeight > visibleHeight) {
                                messageScrollOffset = totalHeight - visibleHeight;
                            }
                        }
                    }
                    return;
                } else {
                    selectedLine = 0;
                    cursorRow = 0;
                    messageScrollOffset = 0;
                    return;
                }
            default:
                ChatLog currentChatLog = (ChatLog) channels.elementAt(currentIndex);
                Vector lines = currentChatLog.lines;
                // The selected line must be a TextWrapper; in an empty log, or on any other line,
                // the key does nothing. Its entry names the sender ("frm") and the page
                // ("pg"). A "pg" of "-1" sends nothing.
                if (selectedLine < 0 || selectedLine >= lines.size() || !(lines.elementAt(selectedLine) instanceof TextWrapper)) {
                    break;
                }
                // A page request goes to the sender with command "5" on service "m". The log is
                // cleared before the request is sent.
                Packet packet = ((TextWrapper) lines.elementAt(selectedLine)).entry;
                Packet cmd = new Packet();
                cmd.command = "5";
                cmd.service = "m";
                cmd.put("bd", "request");
                cmd.put("to", packet.get("frm"));
                if (packet.get("pg") != null) {
                    if (!packet.get("pg").equals("-1")) {
                        cmd.put("pg", packet.get("pg"));
                        currentChatLog.clear();
                        Connection.send(cmd);
                    }
                } else {
                    // Without a "pg" value, screen 24 is shown with textScroll 0.
                    textScroll = 0;
                    screenState = 24;
                }
                break;
        }
    }

}
