package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main user interface canvas for the messenger client.
 */
public final class MainCanvas extends Canvas implements CommandListener, Runnable {

    public byte screenState = 0;

    public int splashTicks = 0;

    public int progressStep = 0;
    public static final Font titleFont = Fonts.title;
    public static final Font bodyFont = Fonts.body;
    public int listMode = 0;

    // Commands
    public Command okCommand = new Command("OK", Command.OK, 2);

    // User credentials
    public String userName = "";
    public String password = "";
    public String statusText = "LOADING";
    public String ymPassword = "";
    public String msnPassword = "";
    public String msnUser = "";

    public LayoutScreen iconLoader;

    public Vector chatItems = new Vector();
    public Vector channels = new Vector();
    public int currentIndex = 0;
    public int visibleRows = 0;
    public int selectedIndex = 0;

    public int rowOffset = 0;
    public int itemIndex = 0;

    public boolean enableKeyMode = false;

    public int offsetX = 0;

    public int offsetY = 0;

    /**
     * This is evaluated once when the class loads, from the body font height. A 14-pixel font
     * gives 14 + 4 + 2 + 26 = 46.
     */
    public static int headerHeight = (bodyFont.getHeight() + 4) + 2 + 26;

    public static int screenWidth = 0;

    public int maxCount = 1000;
    public int loginOptionCount = 3;

    /**
     * Slots 0 to 22 are read directly by the drawing code. Every slot used must hold an image
     * before painting, or a NullPointerException follows.
     */
    public static Image[] icons = new Image[23];

    public String appTitle;

    // First visible entry of the item strip
    public int listScroll;

    // State of the expand animation of the selected strip entry
    public boolean animationDone;
    public int animatedIndex;
    public int animOffset;
    public int animTicks;

