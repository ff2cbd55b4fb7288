/*
 * Draws an instant-messaging contact list and an account chooser screen on a MIDP Canvas. Each
 * list paint starts in paintRows, which rebuilds chatItems from channels, groups and contactCache,
 * then removes rows hidden by collapsedItems, then draws rows from chatScroll on. Because of this,
 * chatItems only matches the screen right after a paint. Rows are String headers or ContactGroup
 * contacts, and the string prefixes '#', '@' and '~' carry meaning that the painting, collapsing
 * and removal code all rely on. drawAccountScreen uses listMode to place its highlight and focus
 * marker, while helper methods draw buttons, soft-key labels and wrapped text.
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
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {

    public int splashTicks = 0;

    public int progressStep = 0;
    public static final Font titleFont = Fonts.boldMedium;
    public static final Font bodyFont = Fonts.plainSmall;
    /**
     * Focus position on the account screen: 0 and 1 mark the MSN and Yahoo rows and 2 the
     * DISCLAIMER button, while 3 and 4 only draw an outline in paintSelectionBox.
     */
    public int listMode = 0;
    public MIDlet midlet;
    public Command okCommand = new Command("OK", Command.OK, 2);

    public String ymPassword = "", msnPassword = "";
    public boolean msnEnabled = false;
    public boolean yahooEnabled = false;
    public StatusIcons iconLoader;
    /**
     * Maps each account key to a table of group name to a table of ContactGroup entries;
     * rebuildRows walks it to emit one account row, then one header row per group.
     */
    public Hashtable groups = new Hashtable();
    /**
     * Contacts that rebuildRows places under a group when their "gp" and "ser" values match that
     * group and account; they are not counted in the header's member count.
     */
    public Hashtable contactCache = new Hashtable();
    /**
     * Flat list of rows to draw, mixing String headers and ContactGroup contacts; it is cleared
     * and refilled on every paint.
     */
    public Vector chatItems = new Vector();
    /**
     * Element 0 is never listed: only elements from index 1 on become rows, so a size of 1 or less
     * shows no conversation header.
     */
    public Vector channels = new Vector();
    public int visibleRows = 0;
    /**
     * Index in chatItems of the first row drawn.
     */
    public int chatScroll = 0;
    /**
     * Screen row, counted from headerHeight, where the highlight box is drawn.
     */
    public int chatOffset = 0;
    /**
     * Index in chatItems of the selected row, which gets no badge or selector icon and may scroll
     * its name.
     */
    public int selectedIndex = 0;
    public Vector collapsedItems = new Vector();
    public int itemIndex = 0;

    /**
     * Y where the first list row starts; paintRows begins drawing here.
     */
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
    public static int screenWidth = 0;
    public int maxCount = 1000;
    public int blinkCounter = 0;
    /**
     * Slots 8, 12 and 17 are drawn for VM, adv and IRC contacts in paintRows.
     */
    public static Image[] icons = new Image[23];
    /**
     * Current x of the selected contact's name while it scrolls; paintRows decrements it and
     * resets it once it passes the limit.
     */
    public int nameScrollX;
    public boolean nameScrollDone;
    public boolean conversationsExpanded;

    /**
     * Lays out the contact list with each row bodyFont height plus 4 pixels, starting at
     * headerHeight and stopping above the footer. For example, a 320-pixel canvas with a 14-pixel
     * font gives headerHeight 46 and footerY 304, so visibleRows is (304-46)/18 = 14.
     */
    private void paintRows(Graphics g) {
        // Rebuilding must come before collapsing: applyCollapsedItems removes rows from the list
        // rebuildRows has just made, so in the other order hidden rows would reappear.
        rebuildRows();
        applyCollapsedItems();

        int visibleStart = headerHeight;
        int footerY = getHeight() - bodyFont.getHeight() - 2;
        visibleRows = (footerY - visibleStart) / (bodyFont.getHeight() + 4);

        // With more items than fit and no scroll, one row beyond visibleRows is drawn; otherwise
        // every row from chatScroll to the end is drawn. With 20 items and 14 visible, chatScroll
        // 0 gives 15 rows and chatScroll 6 gives 14.
        int rowCount;
        if (chatItems.size() > visibleRows) {
            if (chatScroll == 0) {
                rowCount = visibleRows + 1;
            } else {
                rowCount = chatItems.size() - chatScroll;
            }
        } else if (chatScroll == 0) {
            rowCount = chatItems.size();
        } else {
            rowCount = chatItems.size() - chatScroll;
        }
        // The highlight box is placed by chatOffset, a screen row, while the badge and the name
        // scrolling use selectedIndex, a list index.
        drawShadowBox(g, 1, visibleStart + (chatOffset * (bodyFont.getHeight() + 4)) - 1, getWidth() - 10, bodyFont.getHeight() + 4);

        for (int i = chatScroll; i < chatScroll + rowCount; i++) {
            Object obj = chatItems.elementAt(i);
            if (i == selectedIndex) {
                g.setColor(0x000000);
                g.setFont(Fonts.defaultFont);
            } else {
                g.setColor(0x000000);
                g.setFont(Fonts.textFont);
            }
            // String rows are headers: '@' marks a group, '#' the conversation entry, and anything
            // else an account key.
            if (obj instanceof String) {
                g.setColor(0x000000);
                g.setFont(Fonts.titleFont);

                // The collapsed state chooses which of two icons, 148 or 149, is drawn beside the
                // header.
                boolean bCollapsed = isCollapsed(obj + "");

                // "@group (n)~account" rows are group headers
                if ((obj + "").charAt(0) == '@') {
                    // Unselected group headers get a badge; the selected row relies on the
                    // highlight box instead.
                    if (i != selectedIndex) {
                        int badgeX = 4 + StatusIcons.iconWidth() - 2;
                        drawBadgeIcon(g, badgeX, visibleStart);
                    }

                    if (bCollapsed) {
                        iconLoader.drawIcon(g, 148, (4 + StatusIcons.iconWidth()), visibleStart);
                    } else {
                        iconLoader.drawIcon(g, 149, (4 + StatusIcons.iconWidth()), visibleStart);
                    }
                    g.setColor(0x000000);
                    g.setFont(Fonts.titleFont);
                    // Shows the text between '@' and '~', so "@Friends (3)~ym" is drawn as
                    // "Friends (3)".
                    g.drawString((obj + "").substring(1, (obj + "").indexOf("~")), 4 + StatusIcons.iconWidth() + StatusIcons.iconWidth(), visibleStart, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (i != selectedIndex) {
                        drawSelectorIcon(g, 2, visibleStart - 1);
                    }

                    g.setColor(0x000000);
                    g.setFont(Fonts.titleFont);
                    if (bCollapsed) {
                        iconLoader.drawIcon(g, 148, 4, visibleStart);
                    } else {
                        iconLoader.drawIcon(g, 149, 4, visibleStart);
                    }

                    // account rows show a display name for the service key
                    String label = "";
                    // Account keys not listed below keep an empty label, so their row shows only
                    // the icon.
                    if ((obj + "").charAt(0) != '#') {
                        if ((obj + "").equals("jab")) {
                            label = "Beo";
                        }
                        if ((obj + "").equals("IRC")) {
                            label = "Chatroom";
                        }
                        if ((obj + "").equals("VM")) {
                            label = "VM";
                        }
                        if ((obj + "").equals("ym")) {
                            label = "Yahoo";
                        }
                        if ((obj + "").equals("msn")) {
                            label = "MSN";
                        }
                    }
                    if ((obj + "").charAt(0) == '#') {
                        // The conversation header drops its '#', so "#Conversation (2)" shows
                        // "Conversation (2)".
                        g.drawString((obj + "").substring(1), 4 + StatusIcons.iconWidth(), visibleStart, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawString(label, 4 + StatusIcons.iconWidth(), visibleStart, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Y advances only for String and ContactGroup rows; any other object in chatItems
                // takes no space.
                visibleStart += bodyFont.getHeight() + 4;
            }
            if (obj instanceof ContactGroup) {
                ContactGroup contact = (ContactGroup) obj;
                g.setFont(bodyFont);
                // VM, adv and IRC contacts use fixed images from icons; every other service gets
                // its status icon from statusIcon.
                if ((contact.details.service).equals("VM")) {
                    g.drawImage(icons[8], 6 + StatusIcons.iconWidth() + StatusIcons.iconWidth(), visibleStart, Graphics.TOP | Graphics.LEFT);
                } else if ((contact.details.service).equals("adv")) {
                    g.drawImage(icons[12], 6 + StatusIcons.iconWidth() + StatusIcons.iconWidth(), visibleStart, 0);
                } else if ((contact.details.service).equals("IRC")) {
                    g.drawImage(icons[17], 6 + StatusIcons.iconWidth() + StatusIcons.iconWidth(), visibleStart, 0);
                } else {
                    iconLoader.drawIcon(g, statusIcon(contact.details), 6 + StatusIcons.iconWidth() + StatusIcons.iconWidth(), visibleStart);
                }

                int startNamePosX = (8 + StatusIcons.iconWidth() + StatusIcons.iconWidth() + StatusIcons.iconWidth());
                int endNamePosX = getWidth() - 6;
                // Leftmost x the scrolling name may reach: the overflow plus 20 pixels left of the
                // start. With iconWidth 16 on a 176-pixel canvas, the start is 56 and the room is
                // 114; a 150-pixel name overflows by 36, so the limit is 56-(36+20)=0.
                int beginDescPosX = startNamePosX - ((bodyFont.stringWidth(contact.details.get("n")) - (endNamePosX - startNamePosX)) + 20);
                // the selected contact's name scrolls left when it is too wide
                if (selectedIndex == i) {
                    // The name moves one pixel left per paint while nameScrollDone is false and it
                    // is wider than its room. On reaching the limit it jumps back to the start x
                    // and sets nameScrollDone, which stops the decrement here.
                    if (nameScrollX > beginDescPosX) {
                        if (!nameScrollDone) {
                            if (bodyFont.stringWidth(contact.details.get("n")) > (endNamePosX - startNamePosX)) {
                                nameScrollX--;
                            }
                        }
                    } else {
                        nameScrollDone = true;
                        nameScrollX = 8 + StatusIcons.iconWidth() + StatusIcons.iconWidth() + StatusIcons.iconWidth();
                    }
                    // Clips to the name column so the moving text stays off the icons and the
                    // right margin; the full clip is restored right after so later drawing isn't
                    // cut.
                    g.setClip(startNamePosX, visibleStart, (getWidth() - 6) - 2 - startNamePosX, bodyFont.getHeight());
                    g.drawString(contact.details.get("n"), nameScrollX, visibleStart, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, getWidth(), getHeight());
                } else {
                    g.drawString(contact.details.get("n"), 8 + StatusIcons.iconWidth() + StatusIcons.iconWidth() + StatusIcons.iconWidth(), visibleStart, Graphics.TOP | Graphics.LEFT);
                }

                visibleStart += bodyFont.getHeight() + 4;
            }
        }

        // clear the footer area
        g.setColor(0xffffff);
        // Painting this last covers any row drawn past footerY, which happens when rowCount
        // exceeds visibleRows.
        g.fillRect(0, footerY, getWidth(), bodyFont.getHeight() + 4);
    }

    /**
     * Answers from collapsedItems, except for the conversation header, whose state comes only from
     * conversationsExpanded.
     */
    private boolean isCollapsed(String obj) {
        if (obj.charAt(0) == '#') {
            if (!conversationsExpanded) {
                return true;
            } else {
                return false;
            }
        }

        // group headers are stored without their member count
        if (obj.charAt(0) == '@') {
            // Reduces a header to the key kept in collapsedItems, dropping the space and the member
            // count: "@Friends (3)~ym" becomes "@Friends(~ym". This relies on the " (" that
            // rebuildRows puts before the count, and it means a changing count doesn't alter the
            // key.
            obj = obj.substring(0, obj.indexOf("(") - 1) + "(" + obj.substring(obj.indexOf("~"));
        }

        // Linear match against the stored keys; an account key such as "ym" is compared as it is.
        for (int a = 0; a < collapsedItems.size(); a++) {
            if (((String) collapsedItems.elementAt(a)).equals(obj)) {
                return true;
            }
        }
        return false;
    }

    private void applyCollapsedItems() {
        for (int a = 0; a < collapsedItems.size(); a++) {
            String key = collapsedItems.elementAt(a) + "";
            if (key.charAt(0) == '@') { // group header
                removeAccountEntries(key.substring(1, key.indexOf("(")), key.substring(key.indexOf("~") + 1));
            } else {
                removeEntriesFor(key);
            }
        }
    }

    /**
     * Removes the contacts of one group and account, including "adv" contacts whose "ser" names
     * the account. The group header row stays, so it can still be expanded.
     */
    private void removeAccountEntries(String groupName, String account) {
        ContactGroup contact;
        // Walks backward so removals don't shift indexes still to be visited. The bound b keeps
        // the loop above the expanded conversation rows: with 3 channels those are indexes 0 to 2,
        // b is 3, and index 3 is the first account row, a String, so skipping it loses nothing.
        for (int i = chatItems.size() - 1, b = conversationsExpanded ? channels.size() > 1 ? channels.size() : 0 : 0; i > b; i--) {
            if (chatItems.elementAt(i) instanceof ContactGroup) {
                contact = (ContactGroup) chatItems.elementAt(i);
                if (contact.details.service.equals(account)) {
                    if (contact.details.get("gp").equals(groupName)) {
                        chatItems.removeElementAt(i);
                    }
                }
                if (contact.details.service.equals("adv")) {
                    if (contact.details.get("ser").equals(account)) {
                        if (contact.details.get("gp").equals(groupName)) {
                            chatItems.removeElementAt(i);
                        }
                    }
                }
            }
        }
        chatItems.trimToSize();
    }

    /**
     * Hides everything under an account: group headers whose text after '~' equals it, its
     * contacts, and "adv" contacts whose "ser" names it. The account row itself has no '~' and
     * remains visible while collapsed.
     */
    private void removeEntriesFor(String account) {
        String row;
        ContactGroup contact;
        // Uses the same backward walk and lower bound as removeAccountEntries; the row at b is a
        // header without '~', which this loop would keep anyway.
        for (int i = chatItems.size() - 1, b = conversationsExpanded ? channels.size() > 1 ? channels.size() : 0 : 0; i > b; i--) {
            if (chatItems.elementAt(i) instanceof String) {
                // Only group headers contain '~'; account keys and the conversation header lack it
                // and are kept.
                if ((row = (String) chatItems.elementAt(i)).indexOf("~") != -1) {
                    if (account.equals(row.substring(row.indexOf("~") + 1))) {
                        chatItems.removeElementAt(i);
                    }
                }
            } else if (chatItems.elementAt(i) instanceof ContactGroup) {
                contact = (ContactGroup) chatItems.elementAt(i);
                if (contact.details.service.equals(account)) {
                    chatItems.removeElementAt(i);
                }
                if (contact.details.service.equals("adv")) {
                    if (contact.details.get("ser").equals(account)) {
                        chatItems.removeElementAt(i);
                    }
                }
            }
        }
        chatItems.trimToSize();
    }

    private void rebuildRows() {
        chatItems.removeAllElements();
        Enumeration accounts = groups.keys();
        if (channels.size() > 1) {

            // The count leaves out element 0 of channels, which is never listed.
            chatItems.addElement("#Conversation (" + (channels.size() - 1) + ")");
        }
        if (channels.size() > 1 && conversationsExpanded) {
            for (int a = 1; a < channels.size(); a++) {
                chatItems.addElement(channels.elementAt(a));
            }
        }

        while (accounts.hasMoreElements()) {
            String account = (String) accounts.nextElement();
            chatItems.addElement(account);
            Hashtable subGroup = (Hashtable) groups.get(account);
            Enumeration subKeys = subGroup.keys();
            while (subKeys.hasMoreElements()) {
                String group = (String) subKeys.nextElement();
                Hashtable contacts = (Hashtable) subGroup.get(group);
                // isCollapsed and applyCollapsedItems parse the " (" before the count and the '~'
                // before the account, so changing this format changes what collapsing matches.
                chatItems.addElement("@" + group + " (" + contacts.size() + ")" + "~" + account);
                Enumeration keys = contacts.keys();
                // The whole cache is scanned again for every group, so the cost grows with groups
                // times cached contacts.
                Enumeration cacheKeys = contactCache.keys();
                ContactGroup contact;
                while (cacheKeys.hasMoreElements()) {
                    String popName = (String) cacheKeys.nextElement();
                    contact = (ContactGroup) contactCache.get(popName);

                    if (contact.details.get("gp").equals(group)) {
                        // Any exception thrown while checking "ser" or adding the contact is
                        // swallowed, and that contact is left out.
                        try {
                            if (contact.details.get("ser") != null) {
                                if (contact.details.get("ser").equals(account)) {
                                    chatItems.addElement(contact);
                                }
                            }
                        } catch (Throwable t) {
                        }
                    }
                }
                // A group's own members come after the cached contacts of the same group.
                while (keys.hasMoreElements()) {
                    contact = (ContactGroup) contacts.get(keys.nextElement());
                    chatItems.addElement(contact);
                }
            }
        }


    }

    /**
     * Maps the contact's numeric "sts" value to an icon index for its service: for "ym", sts 2
     * gives ymIcons[2] = 35, while "adv" always gives 130 without reading sts. A non-numeric sts
     * throws NumberFormatException, and a value beyond the service's table throws an index error.
     */
    private static int statusIcon(Contact contact) {
        int[] ymIcons = new int[]{33, 32, 35, 36, 33};
        int[] msnIcons = new int[]{49, 48, 51, 52, 49};
        int[] genericIcons = new int[]{1, 0};

        if (contact.service.equals("ym")) {
            return ymIcons[Integer.parseInt(contact.get("sts"))];
        }

        if (contact.service.equals("msn")) {
            return msnIcons[Integer.parseInt(contact.get("sts"))];
        }

        if (contact.service.equals("adv")) {
            return 130;
        }

        return genericIcons[Integer.parseInt(contact.get("sts"))];
    }

    /**
     * Draws the account chooser rows at fixed offsets from base = 2 + title height + 4, each row
     * iconHeight + 4 below the last. With a 16-pixel title font and 16-pixel icons, BeoFrenz is at
     * 22, MSN at 42, Yahoo at 62 and the DISCLAIMER button at 82.
     */
    private void drawAccountScreen(Graphics g) {
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);
        // The highlight band is drawn before the text and icons so they sit on top of it.
        paintSelection(g);
        g.setColor(0xffffff);
        g.setFont(titleFont);
        g.drawString("IM Connection", (getWidth() - titleFont.stringWidth("IM Connection")) / 2, 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        // MSN
        if (!msnEnabled) {
            // Both images on each service row switch on msnEnabled or yahooEnabled; the status
            // icon sits 2 pixels higher when off and 1 pixel higher when on.
            iconLoader.drawIcon(g, 49, 6 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4 - 2 + 4 + StatusIcons.iconHeight());
            iconLoader.drawIcon(g, 145, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight());
        } else {
            iconLoader.drawIcon(g, 48, 6 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4 - 1 + 4 + StatusIcons.iconHeight());
            iconLoader.drawIcon(g, 144, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight());
        }
        g.setFont(bodyFont);
        g.drawString("MSN", 6 + StatusIcons.iconWidth() + 4 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight(), Graphics.TOP | Graphics.LEFT);
        // Yahoo
        if (!yahooEnabled) {
            iconLoader.drawIcon(g, 33, 6 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight());
            iconLoader.drawIcon(g, 145, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight());
        } else {
            iconLoader.drawIcon(g, 32, 6 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight());
            iconLoader.drawIcon(g, 144, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight());
        }
        g.setFont(bodyFont);
        g.drawString("Yahoo", 6 + StatusIcons.iconWidth() + 4 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight(), Graphics.TOP | Graphics.LEFT);
        drawButton(g, "DISCLAIMER", 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight(), bodyFont.stringWidth("DISCLAIMER") + 8, bodyFont.getHeight() + 4);

        // BeoFrenz takes the first row and always uses the same two images, with no flag
        // consulted.
        iconLoader.drawIcon(g, 144, 2, 2 + titleFont.getHeight() + 4);
        iconLoader.drawIcon(g, 0, 6 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4);

        // Beo
        g.setColor(0);
        g.setFont(bodyFont);
        g.drawString("BeoFrenz", 6 + StatusIcons.iconWidth() + 4 + StatusIcons.iconWidth(), 2 + titleFont.getHeight() + 4, Graphics.TOP | Graphics.LEFT);

        g.setFont(bodyFont);
        // The focus marker is drawn last so it lands over the row contents.
        paintSelectionBox(g);

        // The center label is null, so only Login and Settings appear.
        drawSoftKeys(g, "Login", null, "Settings");
    }

    /**
     * Fills a half-shaded band behind the focused item: listMode 0 the MSN row, 1 the Yahoo row,
     * and 2 the DISCLAIMER button with a taller band matching its height. Other modes draw no
     * band.
     */
    private void paintSelection(Graphics g) {
        g.setColor(blendColor(ColorPalette.gray, 0xffffff, 50));
        if (listMode == 0) {
            drawHalfGradientBox(g, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight(), getWidth(), StatusIcons.iconHeight());
        } else if (listMode == 1) {
            drawHalfGradientBox(g, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight(), getWidth(), StatusIcons.iconHeight());
        } else if (listMode == 2) {
            drawHalfGradientBox(g, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight() - 1, getWidth(), bodyFont.getHeight() + 4 + 2 + 2);
        }

    }

    /**
     * Builds a minimal outgoing record of type "m" with service "0" and a "bd" field of "Pause",
     * and hands it to Connection.send; nothing else is read or stored.
     */
    public final void sendPause() {
        Contact pause = new Contact();
        pause.service = "0";
        pause.type = "m";

        pause.put("bd", "Pause");

        Connection.send(pause);
    }

    /**
     * Makes this canvas the MIDlet's current displayable, so midlet must be set before this is
     * called.
     */
    public final void showCanvas() {
        Display.getDisplay(midlet).setCurrent(this);
    }


    /**
     * Draws the focus marker for listMode. Modes 0 and 1 draw icon 146 at the left of the MSN or
     * Yahoo row, mode 2 draws nothing, and modes 3 and 4 draw outlines sized to an "Edit" label
     * and to the DISCLAIMER text width.
     */
    private void paintSelectionBox(Graphics g) {
        g.setColor(0);
        if (listMode == 0) {
            iconLoader.drawIcon(g, 146, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight());
        } else if (listMode == 1) {
            iconLoader.drawIcon(g, 146, 2, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 4 + StatusIcons.iconHeight());
        } else if (listMode == 2) {
            // the disclaimer button has its own focus frame
        } else if (listMode == 3) {
            g.drawRect(getWidth() - (bodyFont.stringWidth("Edit") + 8 + 4) - 1, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() - 1, bodyFont.stringWidth("Edit") + 8 + 2, bodyFont.getHeight() + 4 + 2);
        } else if (listMode == 4) {
            g.drawRect(1, 2 + titleFont.getHeight() + 4 + 4 + StatusIcons.iconHeight() + 2 + StatusIcons.iconHeight() - 1, bodyFont.stringWidth("DISCLAIMER") + 8 + 2, bodyFont.getHeight() + 4 + 2);
        }


    }

    /**
     * Fills the button in two halves, the second one pixel taller so odd heights are fully
     * covered: height 15 gives 7 plus 8 rows. The label is centered horizontally and set 2 pixels
     * below the top.
     */
    private static void drawButton(Graphics g, String name, int x, int y, int width, int height) {
        g.setColor(ColorPalette.gray);
        g.fillRect(x, y, width, (height / 2));
        g.setColor(ColorPalette.gray);
        g.fillRect(x, y + (height / 2), width, (height / 2) + 1);
        g.setColor(ColorPalette.gray);
        g.drawRect(x, y, width, (height));
        g.setColor(0xffffff);
        g.setFont(bodyFont);
        g.drawString(name, x + (width / 2) - (bodyFont.stringWidth(name) / 2), y + 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Two-label form of drawSoftKeys with no center label.
     */
    private void drawSoftKeyPair(Graphics g, String left, String right) {
        drawSoftKeys(g, left, null, right);

    }

    /**
     * Draws the footer bar, then each non-null label in white: left at x 1, center centered, right
     * ending 2 pixels from the edge, all with their tops one font height above the bottom.
     */
    private void drawSoftKeys(Graphics g, String left, String center, String right) {
        g.setFont(bodyFont);
        // Bottom softkey background
        g.setColor(ColorPalette.gray);
        // The bar starts 4 pixels above the label tops and runs 2 pixels past the canvas bottom.
        drawFooterBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2, getWidth(), bodyFont.getHeight() + 4 + 2);

        g.setColor(0xffffff);
        // Left softkey
        if (left != null) {
            g.drawString(left, 1, getHeight() - bodyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Middle softkey
        if (center != null) {
            int centerX = (getWidth() - bodyFont.stringWidth(center)) / 2;
            g.drawString(center, centerX, getHeight() - bodyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        // Right softkey
        if (right != null) {
            g.drawString(right, getWidth() - bodyFont.stringWidth(right) - 2, getHeight() - bodyFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Convert characters into substrings (each being max width size)
     */
    private static String[] wrapText(char[] ca, int maxWidth, Font f) {
        // Alloc array with maximum number of possible breaks.
        int[] breaks = new int[ca.length];
        // Each break is the index where the next line starts, and lines are cut between
        // consecutive breaks, so a space at a wrap point, or a newline turned into a space, stays
        // at the end of its line.
        int count = 0;
        String[] sa;
        int begin = 0; // Loop and find all possible breaks.
        // Trace with width 1 per char and maxWidth 3 on "ab cd": a, b and the space fit, the space
        // at 2 becomes lastWhiteEnd, and c makes 4, so a break goes at 3. The next pass reaches
        // the end, and the final break at 5 gives "ab " and "cd".
        while (begin < ca.length) {
            int width = 0;
            int end = begin;
            // Starting at begin means a space in a line's first position never counts as a wrap
            // point, since only lastWhiteEnd > begin is used.
            int lastWhiteEnd = begin;
            while (end < ca.length) {
                if (ca[end] == '\n') {
                    // If found line break, then we use it.
                    // Replace it with a whitespace
                    // (so it won't get into resulting substrings).
                    ca[end] = ' ';
                    // The caller's char array is changed in place here, with the newline replaced
                    // by a space.
                    breaks[count++] = end + 1;
                    // Reset width and begin.
                    width = 0;
                    begin = end + 1;
                    break; // Jump to next iteration.
                }
                // Width is summed one character at a time with f.stringWidth.
                width += f.stringWidth("" + ca[end]);
                // Doesn't fit => use last whitespace.
                if (width > maxWidth) {
                    if (lastWhiteEnd > begin) {
                        breaks[count++] = lastWhiteEnd + 1;
                        end = lastWhiteEnd + 1;
                    } else {
                        // With no space to break at, the line is cut before the character that
                        // overflowed, which then starts the next line.
                        breaks[count++] = end;
                    }
                    begin = end;
                    break; // Jump to next iteration.
                }
                if (ca[end] == ' ') {
                    lastWhiteEnd = end;
                }
                end++;
            }
            // Reached the end of input => nothing to break at the end.
            if (end == ca.length) {
                break;
            }
        }
        // Reached the end => end it also at the end of the input.
        if (begin != ca.length) {
            breaks[count++] = ca.length;
        }

        // Make substrings.
        sa = new String[count];
        int begin1 = 0;
        // Each substring runs from the previous break up to, but not including, the next one.
        for (int i = 0; i < count; i++) {
            int end = breaks[i];
            sa[i] = new String(ca, begin1, end - begin1);
            begin1 = end;
        }

        return sa;
    }

}
