/*
 * Draws every screen of a mobile chat client on a MIDP Canvas, picking the screen from the byte
 * screenState on each paint call. Public fields hold list contents, scroll positions, selection
 * indexes and login state between paint and the rest of the class, and the paint helpers read them
 * without bounds checks. Several states draw a popup menu and soft-key labels over a base screen.
 * The login state can start a stored-credential sign-in from inside paint, and state 10 saves a
 * picture and then moves to state 6. After each complete paint, awaitingPaint is cleared and
 * pending Flusher work runs.
 */
package unnamed;

import MideRen.beoFrenz;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {

    /**
     * Starts at 10, and the login branch of paint sets it back to 10 once the slide-in has
     * finished.
     */
    public int frameDelay = 10;
    /**
     * Selects the branch in paint: 0 through 25 each have one, and any other value draws nothing
     * except the debug overlay.
     */
    public byte screenState = 0;
    public int splashTicks = 0;
    public int progressStep = 0;
    public static final Font titleFont = Fonts.boldMedium;
    public static final Font bodyFont = Fonts.plainSmall;
    public int listMode = 0;
    public MIDlet midlet;
    public String userName = "";
    public String password = "";
    public String statusText = "LOADING";
    public String phoneImei = "";
    public String imsi = "";
    public String productInfo = "";
    public StatusIcons iconLoader;
    public Vector chatItems = new Vector();
    public Vector channels = new Vector();
    public int currentIndex = 0;
    public int conversationTotalRows = 0;
    public int chatOffset = 0;
    public int selectedIndex = 0;
    /**
     * Read from getWidth() when the canvas is built, so it starts at the right edge of the screen
     * as it was at that moment.
     */
    public int welcomeX = getWidth();
    /**
     * Pixel width of the welcome message in bodyFont plus 2, measured once at construction.
     */
    public int welcomeWidth = bodyFont.stringWidth("Welcome to BeoFrenz...  We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's BeoFrenz... MOTO: Fun For Life... ") + 2;
    public int welcomeY = 0;
    public int selectedLine = 0;
    public String[] listEntries;
    public int itemIndex = 0;
    public boolean awaitingPaint = true;
    public static boolean showNotice = true;
    public int tickCount = 0;
    /**
     * Static and computed once from bodyFont: its height plus 4, 2 and 26, so a 14-pixel font
     * gives 46. paintList and paintDetailList place their boxes from it.
     */
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
    public static int screenWidth = 0;
    public AccountSettings accountSettings = AccountSettings.getInstance();
    public int maxCount = 1000;
    public int noticeOffset = 0;
    public String lastChunkId = "";
    public int chunkCount;
    public boolean signedIn = true;
    public int errorDuration = 0;
    /**
     * Starts at the full width, and the login branch of paint reduces it by a quarter width at a
     * time.
     */
    public int slideX = getWidth();
    public int slideTicks = 0;
    public static String logString = "";
    public static int repaintCount = 0;
    public static String pendingId = "";
    public int detailVisibleRows = 0;
    public int textScroll = 0;
    public String[] menuLabels;
    public int[] menuIconIds;
    public static boolean debugMode = false;
    public String contactId = "";
    public byte[] imageBytes;
    /**
     * Holds 23 slots. The shown paint code reads slots 1, 2, 3, 5, 13, 14, 15 and 18 directly, so
     * those must be loaded before the first paint that reaches them.
     */
    public static Image[] icons = new Image[23];
    public int disclaimerScroll;

    /**
     * Centers a logo and the statusText line vertically, then draws the header bar, footer bar,
     * title and an OK soft key over them.
     */
    private void paintAuthenticating(Graphics g) {
        // Sums three icon heights and one text line, each followed by 2, plus 8. With icons 40, 10
        // and 12 high and a 14-pixel font that gives 92, so on a 208-high screen yStart is (208 -
        // 92) / 2 = 58.
        int totalHeight = icons[3].getHeight() + 2
                + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2
                + icons[1].getHeight() + 2
                + 8;
        int yStart = (getHeight() - totalHeight) / 2;

        // Background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw logo
        drawIcon(g, 3,
                (getWidth() - icons[3].getWidth()) / 2,
                yStart + 2 + 2, Graphics.TOP | Graphics.LEFT);

        // Draw status text
        g.setColor(0x000000);
        g.setFont(bodyFont);
        g.drawString(statusText,
                (getWidth() - bodyFont.stringWidth(statusText)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2,
                Graphics.TOP | Graphics.LEFT);

        // Header bar
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Footer bar
        drawFooterBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Title
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Authenticating",
                (getWidth() - titleFont.stringWidth("Authenticating")) / 2,
                1, Graphics.TOP | Graphics.LEFT);

        // Soft keys
        drawSoftKeys(g, "OK", null, null);
    }

    /**
     * Uses the same layout as paintAuthenticating, but anchored near the top. yStart is one text
     * line plus 4, and six centered lines follow the logo, each one row of font height plus 2
     * lower than the last.
     */
    private void paintProfile(Graphics g) {
        icons[3].getHeight();
        icons[5].getHeight();
        icons[1].getHeight();
        icons[1].getHeight();
        int yStart = 2 + bodyFont.getHeight() + 2;

        // Background
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        // Draw logo
        drawIcon(g, 3,
                (getWidth() - icons[3].getWidth()) / 2,
                yStart + 2 + 2, Graphics.TOP | Graphics.LEFT);

        // Draw status text
        g.setColor(0x000000);
        g.setFont(bodyFont);
        // selectedIndex must be a valid index into chatItems, and that element must be a
        // ContactGroup. Otherwise this throws before anything is drawn.
        ContactGroup current = (ContactGroup) chatItems.elementAt(selectedIndex);
        Contact con = current.contact;
        String text = "Group";
        g.drawString(text,
                (getWidth() - bodyFont.stringWidth(text)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2,
                Graphics.TOP | Graphics.LEFT);
        // Concatenating with "" turns a null field into the text "null" instead of throwing.
        text = "" + con.field("gp");
        g.drawString(text,
                (getWidth() - bodyFont.stringWidth(text)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2 + 1 * (bodyFont.getHeight() + 2),
                Graphics.TOP | Graphics.LEFT);
        text = "E-Mail";
        g.drawString(text,
                (getWidth() - bodyFont.stringWidth(text)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2 + 2 * (bodyFont.getHeight() + 2),
                Graphics.TOP | Graphics.LEFT);
        text = "" + con.field("frm");
        g.drawString(text,
                (getWidth() - bodyFont.stringWidth(text)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2 + 3 * (bodyFont.getHeight() + 2),
                Graphics.TOP | Graphics.LEFT);
        text = "Status";
        g.drawString(text,
                (getWidth() - bodyFont.stringWidth(text)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2 + 4 * (bodyFont.getHeight() + 2),
                Graphics.TOP | Graphics.LEFT);
        text = "" + con.field("sts");
        // Only the exact text "0" shows Offline. Any other value, "null" included, shows Online.
        if (text.equals("0")) {
            text = "Offline";
        } else {
            text = "Online";
        }

        g.drawString(text,
                (getWidth() - bodyFont.stringWidth(text)) / 2,
                yStart + 2 + 2 + icons[3].getHeight() + 2 + 5 * (bodyFont.getHeight() + 2),
                Graphics.TOP | Graphics.LEFT);

        // Header bar
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Footer bar
        drawFooterBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        // Title
        g.setFont(titleFont);
        g.setColor(0xffffff);
        g.drawString("Profile",
                (getWidth() - titleFont.stringWidth("Profile")) / 2,
                1, Graphics.TOP | Graphics.LEFT);

        // Soft keys
        drawSoftKeys(g, "Back", null, null);
    }

    /**
     * Draws the screen for the current screenState, then the optional debug overlay, then clears
     * awaitingPaint and runs pending Flusher work.
     */
    public final void paint(Graphics g) {
        switch (screenState) {
            case 0:
                drawAuthenticating(g);
                break;
            case 1:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());

                // Slide the login screen in
                if (slideTicks > 1) {
                    // slideTicks counts to 2 over two paints, and the third paint moves slideX
                    // left by a quarter width and resets the count. On a 240-wide screen each step
                    // is 60, so slideX reaches 0 after 12 paints, and after that frameDelay is set
                    // back to 10.
                    slideX -= getWidth() / 4;
                    slideTicks = 0;
                } else if (slideX != 0) {
                    slideTicks++;
                } else {
                    frameDelay = 10;
                }

                // While AppState.ready is set, signedIn is cleared before the block below, so no
                // stored-credential sign-in runs.
                if (AppState.ready) {
                    signedIn = false;
                }
                drawLoginScreen(g);
                // Stored-credential login. It stops on an empty user name or an account status
                // other than 1. Any Throwable also clears signedIn, so later paints do not try
                // again.
                try {
                    if (signedIn) {
                        LoginRequest request = new LoginRequest("hello");
                        userName = request.userName();
                        password = request.password();
                        if (userName.equals("")) {
                            signedIn = false;
                        } else {
                            if (accountSettings.status == 1) {
                                progressStep = 0;
                                statusText = "Connecting";
                                drawAuthenticating(g);
                                sendLogin();
                            } else {
                                signedIn = false;
                            }
                        }
                    }
                } catch (Throwable e) {
                    signedIn = false;
                }
                // errorDuration counts paints made while the network error is set. It climbs from
                // 0 to 21 over 21 paints, so the 22nd such paint resets it and calls
                // logoutAndExit.
                if (AppState.networkError) {
                    progressStep = 0;
                    statusText = " N/W Setting Error...";
                    drawAuthenticating(g);
                    if (errorDuration > 2 * 10) {
                        errorDuration = 0;
                        logoutAndExit();
                    } else {
                        errorDuration++;
                    }
                }
                break;
            case 2:
                // Sets AppState.connecting again on every paint in this state.
                AppState.connecting = true;
                drawAuthenticating(g);
                break;
            case 3:
                paintBackground(g);
                drawAccountScreen(g);
                break;
            case 4:
                drawLoginScreen(g);
                // Labels and icon ids are parallel arrays, rebuilt on every paint. Entry i of one
                // pairs with entry i of the other, so both must keep the same length.
                menuLabels = new String[]{"Register", "Exit               "};
                menuIconIds = new int[]{132, -1};
                // The popup and the soft keys are drawn after the login screen so they appear on
                // top of it.
                drawPopupMenuRight(g, menuLabels, menuIconIds);
                drawSoftKeyPair(g, "Select", "Cancel");
                break;
            case 5:
                paintBackground(g);
                drawListScreen(g);
                // With the notice hidden, the offset is forced to 0, so the box is not shifted
                // into view.
                if (!showNotice) {
                    noticeOffset = 0;
                }
                // Shifts only the notice box by noticeOffset. Translating back restores the origin
                // for the overlay drawn after the switch.
                g.translate(-noticeOffset, 0);
                paintStatusBar(g);
                g.translate(noticeOffset, 0);
                break;
            case 6:
                paintBackground(g);
                drawChannelScreen(g);
                break;
            case 7:
                paintBackground(g);
                drawChannelScreen(g);
                menuLabels = new String[]{" Insert Picture               ", " Close"};
                // Same pairing by position as in state 4: 112 goes with the first label and -1
                // with the second.
                menuIconIds = new int[]{112, -1};
                drawPopupMenuRight(g, menuLabels, menuIconIds);
                drawSoftKeyPair(g, "Select", "Cancel");
                break;
            case 8:
                // Percent is lastChunkId * 100 / chunkCount, multiplied first so integer
                // division keeps precision: 3 of 8 gives 37%. lastChunkId must parse as an int and
                // chunkCount must not be 0, or this paint throws.
                drawSplashScreen(g, "Sending Image..." + Integer.parseInt(lastChunkId) * 100 / chunkCount + "%", "Sending...");
                break;
            case 9:
                paintBackground(g);
                drawChannelScreen(g);
                drawImageList(g);
                drawSoftKeyPair(g, "View", "Cancel");
                break;
            case 10: {
                System.out.println("abc");
                // currentIndex selects a ContactGroup in channels and itemIndex a String in its
                // entries. A wrong index or element type throws here, in the middle of paint.
                ContactGroup item = (ContactGroup) channels.elementAt(currentIndex);
                String strItem = (String) item.entries.elementAt(itemIndex);
                // Keeps the text after the first "=", so "id=photo1" becomes "photo1" and is saved
                // as "photo1.jpg". Without an "=", indexOf gives -1 and the whole string is kept.
                String itemName = strItem.substring(strItem.indexOf("=") + 1);
                g.setColor(0x0);
                // The box is the message width plus 16 by the font height plus 16, moved up and
                // left by 8, so the centered text has an 8-pixel margin on each side.
                g.fillRect((getWidth() - bodyFont.stringWidth("Saving... Please Wait...")) / 2 - 8, (getHeight() - bodyFont.getHeight()) / 2 - 8, bodyFont.stringWidth("Saving... Please Wait...") + 16, bodyFont.getHeight() + 16);
                g.setFont(bodyFont);
                g.setColor(0xffffff);
                g.drawRect((getWidth() - bodyFont.stringWidth("Saving... Please Wait...")) / 2 - 8, (getHeight() - bodyFont.getHeight()) / 2 - 8, bodyFont.stringWidth("Saving... Please Wait...") + 16, bodyFont.getHeight() + 16);
                g.drawString("Saving... Please Wait...", (getWidth() - bodyFont.stringWidth("Saving... Please Wait...")) / 2, (getHeight() - bodyFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                savePhoto(itemName + ".jpg", imageBytes);
                // Switching to state 6 straight after the save means the next paint shows the
                // channel screen, and the save runs once for each entry into state 10.
                screenState = 6;
                break;
            }
            case 11:
                paintBackground(g);
                drawListScreen(g);
                menuLabels = new String[]{"Chat", "Send Image", "View Profiles", "Add Contact          ", "Delete Contact", "Broadcast", "Invite Frenz"};
                // Seven ids for seven labels, paired by position.
                menuIconIds = new int[]{-1, 112, 113, -1, -1, -1, -1};
                drawPopupMenuLeft(g, menuLabels, menuIconIds);
                drawSoftKeyPair(g, "Select", "Cancel");
                break;
            case 12:
                paintBackground(g);
                drawListScreen(g);
                menuLabels = new String[]{"Edit MSN", "Edit Yahoo                ", "Setting              ", "Minimize", "About", "Sign Out", "Quit"};
                menuIconIds = new int[]{114, 115, -1, -1, -1, 116, -1};
                drawPopupMenuRight(g, menuLabels, menuIconIds);
                drawSoftKeyPair(g, "Select", "Cancel");
                break;
            case 13:
                paintBackground(g);
                paintContactInfo(g);
                drawSoftKeyPair(g, "Select", "Cancel");
                break;
            case 14:
                paintBackground(g);
                drawAccountScreen(g);
                // When AppState.ready is set, the menu has three entries and no Switch User, so
                // Quit is the third item instead of the fourth. Code that acts on the chosen
                // position has to allow for both layouts.
                if (AppState.ready) {
                    menuLabels = new String[]{"Edit MSN", "Edit Yahoo                ", "Quit"};
                    menuIconIds = new int[]{112, 113, -1};
                } else {
                    menuLabels = new String[]{"Edit MSN", "Edit Yahoo                ", "Switch User", "Quit"};
                    menuIconIds = new int[]{112, 113, -1, -1};
                }
                drawPopupMenuRight(g, menuLabels, menuIconIds);
                drawSoftKeyPair(g, "Select", "Cancel");
                break;
            case 15:
                paintBackground(g);
                drawThreadScreen(g);
                break;
            case 16:
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), getHeight());
                paintAbout(g);
                drawSoftKeyPair(g, null, "Cancel");
                break;
            case 17:
                drawAuthenticating(g);
                break;
            case 18:
                drawRegistering(g);
                break;
            case 19:
                drawSigningOut(g);
                break;
            case 20:
                drawAuthenticating(g);
                break;
            case 21:
                paintProfile(g);
                break;
            case 22:
                paintAuthenticating(g);
                break;
            case 23:
                paintBackground(g);
                drawThreadScreen(g);
                break;
            case 24:
                paintBackground(g);
                drawThreadScreen(g);
                paintDetailList(g);
                break;
            case 25:
                paintBackground(g);
                drawAccountScreen(g);
                paintList(g);
                drawSoftKeyPair(g, null, "Back");
                break;
            default:
                break;
        }

        // Runs after every state. It blanks the top 60 pixels, then shows the connecting flag, the
        // debug summary and logString, free and total memory at the right edge, and repaintCount
        // with pendingId at y 20.
        if (debugMode) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), 60);
            g.setColor(0x0);
            g.setFont(bodyFont);
            g.drawString(AppState.connecting + " " + DebugInfo.summary() + " " + logString, 5, 0, Graphics.TOP | Graphics.LEFT);
            // Right-aligned by subtracting the string's width from the screen width.
            g.drawString(Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory(), getWidth() - bodyFont.stringWidth(Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory()), 0, Graphics.TOP | Graphics.LEFT);
            g.drawString(repaintCount + "[" + pendingId + "]", 0, 20, 0);
        }
        // Cleared only after a complete paint, so code that checks awaitingPaint sees true during the
        // first one.
        awaitingPaint = false;
        // Runs after the whole screen is drawn, whatever the state.
        if (Flusher.pending) {
            Flusher.flush();
        }
    }

    /**
     * Draws listEntries in a shadowed box below the header, starting at row disclaimerScroll.
     * listEntries must not be null.
     */
    private void paintList(Graphics g) {
        int listY = headerHeight + 4 - 18;
        int listHeight = getHeight() - bodyFont.getHeight() - 2 - 2 - listY;
        // Rows are the font height minus 3 apart, and one row is kept spare. With a 14-pixel font,
        // headerHeight is 46 and listY is 32. A 208-high screen then gives listHeight 208 - 14 - 4
        // - 32 = 158, rows 11 apart, and 158 / 11 - 1 = 13 visible rows.
        int visibleRows = listHeight / (bodyFont.getHeight() - 2 - 1) - 1;
        int listWidth = getWidth() - 4 - 2;

        // Drop shadow
        g.setColor(0x000000);
        g.fillRect(4, listY - 2 + 2, listWidth, listHeight - 2);

        // List box
        g.setColor(0xffffff);
        g.fillRect(2, listY - 2, listWidth, listHeight - 2);

        // Border
        g.setColor(0x000000);
        g.drawRect(2, listY - 2, listWidth, listHeight - 2);

        // List text
        g.setColor(0x000000);

        // Scroller
        if (disclaimerScroll < listEntries.length - visibleRows) {
            // The bottom icon shows while more rows lie below the visible ones, that is while
            // disclaimerScroll is less than the entry count minus visibleRows.
            g.drawImage(icons[14], 4 + listWidth - 10 - 5 - 2, listY + listHeight - 10 - 10, 0);
        }
        if (disclaimerScroll > 0) {
            // The top icon shows once the list has scrolled past its first row.
            g.drawImage(icons[15], 4 + listWidth - 10 - 5 - 2, listY + 2, 0);
        }

        // Stops after visibleRows rows or at the end of the array, so a scroll position near the
        // end draws fewer rows.
        for (int i = disclaimerScroll; i < disclaimerScroll + visibleRows && i < listEntries.length; i++) {
            g.drawString(listEntries[i], 4, listY, Graphics.TOP | Graphics.LEFT);
            listY += bodyFont.getHeight() - 2 - 1;
        }
    }

    /**
     * Draws the labels of the ItemList at selectedLine in the current channel's items, in a box
     * that shrinks and centers when every label fits. It scrolls by textScroll and stores the
     * number of rows that fit in detailVisibleRows.
     */
    private void paintDetailList(Graphics g) {
        int listY = headerHeight + 4;
        int listHeight = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight() - listY;
        // The box is the screen width minus 20.
        int listWidth = getWidth() - 18 + 6 - 8;
        // Recomputed on every paint of this box, so the stored value matches the size last drawn.
        // A 120-high box with a 14-pixel font gives (120 - 4) / 16 = 7 rows.
        detailVisibleRows = (listHeight - 4) / (bodyFont.getHeight() + 2);

        ContactGroup current = (ContactGroup) channels.elementAt(currentIndex);
        Vector entries = current.items;
        String[] items;
        // selectedLine indexes current.items. Only an ItemList gets text rows; any other element
        // gets just the box and icon 13.
        Object o = entries.elementAt(selectedLine);
        if (o instanceof ItemList) {
            ItemList il = (ItemList) o;
            items = il.labels;
            // Shrink and center the box when all rows fit
            if (items.length < detailVisibleRows) {
                // With 3 labels in that 120-high box, the new height is 3 * 16 + 4 = 52, and the
                // box moves down by (120 - 52) / 2 = 34 so it sits in the middle of the space it
                // had.
                listY += (listHeight - (items.length * (bodyFont.getHeight() + 2) + 4)) / 2;
                listHeight = items.length * (bodyFont.getHeight() + 2) + 4;
            }
        }

        // Drop shadow
        g.setColor(0x000000);
        // The shadow is the same rectangle moved 2 pixels right and 2 down, drawn first so the
        // white box covers all but its edges.
        g.fillRect(10, listY - 2 + 2, listWidth, listHeight - 2);

        // List box
        g.setColor(0xffffff);
        g.fillRect(8, listY - 2, listWidth, listHeight - 2);

        // Border
        g.setColor(0x000000);
        g.drawRect(8, listY - 2, listWidth, listHeight - 2);

        // List text
        g.setColor(0x000000);

        // Scroller
        o = entries.elementAt(selectedLine);
        if (o instanceof ItemList) {
            ItemList il = (ItemList) o;
            items = il.labels;
            // textScroll is the top visible row index here, playing the role disclaimerScroll plays in
            // paintList.
            if (textScroll > 0) {
                g.drawImage(icons[15], 8 + listWidth - 10 - 5, listY + 2, 0);
            }
            if (textScroll < items.length - detailVisibleRows) {
                g.drawImage(icons[14], 8 + listWidth - 10 - 5, listY + listHeight - 10 - 10, 0);
            }
        }
        // Drawn at x 3, 20 above the box top, whether or not the element is an ItemList.
        g.drawImage(icons[13], 3, listY - 20, 0);
        o = entries.elementAt(selectedLine);
        if (o instanceof ItemList) {
            ItemList il = (ItemList) o;
            items = il.labels;

            g.setColor(0x000000);
            g.setFont(bodyFont);
            listY += 2;

            // Starts at textScroll and stops after detailVisibleRows rows or at the last label.
            for (int i = textScroll; i < textScroll + detailVisibleRows && i < items.length; i++) {
                g.drawString(items[i], 18, listY, Graphics.TOP | Graphics.LEFT);
                listY += bodyFont.getHeight() + 2;
            }
        }
    }

    /**
     * Fills white and centers icons[2]; the background for most list and menu states.
     */
    private void paintBackground(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawIcon(g, 2, (getWidth() - icons[2].getWidth()) / 2, (getHeight() - icons[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stacks icons 3 and 18 and three centered text lines from y 20, leaving 4 after each image
     * and 2 before each line. Text is measured and drawn in whatever font the Graphics holds after
     * the header bar. Any Exception is printed and the rest of the block is skipped.
     */
    private void paintAbout(Graphics g) {
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);
        g.setColor(0x000000);
        int xpos = 0;
        String format = "VERSION: " + beoFrenz.getInstance().VERSION;

        try {
            Image logo = icons[3];
            int curY = 20;

            g.drawImage(logo, (getWidth() - logo.getWidth()) / 2, curY, Graphics.TOP | Graphics.LEFT);
            curY += logo.getHeight() + 4;

            g.drawImage(icons[18], (getWidth() - icons[18].getWidth()) / 2, curY, Graphics.TOP | Graphics.LEFT);
            curY += icons[18].getHeight() + 4;

            // Centers using the width of the current font, so it stays centered if that font
            // changes.
            xpos = (getWidth() - g.getFont().stringWidth(format)) / 2;

            curY += 2;
            g.drawString(format, xpos, curY, Graphics.TOP | Graphics.LEFT);
            curY += g.getFont().getHeight();

            format = "developed by Northwind Studio";

            xpos = (getWidth() - g.getFont().stringWidth(format)) / 2;

            curY += 2;
            g.drawString(format, xpos, curY, Graphics.TOP | Graphics.LEFT);
            curY += g.getFont().getHeight();

            format = "www.chatapp.example";

            xpos = (getWidth() - g.getFont().stringWidth(format)) / 2;

            curY += 2;
            g.drawString(format, xpos, curY, Graphics.TOP | Graphics.LEFT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mixes two RGB colours channel by channel. blendFactor 100 gives color and 0 gives background.
     * Red 0xff0000 over blue 0x0000ff at 50 gives 0x7f0080, because integer division truncates
     * toward zero. Alpha bits are dropped. Factors outside 0..100 can push a channel past 0..255
     * into its neighbour.
     */
    private static int blendColor(int color, int background, int blendFactor) {
        int r1 = (color & 0xff0000) >> 16;
        int g1 = (color & 0x00ff00) >> 8;
        int b1 = (color & 0x0000ff);

        int r2 = (background & 0xff0000) >> 16;
        int g2 = (background & 0x00ff00) >> 8;
        int b2 = (background & 0x0000ff);

        int rd = r2 + ((r1 - r2) * blendFactor / 100);
        int gd = g2 + ((g1 - g2) * blendFactor / 100);
        int bd = b2 + ((b1 - b2) * blendFactor / 100);
        return (rd << 16) | (gd << 8) | bd;
    }

    /**
     * Draws a labelled, boxed contactId, then a three-row service table of two icon columns and a
     * label column, then an Add button, and finally the focus frame. iconLoader must be set before
     * this paint.
     */
    private void paintContactInfo(Graphics g) {
        int curY = 4;

        g.setColor(0x000000);
        g.setFont(bodyFont);
        g.drawString("Contact Id:", 4, curY, Graphics.TOP | Graphics.LEFT);
        curY += bodyFont.getHeight() + 2;
        g.drawRect(4, curY, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);
        g.drawString(contactId, 6, curY + 1, Graphics.TOP | Graphics.LEFT);
        curY += bodyFont.getHeight() + 2 + 2 + 2;

        g.drawString("Service:", 4, curY, Graphics.TOP | Graphics.LEFT);
        curY += bodyFont.getHeight() + 2;

        // The first column draws icon 146 on three rows. curY is then stepped back two rows so the
        // second column and then the labels start on the same top row. With icons 16 high, the
        // rows sit at curY, curY + 18 and curY + 36.
        iconLoader.draw(g, 146, 4, curY);
        curY += StatusIcons.height() + 2;
        iconLoader.draw(g, 146, 4, curY);
        curY += StatusIcons.height() + 2;
        iconLoader.draw(g, 146, 4, curY);

        curY -= StatusIcons.height() + 2;
        curY -= StatusIcons.height() + 2;

        // The second column sits one icon width plus 2 to the right of the first.
        iconLoader.draw(g, 0, 4 + StatusIcons.width() + 2, curY);
        curY += StatusIcons.height() + 2;
        iconLoader.draw(g, 32, 4 + StatusIcons.width() + 2, curY);
        curY += StatusIcons.height() + 2;
        iconLoader.draw(g, 48, 4 + StatusIcons.width() + 2, curY);

        curY -= StatusIcons.height() + 2;
        curY -= StatusIcons.height() + 2;

        g.drawString("Beo Group", 4 + StatusIcons.width() + 2 + StatusIcons.width() + 2, curY, Graphics.TOP | Graphics.LEFT);
        curY += StatusIcons.height() + 2;
        g.drawString("Yahoo", 4 + StatusIcons.width() + 2 + StatusIcons.width() + 2, curY, Graphics.TOP | Graphics.LEFT);
        curY += StatusIcons.height() + 2;
        g.drawString("MSN", 4 + StatusIcons.width() + 2 + StatusIcons.width() + 2, curY, Graphics.TOP | Graphics.LEFT);
        curY += StatusIcons.height() + 2;

        // Placed below the third row, as wide as the text plus 6 and as high as the font plus 2.
        drawButton(g, "Add", 4, curY, bodyFont.stringWidth("Add") + 6, bodyFont.getHeight() + 2);

        // Called last so the frame is drawn over everything else on the screen.
        drawFocusFrame(g);
    }
}
