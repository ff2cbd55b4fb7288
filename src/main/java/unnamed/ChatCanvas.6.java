/*
 * Turns raw handset key presses into actions on a chat client canvas with many screens. keyPressed
 * first folds the handset's soft-key codes and game keys into a small set of values. It then
 * either answers a pending contact request or dispatches on screenMode, to a per-screen handler or
 * to inline logic for the scrolling, paging and selection screens. Several screens build protocol
 * requests as MenuItem objects, send them through the static Connection.send, and change screen
 * with setState. Scroll limits are recomputed from the current canvas height and font height on
 * every key rather than stored, and every call ends with repaint.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that holds the client's screen state in plain public fields, which the key logic reads
 * and changes directly; some state, such as debugMode and headerHeight, is static and shared by
 * all instances.
 */
public final class ChatCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Chooses the key branch in keyPressed. Values with no branch, such as 10, 19, 27, 29 and 31,
     * ignore keys apart from the final repaint.
     */
    public byte screenMode = 0;
    public int scrollOffset = 0;
    public int frameCount = 0;
    public static final Font titleFont = Fonts.titleFont;
    public static final Font bodyFont = Fonts.plainFont;
    public int animationFrame = 0;
    public MIDlet midlet;
    /**
     * Replaced by new Send and Back commands when screen 32 opens the status box, so after that
     * these fields no longer hold OK and Cancel.
     */
    public Command okCommand = new Command("OK", Command.OK, 2);
    public Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    public TextBox inputBox;
    public String userName = "";
    public MenuItem pendingRequest = null;
    public String statusText2 = "";
    public String inputText = "";
    public String msnPassword = "";
    public String msnUser = "";
    public boolean hasMsn = false;
    /**
     * Nested tables keyed by service, then by group, then by a key that maps to a ChatSession; the
     * request rejection below searches the "jab" service's "individual" group.
     */
    public Hashtable accountsByService = new Hashtable();
    /**
     * ChatSession list; screens 24 and 30 read the session at currentIndex.
     */
    public Vector chatItems2 = new Vector();
    public int currentIndex = 0;
    public int scrollOffset3 = 0;
    public int itemIndex = 0;
    /**
     * Read once when the field initializer runs, so it does not follow later size changes of the
     * canvas.
     */
    public int canvasWidth2 = getWidth();
    /**
     * Pixel width of the scrolling welcome text in the body font, plus 2, measured once when the
     * canvas is built.
     */
    public int welcomeWidth = bodyFont.stringWidth("Welcome to BeoFrenz... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ") + 2;
    public int tickerOffset = 0;
    public int rowCount = 0;
    /**
     * Position inside the current ChatSession used by screens 24 and 30; the same index is applied
     * to its messages, images and entries vectors.
     */
    public int itemIndex2 = 0;
    public String[] disclaimerLines;
    public int lineLimit = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public int selectionIndex = 0;
    /**
     * Static, so it is computed once for the class: body font height plus 32, which is 48 with a
     * 16-pixel font. The scroll limits in keyPressed all start from it.
     */
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
    /**
     * Sub-state of screen 5: while true, keys go to handleAvaKey instead of handleScreen5Key.
     */
    public boolean avaActive = false;
    public Connection session;
    /**
     * Starts true and is cleared by the logout thread started from screen 17.
     */
    public boolean loggedIn = true;
    /**
     * While true, keyPressed answers the request at the head of session.requests and no screen
     * sees the key.
     */
    public boolean confirmingRequest = false;
    /**
     * Selected status prefix on screen 32, always kept in the range 0 to 5 by the cyclic moves
     * below.
     */
    public int moodChoice = 0;
    /**
     * First visible row of session.contacts on screen 30.
     */
    public int listOffset = 0;
    /**
     * Vertical pixel scroll of the message shown on screen 24, moved in steps of 15.
     */
    public int pendingAction2 = 0;
    /**
     * Reset to 0 whenever screens 28 and 30 hand control back.
     */
    private int pendingAction = 0;
    /**
     * Static, so the '#' key toggles it for every instance at once.
     */
    public static boolean debugMode = false;
    public boolean connecting = false;
    /**
     * Selected shout slot on screen 26; 5 means the slot laid out above the page rows.
     */
    public int selectedRow = 0;
    /**
     * Shout page on screen 26, kept between 0 and 3 by the left and right keys.
     */
    public int pageNumber = 0;
    /**
     * Tells screen 30 where it was opened from: 2 for a chat entry, which returns to screen 6, any
     * other value for the shout list, which returns to screen 26.
     */
    public int authStage = 0;
    /**
     * Pixel scroll of the shout list on screen 26, recomputed when the selection moves.
     */
    public int detailScroll = 0;
    public TextBox composeBox;
    /**
     * Sub-state of screen 6: while true, keys go to handleComposeKey.
     */
    public boolean composing = false;
    public Form form;
    /**
     * First disclaimer line shown on screen 25.
     */
    public int lineOffset;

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
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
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
            case 1:
                keyCode = 1;
                break;
            case 2:
                keyCode = 2;
                break;
            case 5:
                keyCode = 5;
                break;
            case 6:
                keyCode = 6;
                break;
        }
        // '#' toggles the flag and then still reaches the current screen's handler as code 35.
        if (keyCode == 35) {
            debugMode = !debugMode;
        }
        // While a request prompt is up only the two soft keys act, every other key just repaints,
        // and screenMode is not consulted. session.requests must not be empty here, because
        // elementAt(0) throws on an empty vector.
        if (confirmingRequest) {
            switch (keyCode) {
                // Accept: sends a contact add for the requester. A leading '%' on the requester id
                // is stripped, so "%abc" is sent as "abc".
                case -6: {
                    MenuItem menuItem = (MenuItem) session.requests.elementAt(0);
                    MenuItem action;
                    (action = new MenuItem()).service = "3";
                    action.command = "ct";
                    action.setValue("t", "add");
                    action.setValue("to", (menuItem.getValue("frm").charAt(0) == '%' ? menuItem.getValue("frm").substring(1) : menuItem.getValue("frm")));
                    Connection.send(action);
                    // The answered request is removed only after the reply is sent, so the next
                    // request, if any, moves to index 0; trimToSize shrinks the backing array to
                    // the remaining count.
                    session.requests.removeElementAt(0);
                    session.requests.trimToSize();
                    confirmingRequest = false;
                    break;
                }
                // Reject: sends a delete with an empty from value, then drops any chat session
                // already opened for the requester.
                case -7: {
                    MenuItem menuItem = (MenuItem) session.requests.elementAt(0);
                    MenuItem action;
                    (action = new MenuItem()).service = "3";
                    action.command = "ct";
                    action.setValue("to", (menuItem.getValue("frm").charAt(0) == '%' ? menuItem.getValue("frm").substring(1) : menuItem.getValue("frm")));
                    action.setValue("from", "");
                    action.setValue("t", "delete");
                    Connection.send(action);
                    try {
                        Hashtable hashtable;
                        // If the "jab" service or its "individual" group is missing, no session is
                        // removed and only the request itself is dropped.
                        if (accountsByService.containsKey("jab") && (hashtable = (Hashtable) accountsByService.get("jab")).containsKey("individual")) {
                            Hashtable hashtable2;
                            for (Enumeration enumeration = (hashtable2 = (Hashtable) hashtable.get("individual")).keys(); enumeration.hasMoreElements();) {
                                String key = (String) enumeration.nextElement();
                                ChatSession chatSession = (ChatSession) hashtable2.get(key);
                                // Ids that start with '%' are matched on the session's "frm" value
                                // and removed under the stripped id; plain ids are matched on "id"
                                // and removed under the enumerated key.
                                if (menuItem.getValue("frm").charAt(0) == '%') {
                                    if (chatSession.info.getValue("frm").equals(menuItem.getValue("frm").charAt(0) == '%' ? menuItem.getValue("frm").substring(1) : menuItem.getValue("frm"))) {
                                        hashtable2.remove(menuItem.getValue("frm").substring(1));
                                    }
                                } else if (chatSession.info.getValue("id").equals(menuItem.getValue("frm").charAt(0) == '%' ? menuItem.getValue("frm").substring(1) : menuItem.getValue("frm"))) {
                                    hashtable2.remove(key);
                                }
                            }
                        }
                    } catch (Throwable t2) {
                        t2.printStackTrace();
                    }
                    session.requests.removeElementAt(0);
                    session.requests.trimToSize();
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
                        refresh();
                        break;
                }
                break;
            case 1:
                // Screen 1 ignores every key while AppState.inputBlocked is set.
                if (!AppState.inputBlocked) {
                    handleScreen1Key(keyCode);
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        refresh();
                        break;
                }
                break;
            case 3:
                handleScreen3Key(keyCode);
                break;
            case 4:
                handleScreen4Key(keyCode);
                break;
            case 5:
                // Screens 5 and 6 each have a sub-state flag that sends keys to a different
                // handler without changing screenMode.
                if (avaActive) {
                    handleAvaKey(keyCode);
                    break;
                }
                handleScreen5Key(keyCode);
                break;
            case 6:
                if (composing) {
                    handleComposeKey(keyCode);
                    break;
                }
                handleScreen6Key(keyCode);
                break;
            case 7:
                handleScreen7Key(keyCode);
                break;
            case 8:
                handleScreen8Key(keyCode);
                break;
            case 9:
                handleScreen9Key(keyCode);
                break;
            case 11:
                handleScreen11Key(keyCode);
                break;
            case 12:
                handleScreen12Key(keyCode);
                break;
            case 13:
                handleScreen13Key(keyCode);
                break;
            case 14:
                handleScreen14Key(keyCode);
                break;
            case 15:
                handleListScreenKey(keyCode);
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
                        if (!AppState.sending) {
                            new Thread() {
                                private final ChatCanvas canvas;

                                {
                                    canvas = ChatCanvas.this;
                                }

                                // loggedIn is cleared only after closeAllSessions returns, and the
                                // move to screen 3 comes last.
                                public final void run() {
                                    canvas.closeAllSessions();
                                    canvas.loggedIn = false;
                                    canvas.setState((byte) 3);
                                }
                            }.start();
                            break;
                        }
                        refresh();
                        break;
                }
                break;
            case 18:
                // Any key dismisses screen 18. The connecting flag decides between going back to
                // screen 1 and leaving the canvas for the form, with the loop stopped first.
                if (connecting) {
                    AppState.dialogPending = false;
                    setState((byte) 1);
                    break;
                }
                AppState.dialogPending = false;
                setState((byte) 4);
                stopLoop();
                Display.getDisplay(midlet).setCurrent(form);
                break;
            case 20:
                handleScreen20Key(keyCode);
                break;
            case 21:
                handleScreen21Key(keyCode);
                break;
            case 22:
                handleScreen22Key(keyCode);
                break;
            case 23:
                handleListScreenKey(keyCode);
                break;
            // Screen 24 scrolls one message of the current chat session, the message at
            // itemIndex2, by pendingAction2 pixels.
            case 24:
                switch (keyCode) {
                    case 1:
                    case 50: {
                        ChatSession chatSession;
                        Vector messages = (chatSession = (ChatSession) chatItems2.elementAt(currentIndex)).messages;
                        Vector images = chatSession.images;
                        int top = 0;
                        getHeight();
                        bodyFont.getHeight();
                        bodyFont.getHeight();
                        int bottom = 0;
                        int visibleHeight = 0;
                        int contentHeight = 0;
                        if (messages.elementAt(itemIndex2) instanceof Shout) {
                            Shout shout;
                            String[] lines;
                            if (!(lines = (shout = (Shout) messages.elementAt(itemIndex2)).lines)[0].equals("null")) {
                                if (shout.info.getValue("img") != null && !shout.info.getValue("img").equals("null")) {
                                    ImageItem imageItem;
                                    (imageItem = (ImageItem) images.elementAt(itemIndex2)).image.getHeight();
                                }
                                bodyFont.getHeight();
                            } else {
                                ImageItem imageItem;
                                (imageItem = (ImageItem) images.elementAt(itemIndex2)).image.getHeight();
                            }
                        }
                        if (messages.elementAt(itemIndex2) instanceof Shout) {
                            messages.elementAt(itemIndex2);
                            // Up steps the offset back by 15, but only while it is positive.
                            if (pendingAction2 > 0) {
                                pendingAction2 -= 15;
                            }
                        }
                        break;
                    }
                    // Left, right and their digits do nothing. Any other key, including both soft
                    // keys, leaves for screen 23.
                    case 2:
                    case 5:
                    case 52:
                    case 54:
                        break;
                    case 6:
                    case 56: {
                        ChatSession chatSession;
                        Vector messages = (chatSession = (ChatSession) chatItems2.elementAt(currentIndex)).messages;
                        Vector images = chatSession.images;
                        // The viewport runs from below the header to two font lines above the
                        // bottom. With a 320-pixel canvas and a 16-pixel font, top is 52, bottom
                        // is 286 and visibleHeight is 234.
                        int top = headerHeight + 4;
                        int bottom;
                        int visibleHeight = (bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight()) - top;
                        int contentHeight = 0;
                        // contentHeight is the message's drawn height: its attached image plus 2,
                        // then for each text line the font height plus 2, or, for a line carrying
                        // a media tag, that image's height plus 2.
                        if (messages.elementAt(itemIndex2) instanceof Shout) {
                            Shout shout;
                            String[] lines;
                            if (!(lines = (shout = (Shout) messages.elementAt(itemIndex2)).lines)[0].equals("null")) {
                                if (shout.info.getValue("img") != null && !shout.info.getValue("img").equals("null")) {
                                    contentHeight = 0 + (((ImageItem) images.elementAt(itemIndex2)).image.getHeight() + 2);
                                }
                                for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                                    String line;
                                    // The media index is the text after "[m]" without the final
                                    // character, so a line "[m]3]" reads shout.images at 3. An
                                    // empty index, a bad number or a missing image adds nothing.
                                    if ((line = lines[lineIndex]).indexOf("[m]") != -1) {
                                        try {
                                            ImageItem imageItem;
                                            if (!line.substring(line.indexOf("[m]") + 3, line.length() - 1).equals("")
                                                    && (imageItem = (ImageItem) shout.images.elementAt(Integer.parseInt(line.substring(line.indexOf("[m]")
                                                    + 3, line.length() - 1)))).image != null) {
                                                contentHeight += imageItem.image.getHeight() + 2;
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
                                contentHeight = 0 + (((ImageItem) images.elementAt(itemIndex2)).image.getHeight() + 2);
                            }
                        }
                        if (messages.elementAt(itemIndex2) instanceof Shout) {
                            messages.elementAt(itemIndex2);
                            // The limit is contentHeight - visibleHeight - 4 once content
                            // overflows, otherwise 0. With 260 and 234 the limit is 22, so the
                            // offset steps 0, 15, 30 and stops; it can overshoot the limit by up
                            // to 14.
                            if (pendingAction2 < (contentHeight > visibleHeight - 2 - 2 ? contentHeight - visibleHeight - 4 : 0)) {
                                pendingAction2 += 15;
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
                    case 1:
                    case 50:
                        if (lineOffset > 0) {
                            lineOffset--;
                        }
                        break;
                    case 6:
                    case 56: {
                        // visibleLines = visibleHeight / (font height - 3) - 1. With a 320-pixel
                        // canvas and a 16-pixel font, top is 34 and bottom is 300, so 266 / 13 - 1
                        // = 19 lines, and lineOffset stops at length - 19.
                        int top = headerHeight + 4 - 18;
                        int bottom;
                        int visibleHeight;
                        int visibleLines = (visibleHeight = (bottom = getHeight() - bodyFont.getHeight() - 2 - 2) - top)
                                / (bodyFont.getHeight() - 2 - 1) - 1;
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
                    case 8:
                    case 53: {
                        // Selecting slot 5 opens the status picker on screen 32. Selecting a page
                        // row asks for that poster's details with service 6 "rv", sets authStage
                        // to 1 and moves to screen 30.
                        if (selectedRow == 5) {
                            setState((byte) 32);
                            break;
                        }
                        Shout shout;
                        String from = (shout = session.shouts[selectedRow]).info.getValue("frm");
                        MenuItem menuItem6;
                        (menuItem6 = new MenuItem()).service = "6";
                        menuItem6.setValue("n", from);
                        menuItem6.command = "rv";
                        Connection.send(menuItem6);
                        authStage = 1;
                        setState((byte) 30);
                        break;
                    }
                    case 1:
                    case 50: {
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
                            detailScroll = 0;
                            break;
                        }
                        // Replays the layout to keep the selected row visible. The running bottom
                        // adds a header (font height plus 8), slot 5's block, 2 pixels and a
                        // second header, then for each page row an optional "b" line (font height
                        // plus 4) and a block of lines times (font height plus 4) plus 36. An
                        // empty slot counts as one line.
                        int top = headerHeight + 4 - 14;
                        int bottom;
                        int visibleHeight = (bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight()) - top;
                        int rowX = 0;
                        getWidth();
                        int rowY = 0;
                        int textX = 0;
                        bodyFont.getHeight();
                        int textY = 0;
                        bodyFont.getHeight();
                        int lineY = 0;
                        int headerBottom = top + (bodyFont.getHeight() + 8);
                        Shout ownShout;
                        int ownBottom;
                        if ((ownShout = session.shouts[5]) != null) {
                            ownBottom = headerBottom + (ownShout.lines.length * (bodyFont.getHeight() + 4) + 28 + 8);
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
                            Shout shout;
                            if ((shout = session.shouts[row]) != null && shout.info.getValue("b") != null) {
                                rowBottom += bodyFont.getHeight() + 4;
                            }
                            if (shout != null) {
                                rowBottom += shout.lines.length * (bodyFont.getHeight() + 4) + 28 + 8;
                            } else {
                                rowBottom += 1 * (bodyFont.getHeight() + 4) + 28 + 8;
                            }
                            // When the selected row's bottom passes visibleHeight, detailScroll
                            // becomes the overflow; otherwise it keeps its old value. With a
                            // 320-pixel canvas, a 16-pixel font, a two-line slot 5, a one-line row
                            // 0 and a two-line row 1 with "b", visibleHeight is 248 and the bottom
                            // reaches 164, then 220 and 318, so row 1 gives 70.
                            if (selectedRow == row && visibleHeight < rowBottom) {
                                detailScroll = rowBottom - visibleHeight;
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
                    case 2:
                    case 52:
                        if (pageNumber > 0) {
                            --pageNumber;
                            session.firstIndex = 0;
                            selectedRow = 5;
                            detailScroll = 0;
                            MenuItem menuItem6;
                            (menuItem6 = new MenuItem()).service = "7";
                            menuItem6.command = "ls";
                            menuItem6.setValue("pg", new StringBuffer().append("").append(pageNumber).toString());
                            Connection.send(menuItem6);
                            for (int n7 = 0; n7 < 5; ++n7) {
                                session.shouts[n7] = null;
                            }
                        }
                        break;
                    case 5:
                    case 54:
                        if (pageNumber < 3) {
                            ++pageNumber;
                            session.firstIndex = 0;
                            selectedRow = 5;
                            detailScroll = 0;
                            MenuItem menuItem6;
                            (menuItem6 = new MenuItem()).service = "7";
                            menuItem6.command = "ls";
                            menuItem6.setValue("pg", new StringBuffer().append("").append(pageNumber).toString());
                            Connection.send(menuItem6);
                            for (int n7 = 0; n7 < 5; ++n7) {
                                session.shouts[n7] = null;
                            }
                        }
                        break;
                    // Down moves only onto a filled next row. From slot 5 it wraps to row 0 if
                    // that row is filled, and landing on slot 5 resets the scroll.
                    case 6:
                    case 56: {
                        if (selectedRow < session.shouts.length - 1) {
                            if (session.shouts[selectedRow + 1] != null) {
                                selectedRow++;
                            }
                        } else if (session.shouts[0] != null) {
                            selectedRow = 0;
                        }
                        if (selectedRow == 5) {
                            detailScroll = 0;
                            break;
                        }
                        // This replay has to match the copy in the up branch, so that both keys
                        // scroll a given row to the same position.
                        int top = headerHeight + 4 - 14;
                        int bottom;
                        int visibleHeight = (bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight()) - top;
                        int rowX = 0;
                        getWidth();
                        int rowY = 0;
                        int textX = 0;
                        bodyFont.getHeight();
                        int textY = 0;
                        bodyFont.getHeight();
                        int lineY = 0;
                        int headerBottom = top + (bodyFont.getHeight() + 8);
                        Shout ownShout;
                        int ownBottom;
                        if ((ownShout = session.shouts[5]) != null) {
                            ownBottom = headerBottom + (ownShout.lines.length * (bodyFont.getHeight() + 4) + 28 + 8);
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
                            Shout shout;
                            if ((shout = session.shouts[row]) != null && shout.info.getValue("b") != null) {
                                rowBottom += bodyFont.getHeight() + 4;
                            }
                            if (shout != null) {
                                rowBottom += shout.lines.length * (bodyFont.getHeight() + 4) + 28 + 8;
                            } else {
                                rowBottom += 1 * (bodyFont.getHeight() + 4) + 28 + 8;
                            }
                            if (selectedRow == row && visibleHeight < rowBottom) {
                                detailScroll = rowBottom - visibleHeight;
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
                        detailScroll = 0;
                        setState((byte) 5);
                        break;
                }
                break;
            // Any key on screen 28 clears pendingAction and returns to screen 5.
            case 28:
                pendingAction = 0;
                setState((byte) 5);
                break;
            // Screen 30 shows a profile with a contact list. Select sends a "ct" add from
            // userName, up and down scroll session.contacts, and other keys go back to the screen
            // that authStage names.
            case 30:
                switch (keyCode) {
                    case -6:
                    case 8:
                    case 53: {
                        // authStage 2 means the profile was opened from a chat entry. Only IRC
                        // sessions act: they add the entry's "n" value when the entry at
                        // itemIndex2 is a MenuItem that has one, then return to screen 6. For
                        // other services, select does nothing.
                        if (authStage == 2) {
                            ChatSession chatSession;
                            if ((chatSession = (ChatSession) chatItems2.elementAt(currentIndex)).info.service.equals("IRC")) {
                                Vector vector;
                                Object entry;
                                MenuItem entryItem;
                                if ((entry = (vector = chatSession.entries).elementAt(itemIndex2)) instanceof MenuItem && (entryItem = (MenuItem) entry).getValue("n") != null) {
                                    String string6 = entryItem.getValue("n");
                                    MenuItem menuItem5;
                                    (menuItem5 = new MenuItem()).setValue("t", "add");
                                    menuItem5.service = "3";
                                    menuItem5.setValue("frm", userName);
                                    menuItem5.setValue("to", string6);
                                    menuItem5.command = "ct";
                                    Connection.send(menuItem5);
                                }
                                setState((byte) 6);
                                pendingAction = 0;
                            }
                            break;
                        }
                        // Otherwise the target is the poster of the selected shout on screen 26,
                        // and control returns there with the contact list reset to its top.
                        Shout shout;
                        String string6 = (shout = session.shouts[selectedRow]).info.getValue("frm");
                        MenuItem menuItem5;
                        (menuItem5 = new MenuItem()).setValue("t", "add");
                        menuItem5.service = "3";
                        menuItem5.setValue("frm", userName);
                        menuItem5.setValue("to", string6);
                        menuItem5.command = "ct";
                        Connection.send(menuItem5);
                        listOffset = 0;
                        setState((byte) 26);
                        break;
                    }
                    case 1:
                    case 50:
                        // Up and down do nothing while session.contacts is null.
                        if (session.contacts != null && listOffset > 0) {
                            listOffset--;
                        }
                        break;
                    case 6:
                    case 56:
                        if (session.contacts != null) {
                            int top = headerHeight + 4;
                            int bottom;
                            int visibleHeight;
                            // visibleRows = visibleHeight / (font height + 4). With a 320-pixel
                            // canvas and a 16-pixel font this is 234 / 20 = 11, so listOffset
                            // stops at contacts.length - 11.
                            int visibleRows = (visibleHeight = (bottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight()) - top)
                                    / (bodyFont.getHeight() + 4);
                            if (listOffset < session.contacts.length - visibleRows) {
                                listOffset++;
                            }
                        }
                        break;
                    default:
                        if (authStage == 2) {
                            setState((byte) 6);
                            pendingAction = 0;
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
                    case 8:
                    case 53: {
                        // Choice 5 has no prefix, so the box opens holding a single space.
                        String string = "";
                        switch (moodChoice) {
                            case 0:
                                string = "thinks";
                                break;
                            case 1:
                                string = "was";
                                break;
                            case 2:
                                string = "will";
                                break;
                            case 3:
                                string = "loves";
                                break;
                            case 4:
                                string = "is";
                                break;
                            case 5:
                                string = "";
                                break;
                        }
                        // The box allows up to 100 characters with constraint 0, the MIDP ANY
                        // mode. The command fields are overwritten with Send and Back, this canvas
                        // becomes their listener, and the loop stops before the box is shown.
                        composeBox = new TextBox("What are you doing right now?", string + " ", 100, 0);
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
                    case 1:
                    case 50:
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
                    case 2:
                    case 52:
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
                    case 5:
                    case 54:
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
                    case 6:
                    case 56:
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
}
