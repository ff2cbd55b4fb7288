/*
 * Draws the screens of a chat client on a MIDP Canvas: the login form, the main list with its
 * scrollbar and title bar, a horizontal strip of chat tabs, and an expandable shout box. The paint
 * routines read public fields that other code sets, such as the typed credentials, the focus
 * indexes, the two item vectors and the selected tab. Shared images live in the static icons
 * array. Some slots are loaded elsewhere, and the create methods render others into new mutable
 * images. paintMainList draws the contact list first and the tab strip last, so the strip is
 * painted over the list. paintMessageList carries an expand animation across frames in dialogX,
 * animWidth, animStep and animationDone.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {
    public byte screenMode = 0;
    public int counter = 0;

    public static final Font titleFont = Fonts.title; // title/header font
    public static final Font bodyFont = Fonts.body; // body text font

    /**
     * Its values match the focus argument of drawButtonFocus, and fieldCount says whether value 2
     * exists.
     */
    public int loginFocus = 0; // login field focus: 0=BeoFrenz ID, 1=Password, 2=Register

    public Command okCommand = new Command("OK", 4, 2);

    public String userName = "";
    public String password = "";
    public String statusText2 = "";
    public String inputText = "";
    public String msnPassword = "";
    public String msnUser = "";

    public ImageAsset iconDrawer;

    /**
     * Its size and itemIndex place the scrollbar thumb, and paintMainList draws the thumb only
     * when it holds more than one entry.
     */
    public Vector chatItems = new Vector();
    /**
     * Holds the tab strip entries, each either a String label or a ChatSession, and currentIndex
     * indexes into it.
     */
    public Vector chatItems2 = new Vector();

    public int currentIndex = 0; // selected tab index

    public int scrollOffset3 = 0;

    public int itemIndex = 0;
    public int rowIndex = 0;
    public int rowOffset = 0;
    public int rowCount = 0;

    public static int headerHeight;
    public boolean avaActive = false;
    public Connection session;

    public int activeTab = 0;
    public int idleTimer = 0;
    public int adTimer = 0;

    public int avatarIndex = 0; // selected avatar index
    public int detailScroll = 0; // detail view scroll offset
    public int buttonFocused = 0;

    public int fieldCount; // login screen: 3 when the Register button is shown

    /**
     * Shared by every instance and filled by index. Slots 23 to 25, 8, 12 and 17 are chosen from
     * message attributes, and the create methods overwrite the slot they are given.
     */
    public static Image[] icons = new Image[33];

    public AvatarPainter avatarDrawer;
    public String title;
    /**
     * Index of the leftmost tab drawn. paintMessageList moves it by at most one per paint toward
     * currentIndex.
     */
    public int firstVisibleItem;
    public boolean animationDone;
    /**
     * Holds the tab index the expand animation is running for. A change of selection restarts the
     * animation from a partial width.
     */
    public int dialogX;
    public int animWidth;
    public int animStep;

    static {
        // Worked example: with a 14 px body font this gives 14 + 4 + 2 + 26 = 46, the y where the
        // scrollbar track starts.
        headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
    }

    /**
     * Every row's y is built from the same base, icons[4].getHeight() + 4 + 3 +
     * icons[3].getHeight() + 2. If icons[4] is 20 px and icons[3] is 40 px, the base is 69, so the
     * ID label sits at 69 and its box at 69 + font height + 2. drawButtonFocus repeats these sums,
     * so a layout change must be made in both methods.
     */
    private void paintLogin(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(10, 10, getWidth(), getHeight());
        graphics.setColor(Palette.primary);
        drawTopBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
        graphics.setFont(titleFont);
        graphics.setColor(0xffffff);
        graphics.drawString("Login BeoFrenz", (getWidth() - titleFont.stringWidth("Login BeoFrenz")) / 2,
                1, 20);
        // Anchor 20 is Graphics.TOP | LEFT, so the x computed here is the logo's left edge.
        drawSprite(graphics, 3, (getWidth() - icons[3].getWidth()) / 2, 1 + icons[4].getHeight() + 4 + 2, 20);
        graphics.setColor(0);
        graphics.setFont(bodyFont);
        graphics.drawString("BeoFrenz ID:", 4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2, 20);
        graphics.drawRect(4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);
        graphics.drawString(userName, 8, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 1, 20);
        graphics.drawString("Password: ", 4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2, 20);
        graphics.drawRect(4, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2, getWidth() - 4 - 4, bodyFont.getHeight() + 2 + 2);
        String masked = "";

        // Draws one asterisk per character so the password length shows but not its text, for
        // example "abc" becomes "***".
        for (int i = 0; i < password.length(); ++i) {
            masked = (new StringBuffer()).append(masked).append("*").toString();
        }

        graphics.drawString(masked, 8, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 1 + 2, 20);
        // The Register button is drawn only when the screen has three focusable fields.
        if (fieldCount == 3) {
            drawButton(graphics, "Register", (getWidth() - bodyFont.stringWidth("Register") + 6) / 2,
                    icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + 4, bodyFont.stringWidth("Register") + 6, bodyFont.getHeight() + 2);
        }

        drawButtonFocus(graphics, loginFocus);
        drawFooterBar(graphics, "Login", null, "Options");
    }

    /**
     * Draws a black outline one pixel outside the box for the given field: 0 is the ID box, 1 the
     * password box, 2 the Register button. Any other value draws nothing. The y sums copy those in
     * paintLogin.
     */
    private void drawButtonFocus(Graphics graphics, int focus) {
        graphics.setColor(0);
        if (focus == 0) {
            graphics.drawRect(3, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 - 1, getWidth() - 4 - 4 + 2, bodyFont.getHeight() + 2 + 2 + 2);
        }

        if (focus == 1) {
            graphics.drawRect(3, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 - 1, getWidth() - 4 - 4 + 2, bodyFont.getHeight() + 2 + 2 + 2);
        }

        if (focus == 2) {
            graphics.drawRect((getWidth() - bodyFont.stringWidth("Register") + 6) / 2 - 1, icons[4].getHeight() + 4 + 3 + icons[3].getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + 2 + bodyFont.getHeight() + 2 + bodyFont.getHeight() + 2 + 2 + 4 - 1, bodyFont.stringWidth("Register") + 6 + 2, bodyFont.getHeight() + 2 + 2);
        }

    }

    /**
     * The thumb moves in equal steps over the track, which runs from headerHeight to the footer.
     * With a height of 320 and a 14 px font, bottom is 320 - 14 - 2 - 10 = 294 and range is 294 -
     * 46 = 248. With five items the step is 62, so itemIndex 2 puts the thumb at 46 + 124 = 170.
     * The divisor is size - 1, so the caller must make sure there are at least two items.
     */
    private void drawScrollbar(Graphics graphics) {
        int top = headerHeight;
        int bottom = getHeight() - bodyFont.getHeight() - 2 - 10;
        int range = bottom - top;
        int step = range / (chatItems.size() - 1);
        int thumbY = top + itemIndex * step;
        graphics.setColor(16285707);
        graphics.fillRect(getWidth() - 6, thumbY, 4, 10);
    }

    /**
     * Paints the tab strip below the title bar. Unselected tabs are 20 px wide and show an icon.
     * The selected tab grows over several paints to its full width: tabWidth for a ChatSession,
     * the width of "Beo" plus 4 for a String. The selected tab also shows the contact name.
     */
    private void paintMessageList(Graphics graphics) {
        int x = 4;
        int right = getWidth() - 4;
        int top = 1 + bodyFont.getHeight() + 2 + 2;
        int rowHeight = ImageAsset.iconHeight();
        int tabWidth = bodyFont.stringWidth("WWWWWWW..") + 4;
        // Counts how many 18 px slots fit, for example a 240 px screen gives right 236 and (236 -
        // 4) / 18 = 12 tabs.
        int visibleCount = (right - 4) / 18;
        int labelWidth = bodyFont.stringWidth("Beo") + 4;
        // Reserves room for the wide selected tab. If tabWidth is 70, margin is 70 / 18 + 2 = 5,
        // so the strip scrolls right once currentIndex passes firstVisibleItem + 7.
        int margin = tabWidth / 18 + 1 + 1;
        int bottom = top + rowHeight;
        graphics.setColor(13760150);
        graphics.fillRect(0, top - 2, getWidth(), rowHeight + 1 + 2);
        // Clips tab drawing to the strip, leaving out the 8 px scrollbar column on the right. The
        // clip is reset to the whole screen after the loop.
        graphics.setClip(0, top - 1, getWidth() - 8, rowHeight + 2);
        if (currentIndex < firstVisibleItem || currentIndex > firstVisibleItem + visibleCount - margin) {
            if (currentIndex > firstVisibleItem + visibleCount - margin) {
                ++firstVisibleItem;
            }

            if (currentIndex < firstVisibleItem) {
                --firstVisibleItem;
            }
        }

        // The first tab is drawn 4 px further right, which leaves room for the icons[11] marker
        // drawn at x 1 after the loop.
        if (currentIndex == 0) {
            x = 8;
        }

        // Stops at the end of chatItems2 as well as at the visible count, so a short list draws
        // fewer tabs.
        for (int index = firstVisibleItem; index < firstVisibleItem + visibleCount && index < chatItems2.size(); ++index) {
            if (chatItems2.elementAt(index) instanceof String) {
                if (index == currentIndex) {
                    int growStep = labelWidth / 2;
                    if (dialogX != currentIndex) {
                        dialogX = currentIndex;
                        animWidth = labelWidth / 2;
                        animStep = 0;
                    } else if (!animationDone) {
                        if (animWidth > labelWidth) {
                            animationDone = true;
                            animWidth = labelWidth;
                        } else if (animStep > 18) {
                            animWidth += growStep;
                            animStep = 0;
                        } else {
                            ++animStep;
                        }
                    } else {
                        animWidth = labelWidth;
                    }

                    graphics.setColor(16777215);
                    graphics.setColor(0);
                    bodyFont.stringWidth("Beo");
                    bodyFont.getHeight();
                    x += animWidth + 2;
                } else {
                    graphics.setColor(blendColor(Palette.primary, 16777215, 70));
                    x += 20;
                }
            }

            if (chatItems2.elementAt(index) instanceof ChatSession) {
                // Example with tabWidth 70: the width starts at 23 and grows by 23 every 20
                // paints, to 46, 69 and then 92. Because 92 is over 70, the next paint clamps it
                // to 70 and sets animationDone.
                if (index == currentIndex) {
                    int growStep = tabWidth / 3;
                    if (dialogX != currentIndex) {
                        dialogX = currentIndex;
                        animWidth = tabWidth / 3;
                        animStep = 0;
                    } else if (!animationDone) {
                        if (animWidth > tabWidth) {
                            animationDone = true;
                            animWidth = tabWidth;
                        } else if (animStep > 18) {
                            animWidth += growStep;
                            animStep = 0;
                        } else {
                            ++animStep;
                        }
                    } else {
                        animWidth = tabWidth;
                    }

                    drawHighlightFade(graphics, x, top, animWidth, rowHeight);
                    graphics.setColor(16777215);
                    graphics.setColor(0);
                    bodyFont.stringWidth("WWWWW...");
                    int textOffset = (rowHeight - bodyFont.getHeight()) / 2;
                    MenuItem message = ((ChatSession) chatItems2.elementAt(index)).message;
                    ((ChatSession) chatItems2.elementAt(index)).unread = false;
                    String name;
                    int nameX;
                    // Names over 7 characters are cut to 7 and given "..", for example
                    // "abcdefghij" becomes "abcdefg..". The text is centred inside tabWidth, not
                    // inside the animated width.
                    if ((name = message.getAttribute("n")).length() > 7) {
                        nameX = (tabWidth - bodyFont.stringWidth((new StringBuffer()).append(name.substring(0, 7)).append("..").toString())) / 2;
                        graphics.drawString((new StringBuffer()).append(name.substring(0, 7)).append("..").toString(), x + nameX, top + textOffset, 0);
                    } else {
                        nameX = (tabWidth - bodyFont.stringWidth(name)) / 2;
                        graphics.drawString(name, x + nameX, top + textOffset, 0);
                    }

                    x += animWidth + 2;
                } else {
                    drawDividerIcon(graphics, x, top);
                    graphics.setColor(blendColor(Palette.primary, 16777215, 70));
                    ChatSession chat = (ChatSession) chatItems2.elementAt(index);
                    MenuItem message = ((ChatSession) chatItems2.elementAt(index)).message;
                    // Centres a 16 px icon vertically in the row.
                    int iconY = (rowHeight - 16) / 2;
                    boolean visible;
                    // unread sessions blink: the icon is shown every other frame
                    if (chat.unread) {
                        if (chat.blinkOn) {
                            visible = chat.blinkOn;
                            chat.blinkOn = !chat.blinkOn;
                        } else {
                            visible = chat.blinkOn;
                            chat.blinkOn = !chat.blinkOn;
                        }
                    } else {
                        visible = true;
                    }

                    if (visible) {
                        // "VM" messages pick an icon from their "ic" attribute. Value "0" uses the
                        // contact's profile image when it has one, and a missing or unknown value
                        // falls back to icons[8].
                        if (message.type.equals("VM")) {
                            if (message.getAttribute("ic") != null) {
                                if (message.getAttribute("ic").equals("1")) {
                                    graphics.drawImage(icons[23], x + 1, top + iconY, 0);
                                } else if (message.getAttribute("ic").equals("2")) {
                                    graphics.drawImage(icons[24], x + 1, top + iconY, 0);
                                } else if (message.getAttribute("ic").equals("3")) {
                                    graphics.drawImage(icons[25], x + 1, top + iconY, 20);
                                } else if (message.getAttribute("ic").equals("0")) {
                                    graphics.drawImage(chat.profile.image != null ? chat.profile.image : icons[8], x + 1, top + iconY, 0);
                                } else {
                                    graphics.drawImage(icons[8], x + 1, top + iconY, 0);
                                }
                            } else {
                                graphics.drawImage(icons[8], x + 1, top + iconY, 0);
                            }
                        } else if (message.type.equals("adv")) {
                            graphics.drawImage(icons[12], x + 1, top + iconY, 0);
                        } else if (message.type.equals("IRC")) {
                            // For "IRC" messages the command "rq" draws glyph 129 through
                            // iconDrawer. Every other command draws icons[17].
                            if (message.command.equals("rq")) {
                                iconDrawer.drawIcon(graphics, 129, x + 1, top + iconY);
                            } else {
                                graphics.drawImage(icons[17], x + 1, top + iconY, 0);
                            }
                        } else {
                            // Other message types take their glyph from presenceIconId.
                            iconDrawer.drawIcon(graphics, presenceIconId(message), x + 1, top + iconY);
                        }
                    }

                    x += 20;
                }
            }
        }

        graphics.setClip(0, 0, getWidth(), getHeight());
        // The first tab gets the icons[11] marker, which is placed 2 px lower than the icons[10]
        // marker used for every other tab.
        if (currentIndex == 0) {
            graphics.drawImage(icons[11], 1, bottom - icons[11].getHeight() + 2, 0);
        } else {
            graphics.drawImage(icons[10], 1, bottom - icons[10].getHeight(), 0);
        }

    }

    /**
     * Draws the box for shout 5 of the session, shifted up by detailScroll. The box has a drop
     * shadow, an avatar frame, the user name, a time label and the shout lines.
     */
    private void drawContactRow(Graphics graphics, int y) {
        int top = y + 2;
        getHeight();
        bodyFont.getHeight();
        bodyFont.getHeight();
        // The box leaves 18 px on the right, less the 6 px shadow offset and two 4 px margins.
        int boxWidth = getWidth() - 18 + 6 - 4 - 4;
        bodyFont.getHeight();
        bodyFont.getHeight();
        int boxY = top - detailScroll;
        Shout shout = session.shouts[5];
        int boxHeight;
        // The box is 32 px plus one 4 px padded line per shout line, with at least one line. When
        // itemIndex is not 0 and avaActive is false, a shout of more than two lines is cut to two.
        // Example with a 14 px font: three lines give 3 * 18 + 32 = 86 px, and cut to two they
        // give 68 px.
        if (shout != null) {
            if (itemIndex == 0) {
                if (shout.lines.length != 0) {
                    boxHeight = shout.lines.length * (bodyFont.getHeight() + 4) + 32;
                } else {
                    boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
                }
            } else if (shout.lines.length > 2) {
                if (avaActive) {
                    if (shout.lines.length != 0) {
                        boxHeight = shout.lines.length * (bodyFont.getHeight() + 4) + 32;
                    } else {
                        boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
                    }
                } else {
                    boxHeight = 2 * (bodyFont.getHeight() + 4) + 32;
                }
            } else if (shout.lines.length != 0) {
                boxHeight = shout.lines.length * (bodyFont.getHeight() + 4) + 32;
            } else {
                boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
            }
        } else {
            boxHeight = 1 * (bodyFont.getHeight() + 4) + 32;
        }

        graphics.setColor(12369084);
        graphics.fillRect(6, boxY - 2, boxWidth, boxHeight + 2);
        // The fill colour marks whether the box is focused: buttonFocused decides while avaActive
        // is set, and itemIndex decides otherwise.
        if (avaActive) {
            if (buttonFocused == 0) {
                graphics.setColor(16606216);
            } else {
                graphics.setColor(16777178);
            }
        } else if (itemIndex == 0) {
            graphics.setColor(16606216);
        } else {
            graphics.setColor(16777178);
        }

        graphics.fillRect(3, boxY - 2, boxWidth, boxHeight - 2);
        graphics.setColor(0);
        graphics.drawRect(3, boxY - 2, boxWidth, boxHeight - 2);
        graphics.setColor(0);
        int textY = boxY + 4;
        graphics.setColor(12369084);
        // Draws a 32 px white square over a shadow offset by 2 px. The avatar is then drawn inside
        // it at a 2 px inset.
        graphics.fillRect(10, textY - 2 + 2, 32, 32);
        graphics.setColor(16777215);
        graphics.fillRect(8, textY - 2, 32, 32);
        graphics.setColor(16765702);
        graphics.drawRect(8, textY - 2, 32, 32);
        avatarDrawer.drawAvatar(graphics, AvatarPainter.avatars[avatarIndex], 10, textY);
        graphics.setColor(1049235);
        graphics.setFont(bodyFont);
        String name;
        // User names longer than 9 characters are cut to 9.
        if ((name = userName).length() > 9) {
            name = name.substring(0, 9);
        }

        graphics.drawString(name, 10 + icons[19].getWidth() + 2 + 2 + 2, textY, 0);
        graphics.setColor(10460316);
        // Each of "hr", "jm", "mt" and "sa" that is present is drawn with its own suffix,
        // right-aligned against boxWidth on the name's row. All of them share one position.
        if (shout != null) {
            if (shout.info.getAttribute("hr") != null) {
                graphics.drawString((new StringBuffer()).append(shout.info.getAttribute("hr")).append(" d ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.info.getAttribute("hr")).append(" d ago").toString()) - 2, textY, 20);
            }

            if (shout.info.getAttribute("jm") != null) {
                graphics.drawString((new StringBuffer()).append(shout.info.getAttribute("jm")).append(" hr ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.info.getAttribute("jm")).append(" hr ago").toString()) - 2, textY, 20);
            }

            if (shout.info.getAttribute("mt") != null) {
                graphics.drawString((new StringBuffer()).append(shout.info.getAttribute("mt")).append(" min ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.info.getAttribute("mt")).append(" min ago").toString()) - 2, textY, 20);
            }

            if (shout.info.getAttribute("sa") != null) {
                graphics.drawString((new StringBuffer()).append(shout.info.getAttribute("sa")).append(" sec ago").toString(), boxWidth - bodyFont.stringWidth((new StringBuffer()).append(shout.info.getAttribute("sa")).append(" sec ago").toString()) - 2, textY, 20);
            }
        }

        int lineY = textY + (bodyFont.getHeight() + 4);
        if (shout != null) {
            graphics.setColor(0);

            for (int line = 0; line < shout.lines.length; ++line) {
                // While screenMode is 5 and itemIndex is not 0, only the first two lines are
                // drawn. Skipped lines do not move lineY.
                if (screenMode != 5 || itemIndex == 0 || line < 2) {
                    graphics.drawString(shout.lines[line], 10 + icons[19].getWidth() + 2 + 2 + 2, lineY, 20);
                    lineY += bodyFont.getHeight() + 4;
                }
            }
        }

    }

    /**
     * Paints in back-to-front order: contact list, scrollbar column, title bar, footer, then the
     * tab strip last so it covers the list top.
     */
    private void paintMainList(Graphics graphics) {
        paintContactList(graphics);
        graphics.setColor(0xffffff);
        graphics.fillRect(getWidth() - 6 - 1, 0, 7, getHeight());
        graphics.setColor(0);
        graphics.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
        // The size check also keeps drawScrollbar from dividing by zero.
        if (chatItems.size() > 1) {
            drawScrollbar(graphics);
        }

        graphics.setColor(0xffffff);
        drawTopBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
        graphics.setFont(bodyFont);
        graphics.setColor(0xffffff);
        graphics.drawString(title, (getWidth() - bodyFont.stringWidth(title)) / 2, 1, 20);
        drawFooter(graphics, "Options", "Account");
        paintMessageList(graphics);
    }

    private void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height) {
        byte alpha = 60;
        graphics.setColor(blendColor(16340744, 16777215, alpha));
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Fills the top half with one blend of the colours. Each row of the bottom half gets a new
     * blend whose third argument starts at 100 and drops by 6. For a height of 20 that is 10 rows,
     * from 100 down to 46. An odd height leaves the last row unfilled, and the border is drawn
     * over it.
     */
    private void drawGradientBox2(Graphics graphics, int x, int y, int width, int height) {
        byte alpha = 60;
        int fade = 100;
        graphics.setColor(blendColor(3320831, 16777215, alpha));
        graphics.fillRect(x, y, width, height / 2);
        int lineY = y + height / 2;

        for (int i = 0; i < height / 2; ++i) {
            graphics.setColor(blendColor(3320831, 16777215, fade));
            graphics.fillRect(x, lineY, width, 1);
            ++lineY;
            fade -= 6;
        }

        // drawRect covers width + 1 by height + 1 pixels, so passing width - 1 and height - 1
        // keeps the border inside the area.
        graphics.setColor(3320831);
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawDividerIcon(Graphics graphics, int x, int y) {
        graphics.drawImage(icons[29], x, y, 0);
    }

    /**
     * Draws height rows from y + 2, each with a blend whose third argument starts at 50 and drops
     * by 50 / height per row, at least 1, and never goes below 0. The inset starts at 2 and
     * shrinks by one per row, which rounds the top corners. height must be at least 1 because it
     * divides 50. Example: a height of 10 gives step 5 and values 50, 45, ... 5.
     */
    private void drawFadeLines(Graphics graphics, int x, int y, int width, int height) {
        int fade = 50;
        int inset = 2;
        int step;
        if ((step = 50 / height) < 1) {
            step = 1;
        }

        int lineY = y + 2;

        for (int i = 0; i < height; ++i) {
            graphics.setColor(blendColor(0, 16777215, fade));
            graphics.fillRect(x + inset, lineY, width - inset * 2, 1);
            ++lineY;
            fade -= step;
            if (fade < 0) {
                fade = 0;
            }

            if (inset > 0) {
                --inset;
            }
        }

    }

    /**
     * The colour set here is overwritten on every row by drawFadeLines, so only the fade rows
     * show.
     */
    private void drawHighlightFade(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16777215);
        drawFadeLines(graphics, x, y, width, height);
    }

    private static void drawBottomIcon(Graphics graphics, int x, int y) {
        graphics.drawImage(icons[31], x, y, 0);
    }

    /**
     * Renders the same half-flat, half-fading fill as drawGradientBox2 into a new mutable image in
     * icons[index]. This replaces whatever that slot held, so it must run before any paint that
     * reads the slot.
     */
    private void createGradientImage2(int index, int width, int height) {
        icons[index] = Image.createImage(width, height);
        Graphics graphics = icons[index].getGraphics();
        byte alpha = 60;
        int offset = 0;
        int fade = 100;
        graphics.setColor(blendColor(13760150, 16777215, alpha));
        graphics.fillRect(0, 0, width, height / 2);
        int lineY = 0 + height / 2;

        for (int i = 0; i < height / 2; ++i) {
            graphics.setColor(blendColor(13760150, 16777215, fade));
            graphics.fillRect(0, lineY, width, 1);
            ++lineY;
            fade -= 6;
        }

        graphics.setColor(13760150);
        graphics.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Builds the same gradient with a different base colour, drawn 1 px to the right inside the
     * image. The result is stored in icons[index], replacing that slot.
     */
    private void createShadowImage(int index, int width, int height) {
        icons[index] = Image.createImage(width, height);
        Graphics graphics = icons[index].getGraphics();
        byte alpha = 60;
        int offset = 0;
        int fade = 100;
        graphics.setColor(blendColor(14277340, 16777215, alpha));
        graphics.fillRect(1, 0, width, height / 2);
        int lineY = 0 + height / 2;

        for (int i = 0; i < height / 2; ++i) {
            graphics.setColor(blendColor(14277340, 16777215, fade));
            graphics.fillRect(1, lineY, width, 1);
            ++lineY;
            fade -= 6;
        }

        graphics.setColor(13760150);
        graphics.drawRect(1, 0, width - 1, height - 1);
    }

    private static void drawTopIcon(Graphics graphics, int x, int y) {
        graphics.drawImage(icons[32], x, y, 0);
    }
}