    /**
     * Renders the registration progress screen.
     */
    private void drawRegistering(Graphics g) {
        // This is the height of the stacked icon, status, progress and spacing block. Halving the
        // leftover canvas height centres the block vertically.
        int blockHeight = icons[3].getHeight() + 2 + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2 + icons[1].getHeight() + 2
                + 8;
        int top = (getHeight() - blockHeight) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawIcon(g, 3, (getWidth() - icons[3].getWidth()) / 2,
                top + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(bodyFont);
        g.drawString(statusText, (getWidth() - bodyFont.stringWidth(statusText)) / 2,
                top + 4 + icons[3].getHeight() + 2, Graphics.TOP | Graphics.LEFT);

        if (!enableKeyMode) {
            int iconY = top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
            // The progress row is centred: 8 slots, each the icon width plus 8 pixels.
            // progressStep must stay within 0..7 for the marker to land on a slot.
            int rowX = (getWidth() - (icons[0].getWidth() + 8) * 8) / 2;
            for (int j = 0; j < 8; j++) {
                drawIcon(g, 0, rowX + j * (icons[0].getWidth() + 8), iconY, Graphics.TOP | Graphics.LEFT);
            }
            drawIcon(g, 5, rowX + progressStep * (icons[0].getWidth() + 8), iconY,
                    Graphics.TOP | Graphics.LEFT);
        }

        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);
        drawFooterBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString("Registering", (getWidth() - titleFont.stringWidth("Registering")) / 2,
                1, Graphics.TOP | Graphics.LEFT);

        System.out.println(enableKeyMode + " Enable Key");

        if (enableKeyMode) {
            g.setColor(0);
            g.setFont(bodyFont);
            g.drawString("Username: " + this.userName, (getWidth() - bodyFont.stringWidth("Username: " + this.userName)) / 2,
                    top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString("Password: " + this.password, (getWidth() - bodyFont.stringWidth("Password: " + this.password)) / 2,
                    top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2, Graphics.TOP | Graphics.LEFT);

            drawSoftKeyPair(g, "OK", null);
            // The pending flag is cleared while painting, as soon as the credentials are shown.
            Flags.registerPending = false;
        }
    }

    /**
     * Renders the authenticating / loading screen.
     */
    private void drawAuthenticating(Graphics g) {
        int blockHeight = icons[3].getHeight() + 2 + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2 + icons[1].getHeight() + 2
                + 8;
        int top = (getHeight() - blockHeight) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawIcon(g, 3, (getWidth() - icons[3].getWidth()) / 2,
                top + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(bodyFont);
        g.drawString(statusText, (getWidth() - bodyFont.stringWidth(statusText)) / 2,
                top + 4 + icons[3].getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        // State 20 replaces the progress row with the Download / Continue choice.
        if (screenState != 20) {
            int iconY = top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
            int rowX = (getWidth() - (icons[0].getWidth() + 8) * 8) / 2;
            for (int j = 0; j < 8; j++) {
                drawIcon(g, 0, rowX + j * (icons[0].getWidth() + 8), iconY, Graphics.TOP | Graphics.LEFT);
            }
            drawIcon(g, 5, rowX + progressStep * (icons[0].getWidth() + 8), iconY,
                    Graphics.TOP | Graphics.LEFT);
        }
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);
        drawFooterBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);

        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString("Authenticating", (getWidth() - titleFont.stringWidth("Authenticating")) / 2,
                1, Graphics.TOP | Graphics.LEFT);
        if (screenState == 20) {
            drawSoftKeys(g, "Download", null, "Continue");
        }
    }

    /**
     * Renders the sign-out progress screen.
     */
    private void drawSigningOut(Graphics g) {
        int blockHeight = icons[3].getHeight() + 2 + bodyFont.getHeight() + 2
                + icons[5].getHeight() + 2 + icons[1].getHeight() + 2
                + 8;
        int top = (getHeight() - blockHeight) / 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        drawIcon(g, 3, (getWidth() - icons[3].getWidth()) / 2,
                top + 4, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.setFont(bodyFont);
        g.drawString(statusText, (getWidth() - bodyFont.stringWidth(statusText)) / 2,
                top + 4 + icons[3].getHeight() + 2, Graphics.TOP | Graphics.LEFT);
        int iconY = top + 4 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2;
        int rowX = (getWidth() - (icons[0].getWidth() + 8) * 8) / 2;
        for (int j = 0; j < 8; j++) {
            drawIcon(g, 0, rowX + j * (icons[0].getWidth() + 8), iconY, Graphics.TOP | Graphics.LEFT);
        }
        drawIcon(g, 5, rowX + progressStep * (icons[0].getWidth() + 8), iconY,
                Graphics.TOP | Graphics.LEFT);
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);
        drawFooterBar(g, 0, getHeight() - bodyFont.getHeight() - 2 - 2,
                getWidth(), bodyFont.getHeight() + 4 + 2);
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString("Signing Out", (getWidth() - titleFont.stringWidth("Signing Out")) / 2,
                1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a vertical fill gradient (top-heavy) bar for header / footer areas.
     */
    private void drawGradientBar(Graphics g, int x, int y, int width, int height) {
        // Top portion: solid blended fill
        int percentage = 40;
        // The top 40 percent is solid and the rest fades. For height = 20, topH = 8, and the 12
        // fade rows step alpha from 100 down to 78.
        int topH = height * percentage / 100;
        int topA = 70;
        g.setColor(blendColor(0, 0xFFFFFF, topA));
        g.fillRect(x, y, width, topH);

        // Fade out line by line
        int fadeY = y + topH;
        int fadeH = height - topH;
        int fadeA = 100;
        for (int i = 0; i < fadeH; i++) {
            g.setColor(blendColor(0, 0xFFFFFF, fadeA));
            g.fillRect(x, fadeY, width, 1);
            fadeY++;
            fadeA -= 2;
        }

        // Border
        g.setColor(0);
        // MIDP drawRect covers width + 1 by height + 1 pixels, so subtracting 1 keeps the border
        // inside the width by height area.
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws a header bar with vertical fill gradient (top-heavy).
     */
    private void drawHeaderBar(Graphics g, int x, int y, int width, int height) {
        drawGradientBar(g, x, y, width, height);
    }

    /**
     * Draws a footer bar with vertical fill gradient (top-heavy, same direction as header).
     */
    private void drawFooterBar(Graphics g, int x, int y, int width, int height) {
        drawGradientBar(g, x, y, width, height);
    }

    /**
     * Renders the main login screen with username/password fields and avatar.
     */
    private void drawLoginScreen(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(10, 10, getWidth(), getHeight());
        g.setColor(ColorPalette.gray);
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Title text
        g.setFont(titleFont);
        g.setColor(0xFFFFFF);
        g.drawString("Login BeoFrenz", (getWidth() - titleFont.stringWidth("Login BeoFrenz")) / 2, 1, Graphics.TOP | Graphics.LEFT);

        // Avatar image
        drawIcon(g, 3, (getWidth() - icons[3].getWidth()) / 2, 1 + icons[4].getHeight() + 4 + 2, Graphics.TOP | Graphics.LEFT);

        // ID label
        g.setColor(0);
        g.setFont(bodyFont);
        g.drawString("BeoFrenz ID:", 4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2, Graphics.TOP | Graphics.LEFT);

        // ID input box
        g.drawRect(4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);
        g.drawString(userName, 8, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 1, Graphics.TOP | Graphics.LEFT);


        // Password label
        g.drawString("Password: ", 4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2, Graphics.TOP | Graphics.LEFT);

        // Password input box
        g.drawRect(4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);

        // One asterisk per password character hides the entered text while keeping its length
        // visible.
        String stars = "";
        for (int k = 0; k < password.length(); k++) {
            stars += "*";
        }
        g.drawString(stars, 8, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 1 + 2, Graphics.TOP | Graphics.LEFT);

        // Register button
        if (loginOptionCount == 3) {
            drawButton(g, "Register", (getWidth() - bodyFont.stringWidth("Register") + 6) / 2,
                    icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + 4,
                    bodyFont.stringWidth("Register") + 6, bodyFont.getHeight() + 2);
        }
        drawFocusRect(g, listMode);
        drawSoftKeys(g, "Login", null, "Options");
    }

    /**
     * Outlines the focused login control: 0 = ID field, 1 = password field, 2 = Register button.
     */
    private void drawFocusRect(Graphics g, int listMode) {

        g.setColor(0);
        // Any listMode other than 0, 1 or 2 leaves no focus outline.
        if (listMode == 0) {
            g.drawRect(3, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 - 1, getWidth() - 4 - 4 + 2, bodyFont.getHeight() + 2 + 2 + 2);
        }
        if (listMode == 1) {
            g.drawRect(3, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 - 1, getWidth() - 4 - 4 + 2, bodyFont.getHeight() + 2 + 2 + 2);
        }
        if (listMode == 2) {
            g.drawRect((getWidth() - bodyFont.stringWidth("Register") + 6) / 2 - 1, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + 4 - 1, bodyFont.stringWidth("Register") + 6 + 2, bodyFont.getHeight() + 2 + 2);
        }
    }

    /**
     * Draws the scroll bar thumb for the chat item list.
     */
    private void drawScrollBar(Graphics g) {
        int top = headerHeight;
        int bottom = getHeight() - bodyFont.getHeight() - 2 - 10;
        int range = bottom - top;
        // Callers must ensure chatItems holds at least two entries, or this divides by zero;
        // drawListScreen checks size > 1 first. The track is split into size - 1 equal steps,
        // so with a range of 200 and 5 items each step is 50 pixels.
        int step = range / (chatItems.size() - 1);
        // selectedIndex from 0 to size - 1 moves the thumb from top to top + range. The 10-pixel
        // margin kept in bottom leaves room for the 10-pixel-tall thumb above the footer.
        int thumbY = top + selectedIndex * step;
        g.setColor(0xF8800B);
        g.fillRect(getWidth() - 6, thumbY, 4, 10);
    }

    /**
     * Renders the item strip (contact list) below the header bar.
     */
    private void drawItemStrip(Graphics g) {
        int x = 4;
        int listR = getWidth() - 4;
        int listT = 1 + bodyFont.getHeight() + 2 + 2;
        int itemH = LayoutScreen.getRowHeight();
        int boxItemW = bodyFont.stringWidth("WWWWWWW..") + 4;
        // Compact entries are treated as 18 pixels wide here, although they advance x by 20. With
        // a 176-pixel canvas this gives (172 - 4) / 18 = 9 entries.
        int visibleCount = (listR - 4) / 18;
        int pW = bodyFont.stringWidth("Beo") + 4;
        // The selected entry is wider than a compact one, so scrolling starts scrollMargin entries
        // before the right edge to keep the expanded box visible.
        int scrollMargin = boxItemW / 18 + 1;
        int listB = listT + itemH;

        // Draw background strip
        g.setColor(0xD1F696);
        g.fillRect(0, listT - 2, getWidth(), itemH + 1 + 2);


        // Clip to the strip, leaving room for the scroll bar
        g.setClip(0, listT - 1, getWidth() - 8, itemH + 2);

        // listScroll moves by at most one entry per paint. A selection that jumps far therefore
        // scrolls into view over several repaints, not at once.
        if (currentIndex < listScroll
                || currentIndex > listScroll + visibleCount - scrollMargin) {
            if (currentIndex > listScroll + visibleCount - scrollMargin) {
                listScroll++;
            }
            if (currentIndex < listScroll) {
                listScroll--;
            }
        }
        for (int i = listScroll; i < listScroll + visibleCount && i < channels.size(); i++) {

            if (channels.elementAt(i) instanceof String) {
                if (i == currentIndex) {
                    int step = pW / 2;
                    // If the selection changed, restart the expand animation.
                    if (animatedIndex != currentIndex) {
                        animOffset = pW / 2;
                        animatedIndex = currentIndex;
                        animTicks = 0;
                    } else if (!animationDone) {
                        if (animOffset > pW) {
                            animOffset = pW;
                            animationDone = true;
                        } else if (animTicks > 18) {
                            animTicks = 0;
                            animOffset += step;
                        } else {
                            animTicks++;
                        }
                    } else {
                        animOffset = pW;
                    }
                    g.setColor(0xFFFFFF);
                    g.setColor(0);
                    x += animOffset + 2;
                } else {
                    g.setColor(blendColor(ColorPalette.gray, 0xFFFFFF, 70));
                    x += 20;
                }
            }

            if (channels.elementAt(i) instanceof Switchboard) {
                // Selected contact - expanded box with text
                if (i == currentIndex) {
                    int step = boxItemW / 3;
                    // If the selection changed, restart the expand animation.
                    if (animatedIndex != currentIndex) {
                        animOffset = boxItemW / 3;
                        animatedIndex = currentIndex;
                        animTicks = 0;
                    } else if (!animationDone) {
                        // Growth stops only after the offset passes boxItemW, so the last step
                        // overshoots and is clamped back to the full width.
                        if (animOffset > boxItemW) {
                            animOffset = boxItemW;
                            animationDone = true;
                        } else if (animTicks > 18) {
                            animTicks = 0;
                            animOffset += step;
                        } else {
                            animTicks++;
                        }
                    } else {
                        animOffset = boxItemW;
                    }
                    drawFadeBar(g, x, listT, animOffset, itemH);

                    g.setColor(0xFFFFFF);
                    g.setColor(0);
                    int textY = (itemH - bodyFont.getHeight()) / 2;

                    // Get the display name of the contact.
                    Packet p = ((Switchboard) channels.elementAt(i)).source;
                    String displayText = p.getAttribute("n");
                    // If the name is longer than 7 characters - only display the first
                    // 7 characters.
                    if (displayText.length() > 7) {
                        // The shortened text is centred inside the full box width, not the current
                        // animated width.
                        int dX = (boxItemW - bodyFont.stringWidth(displayText.substring(0, 7) + "..")) / 2;
                        g.drawString(displayText.substring(0, 7) + "..", x + dX, listT + textY, 0);
                    } else {
                        g.drawString(displayText, x + (boxItemW - bodyFont.stringWidth(displayText)) / 2, listT + textY, 0);
                    }
                    x += animOffset + 2;
                } // Regular contact - compact icon
                else {
                    drawStatusIcon(g, x, listT);
                    g.setColor(blendColor(ColorPalette.gray, 0xFFFFFF, 70));
                    Packet p = ((Switchboard) channels.elementAt(i)).source;
                    // This centres a 16-pixel icon vertically in the row. The 20-pixel advance
                    // below leaves a gap between icons.
                    int iconY = (itemH - 16) / 2;
                    // VM, adv and IRC entries get fixed icons. Every other type gets an icon
                    // chosen by status through iconLoader.
                    if (p.type.equals("VM")) {
                        g.drawImage(icons[8], x + 1, listT + iconY, 0);
                    } else if (p.type.equals("adv")) {
                        g.drawImage(icons[12], x + 1, listT + iconY, 0);
                    } else if (p.type.equals("IRC")) {
                        g.drawImage(icons[17], x + 1, listT + iconY, 0);
                    } else {
                        iconLoader.drawIcon(g, statusIcon(p), x + 1, listT + iconY);
                    }
                    x += 20;
                }
            }
        }
        // The clip is restored to the full canvas so later drawing is not cut to the strip.
        g.setClip(0, 0, getWidth(), getHeight());

        // Which edge marker is drawn depends on whether the first entry is selected.
        if (currentIndex == 0) {
            g.drawImage(icons[11], 1, listB - icons[11].getHeight() + 2, 0);
        } else {
            g.drawImage(icons[10], 1, listB - icons[10].getHeight(), 0);
        }
    }

    /**
     * Renders the contact list screen.
     */
    private void drawListScreen(Graphics g) {
        // Draw the contact rows
        paintRows(g);

        // Scrollbar background
        int scrollbarW = 6;
        g.setColor(0xFFFFFF);
        // This is painted after the rows, so it covers their right ends. The header drawn later
        // likewise hides rows scrolled beneath it.
        g.fillRect(getWidth() - scrollbarW - 1, 0, scrollbarW + 1, getHeight());
        g.setColor(0);
        g.fillRect(getWidth() - scrollbarW + 1, 0, scrollbarW - 4, getHeight());

        // Scroll bar thumb
        if (chatItems.size() > 1) {
            drawScrollBar(g);
        }

        // Draw the header bar
        g.setColor(0xFFFFFF);
        drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

        // Draw the title
        g.setFont(bodyFont);
        g.setColor(0xFFFFFF);
        g.drawString(appTitle, (getWidth() - bodyFont.stringWidth(appTitle)) / 2, 1, Graphics.TOP | Graphics.LEFT);

        drawSoftKeyPair(g, "Options", "Account");

        // The strip is drawn last so it sits on top of the rows and the header.
        drawItemStrip(g);
    }

    /**
     * Draws a flat box with a one-pixel drop shadow.
     */
    private void drawShadowBox(Graphics g, int x, int y, int width, int height) {
        int fadeY = y + 1;
        int fadeH = height;
        g.setColor(blendColor(0xA6A4A7, 0xFFFFFF, 60));
        // The shadow is drawn first and offset one pixel right and down, so the box drawn next
        // leaves only a one-pixel shadow edge showing.
        g.fillRect(x + 1, fadeY, width, fadeH);
        g.setColor(blendColor(0xF3FFA6, 0xFFFFFF, 60));
        g.fillRect(x, y, width, height);

    }

    /**
     * Draws a box whose top half is solid and whose bottom half fades, with a border.
     */
    private void drawHalfGradientBox(Graphics g, int x, int y, int width, int height) {
        int fadeY = y;
        int fadeH = height;
        int fadeA = 100;
        g.setColor(blendColor(0x32ABFF, 0xFFFFFF, 60));
        g.fillRect(x, fadeY, width, fadeH / 2);
        fadeY = y + fadeH / 2;
        // Alpha falls by 6 per row: 100, 94, and so on. On the 18th fading row it reaches -2,
        // which happens once fadeH / 2 exceeds 17.
        for (int i = 0; i < fadeH / 2; i++) {
            g.setColor(blendColor(0x32ABFF, 0xFFFFFF, fadeA));
            g.fillRect(x, fadeY, width, 1);
            fadeY++;
            fadeA -= 6;
        }
        g.setColor(0x32ABFF);
        g.drawRect(x, y, width - 1, height - 1);
    }

    /**
     * Draws the status icon.
     */
    private static void drawStatusIcon(Graphics g, int x, int y) {
        g.drawImage(icons[19], x, y, 0);
    }

    /**
     * Draws fading horizontal lines that narrow in from the sides at the top.
     */
    private void drawFadeLines(Graphics g, int x, int y, int width, int height) {
        int fadeY = y + 2;
        int fadeA = 50;
        int percentage = 50;
        // Integer division: height = 20 gives a step of 2, so alpha runs 50, 48, ... 12. Any height
        // above 50 gives 0 and is raised to 1, and height = 0 throws ArithmeticException.
        int stepSize = percentage / height;
        if (stepSize < 1) {
            stepSize = 1;
        }
        int leftOffset = 2;
        for (int i = 0; i < height; i++) {
            g.setColor(blendColor(0, 0xFFFFFF, fadeA));
            g.fillRect(x + leftOffset, fadeY, width - leftOffset * 2, 1);
            fadeY++;
            fadeA -= stepSize;
            if (fadeA < 0) {
                fadeA = 0;
            }
            // The first two lines are inset by 2 and then 1 pixel on each side, which rounds the
            // top corners. Later lines span the full width.
            if (leftOffset > 0) {
                leftOffset--;
            }
        }
    }

    /**
     * Draws the highlight behind the selected strip entry.
     */
    private void drawFadeBar(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xFFFFFF);
        drawFadeLines(g, x, y, width, height);
    }

    /**
     * Draws the badge icon.
     */
    private static void drawBadgeIcon(Graphics g, int x, int y) {
        g.drawImage(icons[21], x, y, 0);
    }

    /**
     * Creates and stores a gradient bar image in the icons array.
     */
    private void createBarImage(int slot, int width, int height) {
        icons[slot] = Image.createImage(width, height);
        Graphics gi = icons[slot].getGraphics();
        int fadeY = 0;
        int fadeH = height;
        int fadeA = 100;
        gi.setColor(blendColor(0xD1F696, 0xFFFFFF, 60));
        gi.fillRect(0, 0, width, fadeH / 2);
        fadeY = fadeH / 2;
        // This uses the same half-solid, half-fading pattern as drawHalfGradientBox, baked once
        // into a mutable image in the strip colour. Any earlier image in that slot is replaced.
        for (int i = 0; i < fadeH / 2; i++) {
            gi.setColor(blendColor(0xD1F696, 0xFFFFFF, fadeA));
            gi.fillRect(0, fadeY, width, 1);
            fadeY++;
            fadeA -= 6;
        }
        gi.setColor(0xD1F696);
        gi.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Creates and stores a tab image in the icons array.
     */
    private void createTabImage(int slot, int width, int height) {
        icons[slot] = Image.createImage(width, height);
        Graphics gi = icons[slot].getGraphics();
        int fadeY = 0;
        int fadeH = height;
        int fadeA = 100;
        gi.setColor(blendColor(0xD9DADC, 0xFFFFFF, 60));
        gi.fillRect(1, 0, width, fadeH / 2);
        fadeY = fadeH / 2;
        for (int i = 0; i < fadeH / 2; i++) {
            gi.setColor(blendColor(0xD9DADC, 0xFFFFFF, fadeA));
            gi.fillRect(1, fadeY, width, 1);
            fadeY++;
            fadeA -= 6;
        }
        gi.setColor(0xD1F696);
        gi.drawRect(1, 0, width - 1, height - 1);
    }

    /**
     * Draws the chat selector icon.
     */
    private static void drawSelectorIcon(Graphics g, int x, int y) {
        g.drawImage(icons[22], x, y, 0);
    }

}
