/*
 * Turns key presses and touch input on a MIDP Canvas into screen changes and outgoing Packets for
 * a chat client. keyPressed first reduces raw key codes to the left and right soft keys (-6 and
 * -7), digit keys or game actions. It then picks a per-screen handler from screenState, and those
 * handlers change shared public fields such as screenState, selection indexes and scroll offsets.
 * The pointer methods hit-test taps and drags against layout computed from font heights and
 * LayoutScreen sizes, then call keyPressed with a matching key, so touch and keys share the same
 * logic. Login, logout, add-contact and session-reset flows build Packets and pass them to
 * Connection.send.
 */
package unnamed;

import MideRen.beoFrenz;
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

/**
 * Implements CommandListener and Runnable. The input handlers here share state only through the
 * public fields below, and none of them return a result.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * keyPressed and pointerPressed switch on this byte. Handlers move to another screen by
     * assigning it, and the repaint at the end of keyPressed then draws the new screen.
     */
    public byte screenState = 0;                                                        // current screen/state

    public int splashTicks = 0;
    /**
     * sendLogin resets this to 0 each time it sends a login.
     */
    public int progressStep = 0;

    public static final Font titleFont = Fonts.boldMedium;
    public static final Font bodyFont = Fonts.plainSmall;

    /**
     * The pointer hit tests store the tapped row here (0, 1 or 2) before they simulate KEY_NUM5.
     * The key handler can then tell which row was chosen. sendLogin resets it to 0.
     */
    public int listMode = 0;

    public MIDlet midlet;
    /**
     * handleAddContactKey replaces both commands with new ones at priority 1 before it attaches
     * them to the contact-id TextBox.
     */
    public Command okCommand = new Command("OK", Command.OK, 2);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    public TextBox textBox;

    public String userName = "";                                      // username for login
    public String password = "";                                      // password for login
    public String statusText = "LOADING";                                      // status display caption

    /**
     * sendLogin builds the login packet here, sends it, and sets the field back to null straight
     * away.
     */
    public Packet pendingPacket = null;

    public String ymPassword = "";
    public String msnPassword = "";
    public String msnUser = "";

    /**
     * Rows of the chat list screen. Each element is either a String or a ChatLog. pointerChatList
     * lays out Strings that start with '@' differently from other Strings.
     */
    public Vector chatItems = new Vector();
    /**
     * Indexed by currentIndex. Elements may be a String or a ChatLog, and several handlers cast
     * the current element to ChatLog without checking its type.
     */
    public Vector channels = new Vector();

    public int currentIndex = 0;
    /**
     * pointerChatList overwrites this with the number of rows that fit between the header and the
     * soft-key bar.
     */
    public int visibleRows = 0;
    /**
     * Index of the first chatItems element laid out on screen.
     */
    public int chatScroll = 0;
    /**
     * chatOffset is the on-screen row of the selection, and selectedIndex is its index in
     * chatItems.
     */
    public int chatOffset = 0;
    public int selectedIndex = 0;
    /**
     * getWidth() is read when the object is built, so the welcome text starts at the right edge of
     * the canvas as it was then.
     */
    public int welcomeX = getWidth();
    /**
     * Pixel width of the whole welcome sentence in bodyFont, plus a 2px margin.
     */
    public int welcomeWidth = bodyFont.stringWidth("Welcome to BeoFrenz...  We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ") + 2;
    public int textOffset = 0;
    public int textStep = 0;
    public int lineIndex = 0;
    /**
     * Entries scrolled by disclaimerScroll in state 25. The DOWN key limits the scroll using the
     * length of this array.
     */
    public String listEntries[];
    /**
     * Number of image rows on one page of the image list. handleImageListKey uses it to decide
     * between moving the row and scrolling the page.
     */
    public int pageRows = 0;
    public int imageScroll = 0;
    public int itemIndex = 0;
    public int selectedImage = 0;


    /**
     * Static, so it is computed once when the class loads: bodyFont height + 32. With a 12px font
     * this is 44. The chat list starts here, and the drag handlers treat points above it as the
     * header.
     */
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
    public static int screenWidth = 0;
    public Connection connection;
    public boolean looping = true;
    public int maxCount = 1000;
    public boolean signedIn = true;

    public int textRows = 0;
    /**
     * First visible body line in state 24. DOWN keeps it at or below bodyLines.length - textRows.
     */
    public int textScroll = 0;
    /**
     * pointerMenu and pointerRightMenu set menuCount to the number of labels, so the UP/DOWN wrap
     * in handleMenuKey follows the last menu that was tapped.
     */
    private int menuSelection = 0;
    private int menuCount = 3;
    public String menuLabels[];
    /**
     * Flipped by the pound key in keyPressed on every screen.
     */
    public static boolean debugMode = false;
    /**
     * In state 18 any key goes back to login (state 1) when this is true. Otherwise it shows the
     * registration form.
     */
    public boolean registerMode = false;
    /**
     * Last drag coordinates. pointerDragged compares each new point with them to pick a direction.
     */
    public int lastPointerX = 0;
    public int lastPointerY = 0;

    // registration
    public int focusedButton = 0;
    /**
     * focusedButton ranges over 0..formFieldCount-1. Buttons 0 to 4 are handled in
     * handleAddContactKey, and UP wraps to the literal 4.
     */
    public int formFieldCount = 5;
    /**
     * 0 means no account type is chosen, and 1, 2 and 3 pick the profile store used for the
     * add-contact packet. Submitting with 0 does nothing.
     */
    public int choiceIndex = 0;
    /**
     * Must not be empty for the add-contact submit to send anything.
     */
    public String contactId = "";


    /**
     * pointerPressed reads the heights of icons[3] and icons[4] to find the login rows, so those
     * two must be loaded before any tap in state 1.
     */
    public static Image icons[] = new Image[23];
    /**
     * Shown by state 18 when registerMode is false.
     */
    public Form form = new Form("Registration");
    /**
     * Reset to three icon widths + 8 when a ChatLog row is newly selected by touch. With 16px
     * icons that gives 56.
     */
    public int nameScrollX;
    public int disclaimerScroll;

    /**
     * Stores the credentials in the "hello" profile store, then sends a type "0" "lin" packet with
     * the user name, password, the pin from the "installNotify" store, the midlet version and the
     * "individual" mode. Finally it switches to state 2 with a "Connecting" caption.
     */
    private void sendLogin() {

        // The credentials are saved before the packet is sent.
        new ProfileStore("hello").saveCredentials(userName, password);

        pendingPacket = new Packet();
        pendingPacket.type = "0";
        pendingPacket.command = "lin";
        pendingPacket.put("un", userName);
        pendingPacket.put("pd", password);

        ProfileStore pinStore = new ProfileStore("installNotify");
        pendingPacket.put("ky", pinStore.readPin());
        // midlet must be a beoFrenz instance, or this cast throws ClassCastException.
        pendingPacket.put("vm", ((beoFrenz) midlet).VERSION);
        pendingPacket.put("cm", "individual");
        Connection.send(pendingPacket);
        pendingPacket = null;
        progressStep = 0;
        // keyPressed has no handler for state 2, so keys do nothing until another part of the
        // program changes screenState.
        screenState = 2;
        statusText = "Connecting";
        listMode = 0;
    }

    /**
     * menuSelection 0 opens registration and 1 logs out; up and down wrap within menuCount entries.
     */
    private void handleMenuKey(int keyCode) {
        switch (keyCode) {
            case -7: // Soft Right
                // Right soft key clears the dialog flag and returns to the login screen.
                Flags.dialogShown = false;
                screenState = 1;
                break;
            case -6: // Soft key left
            case FIRE:
            case KEY_NUM5:
                // Only selections 0 and 1 act on a select press. With menuCount 3, selection 2
                // does nothing here.
                if (menuSelection == 0) {
                    showRegistrationForm();
                }

                if (menuSelection == 1) {
                    logoutAndExit();
                }
                break;
            case UP:
                if (menuSelection != 0) {
                    menuSelection--;
                } else {
                    // Wraps to the bottom: with menuCount 3, UP from 0 gives 2, and DOWN from 2
                    // gives 0.
                    menuSelection = menuCount - 1;
                }
                break;
            case DOWN:
                if (menuSelection != (menuCount - 1)) {
                    menuSelection++;
                } else {
                    menuSelection = 0;
                }
                break;
            // Star opens the registration form whatever the current selection is.
            case KEY_STAR:
                System.out.println("yeah");
                showRegistrationForm();
                break;
        }
    }

    /**
     * Sends a "lou" packet for each of the types "1", "2", "3" and then "0". It sends an extra
     * "kill" packet when Flags.killOnExit is set, clears looping and then destroys the MIDlet.
     */
    private void logoutAndExit() {
        // Send logout commands to all connection types
        Packet logoutPacket = new Packet();
        logoutPacket.type = "1";
        logoutPacket.command = "lou";
        Connection.send(logoutPacket);

        logoutPacket = new Packet();
        logoutPacket.type = "2";
        logoutPacket.command = "lou";
        Connection.send(logoutPacket);

        logoutPacket = new Packet();
        logoutPacket.type = "3";
        logoutPacket.command = "lou";
        Connection.send(logoutPacket);

        logoutPacket = new Packet();
        logoutPacket.type = "0";
        logoutPacket.command = "lou";
        Connection.send(logoutPacket);

        // killOnExit is set in handleErrorKey when the connection setting is 0.
        if (Flags.killOnExit) {
            Packet killPacket = new Packet();
            killPacket.type = "0";
            killPacket.command = "kill";
            Connection.send(killPacket);
        }

        looping = false;

        // On the option prompt screen (state 20) the midlet's updateAvailable runs before the
        // MIDlet is destroyed.
        if (screenState == 20) {
            ((beoFrenz) midlet).updateAvailable();
        }

        midlet.notifyDestroyed();
    }

    /**
     * Keys for the option prompt (state 20): select calls downloadUpdate, and right soft asks
     * connection to dismiss the prompt. connection must be set before this screen receives keys.
     */
    private void handleOptionKey(int keyCode) {
        switch (keyCode) {
            case -6: // Soft key left
            case FIRE:
            case KEY_NUM5:
                downloadUpdate();
                break;
            case -7: // Soft Right
                connection.dismissPrompt();
                break;
        }
    }

    /**
     * Hit-tests a popup menu drawn above the soft-key bar at the left edge. A tap on a row selects
     * it and acts as a left soft press, and a tap outside the menu acts as a right soft press.
     */
    private void pointerMenu(String items[], int pointerX, int pointerY) {
        menuCount = items.length;

        // Finds the label with the most characters. Its pixel width sizes the menu, and on a tie
        // the first such label is kept.
        String longest = "";
        for (int i = 0; i < items.length; i++) {
            String cur = items[i];
            if (longest.length() < cur.length()) {
                longest = cur;
            }
        }
        int barHeight = bodyFont.getHeight() + 2;
        int y = getHeight() - barHeight;
        int lengthOfMenu = bodyFont.stringWidth(longest) + 2 + 18;
        // Each row is itemHeight + 2 tall, plus 5px padding. With itemHeight 14 and 3 items the
        // menu is 16*3 + 5 = 53px high.
        int heightOfMenu = (LayoutScreen.itemHeight() + 2) * menuCount + 5;
        int xOfMenu = 2;
        // The bottom of the menu touches the top of the soft-key bar.
        int yOfMenu = y - heightOfMenu;
        // The comparisons are strict, so a tap exactly on the border counts as outside and closes
        // through the right soft key.
        if (pointerX > xOfMenu && pointerX < xOfMenu + lengthOfMenu
                && pointerY > yOfMenu && pointerY < yOfMenu + heightOfMenu) {

            for (int i = 0; i < items.length; i++) {
                int xitem = 0;
                int yitem = yOfMenu;
                int widthitem = lengthOfMenu;
                int heightitem = LayoutScreen.itemHeight() + 2;
                if (pointerX > xitem && pointerX < xitem + widthitem
                        && pointerY > yitem && pointerY < yitem + heightitem) {
                    menuSelection = i;
                    // The row under the pointer becomes menuSelection and is then activated like a
                    // left soft key press.
                    keyPressed(-6);
                }
                // Moves to the next row's top edge, one row height (itemHeight + 2) lower.
                yOfMenu += LayoutScreen.itemHeight() + 2;
            }
        } else {
            keyPressed(-7);
        }
    }

    /**
     * Same hit test as pointerMenu, but the menu is placed against the right edge with a 5px
     * margin.
     */
    private void pointerRightMenu(String items[], int pointerX, int pointerY) {
        menuCount = items.length;

        String longest = "";
        for (int i = 0; i < items.length; i++) {
            String cur = items[i];
            if (longest.length() < cur.length()) {
                longest = cur;
            }
        }

        int barHeight = bodyFont.getHeight() + 2;
        int y = getHeight() - barHeight;
        int lengthOfMenu = bodyFont.stringWidth(longest) + 2 + 18;
        int heightOfMenu = (LayoutScreen.itemHeight() + 2) * menuCount + 5;
        // With a 240px screen and a menu 100px wide, the menu starts at x = 135.
        int xOfMenu = getWidth() - lengthOfMenu - 5;
        int yOfMenu = y - heightOfMenu;
        if (pointerX > xOfMenu && pointerX < xOfMenu + lengthOfMenu
                && pointerY > yOfMenu && pointerY < yOfMenu + heightOfMenu) {
            for (int i = 0; i < items.length; i++) {
                // Row hit boxes start 4px inside the menu, and their width runs to the screen
                // edge.
                int xitem = xOfMenu + 1 + 3;
                int yitem = yOfMenu;
                int widthitem = getWidth();
                int heightitem = LayoutScreen.itemHeight() + 2;
                if (pointerX > xitem && pointerX < xitem + widthitem
                        && pointerY > yitem && pointerY < yitem + heightitem) {
                    menuSelection = i;
                    keyPressed(-6);
                }
                yOfMenu += LayoutScreen.itemHeight() + 2;
            }
        } else {
            keyPressed(-7);
        }
    }

    /**
     * The accounts screen (state 3) has three stacked rows. A tap inside one sets listMode to 0, 1
     * or 2 and then simulates KEY_NUM5.
     */
    private void pointerOptions(int pointerX, int pointerY) {
        // box
        int firstY = 2 + titleFont.getHeight() + 4 + 4 + LayoutScreen.itemHeight();
        int widthitem = getWidth();
        int heightitem = LayoutScreen.itemHeight();
        if (pointerX > 2 && pointerX < 2 + widthitem
                && pointerY > firstY && pointerY < firstY + heightitem) {
            listMode = 0;
            keyPressed(KEY_NUM5);
        }
        // One step of 4 + itemHeight lower: 58 in the example above.
        int secondY = 2 + titleFont.getHeight() + 4 + 4 + LayoutScreen.itemHeight() + 4 + LayoutScreen.itemHeight();
        int widthitem2 = getWidth();
        int heightitem2 = LayoutScreen.itemHeight();
        if (pointerX > 2 && pointerX < 2 + widthitem2
                && pointerY > secondY && pointerY < secondY + heightitem2) {
            listMode = 1;
            keyPressed(KEY_NUM5);
        }
        // One more step, minus 1: 75 in the example. This row's height comes from the body font
        // instead of itemHeight.
        int thirdY = 2 + titleFont.getHeight() + 4 + 4 + LayoutScreen.itemHeight() + 4 + LayoutScreen.itemHeight() + 4 + LayoutScreen.itemHeight() - 1;
        int widthitem3 = getWidth();
        int heightitem3 = bodyFont.getHeight() + 4 + 2 + 2;
        if (pointerX > 2 && pointerX < 2 + widthitem3
                && pointerY > thirdY && pointerY < thirdY + heightitem3) {
            listMode = 2;
            keyPressed(KEY_NUM5);
        }
    }

    /**
     * Rebuilds the chat list row layout from chatScroll and finds the row under the tap. The first
     * tap on a row selects it, and a second tap on the selected row acts as FIRE.
     */
    private void pointerChatList(int pointerX, int pointerY) {
        int rowY = headerHeight;

        // With a 320px screen, a 12px font and headerHeight 44, this gives (320 - 12 - 2 - 44) /
        // 16 = 16 rows.
        int fitRows = (getHeight() - bodyFont.getHeight() - 2 - headerHeight) / (bodyFont.getHeight() + 4);
        this.visibleRows = fitRows;
        int start = 0;
        int ending;
        // The loop bound chatScroll+ending never passes chatItems.size(): when scrolled it ends
        // exactly at the last item, and when unscrolled it covers at most fitRows+1 rows.
        if (chatItems.size() > fitRows) {
            if (chatScroll == 0) {
                ending = fitRows + 1;
            } else {
                ending = chatItems.size() - chatScroll;
            }
        } else {
            if (chatScroll == 0) {
                ending = chatItems.size();
            } else {
                ending = chatItems.size() - chatScroll;
            }
        }
        Object item = null;
        int ii = 0;
        int row = 0;
        for (int i = chatScroll; i < chatScroll + ending; i++) {
            item = chatItems.elementAt(i);

            if (item instanceof String) {
                isCollapsed("" + item);

                int xitem;
                int yitem;
                int widthitem;
                int heightitem;

                // Rows starting with '@' begin after an icon and stop 35px short of the right
                // edge. With a 240px screen and 16px icons the box is x 18, width 187.
                if ((("" + item).charAt(0) == '@')) {
                    xitem = 4 + LayoutScreen.iconWidth() - 2;
                    yitem = rowY - 1;
                    heightitem = bodyFont.getHeight() + 4;
                    widthitem = getWidth() - 6 + 1 - 5 - 5 - 20 - xitem;
                    if (pointerX > xitem && pointerX < xitem + widthitem
                            && pointerY > (yitem + 1) && pointerY < (yitem + 1) + heightitem) {
                        if (selectedIndex == i) {
                            keyPressed(FIRE);
                        } else {
                            chatOffset = row;
                            selectedIndex = i;
                        }
                    }
                } else {
                    // Other String rows span almost the full width: getWidth() - 9, so 231px on a
                    // 240px screen.
                    xitem = 2;
                    yitem = rowY - 1;
                    heightitem = bodyFont.getHeight() + 4;
                    widthitem = getWidth() - 6 + 1 - 5 + 3 - 2;
                    if (pointerX > xitem && pointerX < xitem + widthitem
                            && pointerY > yitem && pointerY < yitem + heightitem) {
                        if (selectedIndex == i) {
                            keyPressed(FIRE);
                        } else {
                            chatOffset = row;
                            selectedIndex = i;
                        }
                    }
                }
                // row counts the rows laid out so far, so chatOffset is the on-screen position
                // while selectedIndex is the vector index. Items that are neither String nor
                // ChatLog take no row.
                row++;
                rowY += bodyFont.getHeight() + 4;
            }
            // ChatLog rows use a box that starts at rowY rather than rowY - 1 and is only one font
            // height tall. They still advance rowY by a full row height.
            if (item instanceof ChatLog) {
                int xitem = 2;
                int yitem = rowY;
                int widthitem = getWidth() - 6 - 2;
                int heightitem = bodyFont.getHeight();
                if (pointerX > xitem && pointerX < xitem + widthitem
                        && pointerY > yitem && pointerY < yitem + heightitem) {
                    if (selectedIndex == i) {
                        keyPressed(FIRE);
                    } else {
                        chatOffset = row;
                        selectedIndex = i;
                        nameScrollX = LayoutScreen.iconWidth() + LayoutScreen.iconWidth() + LayoutScreen.iconWidth() + 2 + 6;
                    }
                }
                row++;
                rowY += bodyFont.getHeight() + 4;
            }
        }
    }

    /**
     * A tap in the bottom soft-key strip becomes a left or right soft key, depending on which half
     * of the screen it is in. Any other tap goes to the hit test of the current screen.
     */
    public final void pointerPressed(int pointerX, int pointerY) {
        super.pointerPressed(pointerX, pointerY);
        System.out.println("ponterPressed " + pointerX + " " + pointerY);

        // left
        int softKeyY = getHeight() - bodyFont.getHeight() - 2 - 2 - 3;
        int midX = getWidth() / 2;

        // A tap exactly on midX matches neither half and goes on to the screen-specific test.
        if (pointerX > 0 && pointerX < midX && pointerY > softKeyY) {
            System.out.println("l " + pointerX + " " + pointerY);
            keyPressed(-6);
            return;
        }
        // right
        if (pointerX > midX && pointerX < (getWidth()) && pointerY > softKeyY) {
            System.out.println("hr " + pointerX + " " + pointerY);
            keyPressed(-7);
            return;
        }

        switch (screenState) {
            case 1:
                // box
                int firstY2 = icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 - 1;
                int widthitem2 = getWidth() - 4 - 4 + 2;
                int heightitem2 = bodyFont.getHeight() + 2 + 2 + 2;
                if (pointerX > 3 && pointerX < 3 + widthitem2
                        && pointerY > firstY2 && pointerY < firstY2 + heightitem2) {
                    listMode = 0;
                    keyPressed(KEY_NUM5);
                }

                // box
                int secondY2 = icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 - 1;
                int widthitem21 = getWidth() - 4 - 4 + 2;
                int heightitem21 = bodyFont.getHeight() + 2 + 2 + 2;
                if (pointerX > 3 && pointerX < 3 + widthitem21
                        && pointerY > secondY2 && pointerY < secondY2 + heightitem21) {
                    listMode = 1;
                    keyPressed(KEY_NUM5);
                    return;
                }
                break;
            case 3:
                pointerOptions(pointerX, pointerY);
                return;
            case 4:
            case 7:
            case 12:
            case 14:
                // These screens show a menu anchored at the right, filled from menuLabels. State
                // 11 uses the left-anchored one.
                pointerRightMenu(menuLabels, pointerX, pointerY);
                return;
            case 5:
                pointerChatList(pointerX, pointerY);
                break;
            case 11:
                pointerMenu(menuLabels, pointerX, pointerY);
                return;
        }
    }

    public final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
    }

    /**
     * Turns a drag into one arrow key per event. Below the header it scrolls vertically, and in
     * the header it moves sideways.
     */
    public final void pointerDragged(int pointerX, int pointerY) {
        super.pointerDragged(pointerX, pointerY);
        System.out.println("ponterDragged " + pointerX + " " + pointerY);

        switch (screenState) {
            case 5:
                if (pointerY > headerHeight) {
                    // A point equal to the previous Y counts as upward.
                    if (pointerY > lastPointerY) {
                        keyPressed(Canvas.DOWN);
                    } else {
                        keyPressed(Canvas.UP);
                    }
                    lastPointerY = pointerY;
                } else {
                    // On the chat list only rightward header drags act, and lastPointerX is only
                    // updated when they do.
                    if (pointerX > lastPointerX) {
                        keyPressed(Canvas.RIGHT);
                        lastPointerX = pointerX;
                    }
                }
                break;
            case 6:
            case 15:
            case 23:
                // On the channel and chat views (6, 15, 23) header drags act in both directions,
                // and both coordinates are tracked after every move.
                if (pointerY > headerHeight) {
                    if (pointerY > lastPointerY) {
                        keyPressed(Canvas.DOWN);
                        lastPointerY = pointerY;
                    } else {
                        keyPressed(Canvas.UP);
                        lastPointerY = pointerY;
                    }
                } else {
                    if (pointerX > lastPointerX) {
                        keyPressed(Canvas.RIGHT);
                        lastPointerX = pointerX;
                    } else {
                        keyPressed(Canvas.LEFT);
                        lastPointerX = pointerX;
                    }
                }
                break;
        }
    }

    /**
     * Called by the system and also by the pointer handlers with synthetic codes. Every call ends
     * in repaint().
     */
    public final void keyPressed(int keyCode) {
        System.out.println("key " + keyCode + " " + screenState + " " + menuSelection);

        // override
        switch (keyCode) {
            case -22: // alternate right soft key
            case -7: // Right Soft Key
                keyCode = -7; // RIGHT SOFT

                break;
            case -21: // alternate left soft key
                keyCode = -6; // LEFT SOFT
                break;

            default:
                // Digit, star and pound codes are kept as they are. Any other code is replaced by
                // its game action. If getGameAction throws, the raw code is kept.
                switch (keyCode) {
                    case KEY_STAR:
                    case KEY_POUND:
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9:
                    case KEY_NUM0:
                        break;
                    default:
                        try {
                            keyCode = getGameAction(keyCode);
                        } catch (Throwable t) {
                        }
                }
        }
        switch (keyCode) {
            // getGameAction returns 0 for a key with no game action. Such keys then act as the
            // left soft key.
            case 0: // no game action: treat as left soft
                keyCode = -6; // LEFT SOFT
                break;
            case RIGHT:
                keyCode = RIGHT;
                break;
            case UP:
                keyCode = UP;
                break;
            case DOWN:
                keyCode = DOWN;
                break;
            case LEFT:
                keyCode = LEFT;
                break;
            default:
                break;
        }

        // The pound toggle runs before dispatch, so it happens on every screen, and the screen's
        // handler also receives the pound key.
        if (keyCode == KEY_POUND) {
            debugMode = !debugMode;
        }

        // screenState selects the handler: 1 login, 3 accounts, 4 menu, 5 chat list, 6 channel,
        // 15/23 chat views, 7 list, 8 sending image, 9 image list, 11 main, 12 settings, 13 add
        // contact, 14 account menu, 20 option prompt, 21 back, 22 error. States not listed here
        // ignore keys.
        switch (screenState) {
            case 1:
                // Login keys are dropped while Flags.busy is set. handleErrorKey clears that flag
                // before it returns to this screen.
                if (!Flags.busy) {
                    handleLoginKey(keyCode);
                }
                break;
            case 3:
                handleAccountKey(keyCode);
                break;
            case 4:
                handleMenuKey(keyCode);
                break;
            case 5:
                handleChatListKey(keyCode);
                break;
            case 6:
                handleChannelKey(keyCode);
                break;

            case 7:
                handleListKey(keyCode);
                break;
            case 8:
                handleSendingImageKey(keyCode);
                break;
            case 9:
                handleImageListKey(keyCode);
                break;
            case 11:
                handleMainKey(keyCode);
                break;
            case 12:
                handleSettingsKey(keyCode);
                break;
            case 13:
                handleAddContactKey(keyCode);
                break;
            case 14:
                handleAccountMenuKey(keyCode);
                break;
            case 15:
                handleChatKey(keyCode);
                break;
            case 16:
                // State 16 only reacts to the right soft key, which returns to the chat list.
                switch (keyCode) {
                    case -7:
                        screenState = 5;
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                // In state 18 any key closes the dialog.
                if (registerMode) {
                    Flags.dialogShown = false;
                    screenState = 1;
                } else {
                    Flags.dialogShown = false;
                    screenState = 4;
                    // stopLoop runs before the registration Form takes over the display.
                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(form);
                }
                break;
            case 20:
                handleOptionKey(keyCode);
                break;
            case 21:
                handleBackKey(keyCode);
                break;
            case 22:
                handleErrorKey(keyCode);
                break;
            case 23:
                handleChatKey(keyCode);
                break;
            // State 24 scrolls the wrapped body of one line of the current channel's ChatLog. Any
            // other key returns to the chat view (state 23).
            case 24:
                switch (keyCode) {
                    case UP:
                    case KEY_NUM2:
                        if (textScroll > 0) {
                            textScroll--;
                        }
                        break;
                    case DOWN:
                    case KEY_NUM8:
                        // This assumes the current channel is a ChatLog. Scrolling only happens
                        // when the selected line is a TextWrapper.
                        ChatLog log = (ChatLog) channels.elementAt(currentIndex);
                        Vector lines = log.lines;
                        if (lines.elementAt(lineIndex) instanceof TextWrapper) {
                            TextWrapper wrapper = (TextWrapper) lines.elementAt(lineIndex);
                            String bodyLines[] = wrapper.bodyLines;
                            // With 20 body lines and textRows 8, textScroll stops at 12.
                            if (textScroll < (bodyLines.length - textRows)) {
                                textScroll++;
                            }
                        }
                        break;
                    default:
                        screenState = 23;
                        break;
                }
                break;
            case 25:
                // In state 25 any key other than up or down returns to the accounts screen (state
                // 3).
                switch (keyCode) {
                    default:
                        screenState = 3;
                        break;
                    case UP:
                    case KEY_NUM2:
                        if (disclaimerScroll > 0) {
                            disclaimerScroll--;
                        }

                        break;
                    case DOWN:
                    case KEY_NUM8:
                        // The number of visible entries follows from the font height. With a 12px
                        // font, headerHeight is 44, so listY is 30. On a 320px screen bottom
                        // is 304, and visibleCount is (304-30)/9-1 = 29.
                        int listY = headerHeight + 4 - 18;
                        int bottom = getHeight() - bodyFont.getHeight() - 2 - 2;
                        int visibleCount = (bottom - listY) / (bodyFont.getHeight() - 2 - 1) - 1;
                        if (disclaimerScroll < listEntries.length - visibleCount) {
                            disclaimerScroll++;
                        }
                        break;
                }
                break;
        }
        repaint();
    }

    /**
     * When the send-image screen is confirmed, the next screen depends on the current channel. A
     * String goes to the chat list, and a ChatLog goes to 15, 23 or 6 depending on its source
     * type.
     */
    private void handleSendingImageKey(int key) {
        switch (key) {
            case -7: // RIGHT SOFT
                break;
            case -6: // LEFT SOFT
            case FIRE:
            case KEY_NUM5:
                if (channels.elementAt(currentIndex) instanceof String) {
                    screenState = 5;
                    return;
                }

                if (channels.elementAt(currentIndex) instanceof ChatLog) {
                    ChatLog log = (ChatLog) channels.elementAt(currentIndex);
                    if (log.source.type.equals("adv")) {
                        screenState = 15;
                        return;
                    } else if (log.source.type.equals("VM")) {
                        screenState = 23;
                        return;
                    }
                    // A ChatLog whose source type is neither "adv" nor "VM" opens the channel
                    // screen. If the element is neither a String nor a ChatLog, the state stays as
                    // it is.
                    screenState = 6;
                }
        }
    }

    /**
     * Drives the add-contact screen through five focusable buttons: the id field, three account
     * choices and submit. Right soft clears the form and returns to the chat list.
     */
    private void handleAddContactKey(int key) {
        switch (key) {
            case -7: // RIGHT SOFT
                contactId = "";
                choiceIndex = 0;
                focusedButton = 0;
                screenState = 5;
                break;
            case -6: // LEFT SOFT
            case FIRE:
            case KEY_NUM5:

                // Opens a TextBox of up to 100 characters for the contact id, with this canvas as
                // its listener. stopLoop runs before the TextBox takes over the display.
                if (focusedButton == 0) {
                    okCommand = new Command("OK", Command.OK, 1);
                    cancelCommand = new Command("Cancel", Command.OK, 1);
                    textBox = new TextBox("Contact Id:", "", 100, TextField.ANY);
                    textBox.addCommand(okCommand);
                    textBox.addCommand(cancelCommand);
                    textBox.setCommandListener(this);

                    stopLoop();
                    Display.getDisplay(midlet).setCurrent(textBox);
                }

                // Buttons 1 to 3 act like radio buttons. Selecting the already chosen one clears
                // choiceIndex back to 0.
                if (focusedButton == 1) {
                    if (choiceIndex == 1) {
                        choiceIndex = 0;
                    } else {
                        choiceIndex = 1;
                    }
                }
                if (focusedButton == 2) {
                    if (choiceIndex == 2) {
                        choiceIndex = 0;
                    } else {
                        choiceIndex = 2;
                    }
                }
                if (focusedButton == 3) {
                    if (choiceIndex == 3) {
                        choiceIndex = 0;
                    } else {
                        choiceIndex = 3;
                    }
                }

                // Submit only sends when an account type is chosen and contactId is not empty.
                // Otherwise it returns and leaves the form as it is.
                if (focusedButton == 4) {
                    if (choiceIndex == 0 || contactId.equals("")) {
                        return;
                    }
                    Packet p = new Packet();
                    p.put("t", "add");
                    // Each choice sets the packet type and takes "frm" from the matching profile
                    // store: "hello" for 1, "ym" for 2 and "msn" for 3. "frm" is left out when the
                    // stored name is null or empty.
                    if (choiceIndex == 1) {
                        ProfileStore profile = new ProfileStore("hello");
                        p.type = "3";
                        String usr = profile.getName();
                        if (usr != null && !usr.equals("")) {
                            p.put("frm", usr);
                        }
                    }
                    if (choiceIndex == 2) {
                        ProfileStore profile = new ProfileStore("ym");
                        p.type = "1";
                        String usr = profile.getName();
                        if (usr != null && !usr.equals("")) {
                            // append the Yahoo domain
                            p.put("frm", usr + "@yahoo.com");
                        }
                    }
                    if (choiceIndex == 3) {
                        ProfileStore profile = new ProfileStore("msn");
                        p.type = "2";
                        String usr = profile.getName();
                        if (usr != null && !usr.equals("")) {
                            p.put("frm", usr);
                        }
                    }

                    p.put("to", contactId);
                    p.command = "ct"; // add contact
                    Connection.send(p);
                    // back to idle state
                    contactId = "";
                    choiceIndex = 0;
                    focusedButton = 0;
                    screenState = 5;
                }
                break;
            // UP from button 0 wraps to 4, and DOWN from formFieldCount - 1 wraps to 0.
            case UP:
                if (focusedButton > 0) {
                    focusedButton--;
                } else {
                    focusedButton = 4;
                }
                break;
            case DOWN:
                if (focusedButton < (formFieldCount - 1)) {
                    focusedButton++;
                } else {
                    focusedButton = 0;
                }
                break;
        }
    }

    /**
     * selectedImage is the absolute image index, imageScroll is the first visible image and itemIndex
     * is the row on the page. Every branch below keeps selectedImage == imageScroll + itemIndex.
     */
    private void handleImageListKey(int key) {
        ChatLog log;
        switch (key) {
            case -6: // LEFT SOFT
            case KEY_NUM5:
            case FIRE:
                // Select opens the highlighted image through connection.
                connection.openSelectedItem();
                break;
            case UP: // Up
                log = (ChatLog) channels.elementAt(currentIndex);
                // Inside the page, only the row and the absolute index move.
                if (itemIndex > 0) {
                    selectedImage--;
                    itemIndex--;
                } else {
                    // On the top row with images above it, the page scrolls up and the row stays
                    // fixed.
                    if (itemIndex == 0 && selectedImage > 0) {
                        selectedImage--;
                        imageScroll--;
                    } else if (log.images.size() > pageRows) {
                        selectedImage = (log.images.size() - 1);
                        itemIndex = (pageRows - 1);
                        imageScroll = (log.images.size() - pageRows);
                    } else {
                        // When all images fit on one page, the last image is selected on its own
                        // row and nothing is scrolled.
                        selectedImage = (log.images.size() - 1);
                        itemIndex = (log.images.size()) - 1;
                        imageScroll = 0;
                    }
                }
                break;
            case DOWN: // down
                log = (ChatLog) channels.elementAt(currentIndex);
                // The row can move down only while it is above both the last page row and the last
                // image.
                if (itemIndex < pageRows - 1 && itemIndex < log.images.size() - 1) {
                    // If the page is scrolled and the last image is already selected, it wraps
                    // back to the first image.
                    if (imageScroll != 0 && selectedImage == log.images.size() - 1) {
                        imageScroll = 0;
                        selectedImage = 0;
                        itemIndex = 0;
                    } else {
                        selectedImage++;
                        itemIndex++;
                    }
                } else {
                    // On the bottom row the page scrolls down by one. At the last image it wraps
                    // to the top.
                    if (selectedImage < log.images.size() - 1) {
                        selectedImage++;
                        imageScroll++;
                    } else {
                        imageScroll = 0;
                        selectedImage = 0;
                        itemIndex = 0;
                    }
                }
                break;
            case -7: // RIGHT SOFT
                // Right soft returns to the channel screen.
                screenState = 6;
                break;
        }
    }

    /**
     * On the back screen (state 21) a select press returns to the chat list. Every other key is
     * ignored.
     */
    private void handleBackKey(int key) {
        switch (key) {
            case -6: // LEFT SOFT
            case FIRE:
            case KEY_NUM5:
                screenState = 5;
                break;
        }
    }

    /**
     * On the error screen a select press resets the connection and session and returns to the
     * login screen. The right soft key does nothing.
     */
    private void handleErrorKey(int key) {
        switch (key) {
            case -7: // RIGHT SOFT
                break;
            case -6: // LEFT SOFT
            case FIRE:
            case KEY_NUM5:
                // The steps run in order: mark signed out and reset Connection, recompute
                // killOnExit from the connection setting, then clear Flags.busy so the login
                // screen accepts keys again.
                signedIn = false;
                Connection.reset();
                Flags.killOnExit = Settings.getInstance().connection == 0;
                Flags.busy = false;
                // openSession runs before screenState is set, so the login screen is shown only
                // after the session has been reopened.
                openSession();
                screenState = 1;
                break;
        }

    }
}
