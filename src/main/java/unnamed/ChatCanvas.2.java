/*
 * Paints several screens of a chat client onto one canvas, choosing among them through shared
 * public fields rather than parameters. The screens are a status card with six mood verbs, an
 * update-status page with an avatar carousel, an emoticon carousel, a scrolling text pager and a
 * contact list. Both carousels animate by calling repaint() from inside paint until slideOffset
 * reaches ±40, and they write the highlighted choice into selectedAvatar or emoticonIndex as a
 * side effect of painting. Those selections are only current after a paint has run. The status
 * screens read the latest status from session.messages[5], which may be null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {
    public int screen = 0;
    public static final Font titleFont = Fonts.titleFont;
    public static final Font bodyFont = Fonts.plainFont;
    public int itemIndex = 0;
    public String userName = "";
    public String inputText = "";
    public String statusText1 = "";
    public String statusText2 = "";
    public String querystring = "";
    public SizedTiledImage iconDrawer;
    public int selectedIndex = 0;
    /**
     * Read by paintUpdateStatus: 0 always sizes the status box to every body line, while any other
     * value collapses it to two lines unless avaActive is set.
     */
    public int viewMode = 0;
    /**
     * Pixel width of the fixed banner text plus a 2 px margin, measured once when the canvas is
     * constructed.
     */
    public int welcomeWidth = ChatCanvas.bodyFont
            .stringWidth("Welcome to ChatPal... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's ChatPal... MOTO: Fun For Life... ")
            + 2;
    public int welcomeOffset = 0;
    /**
     * Lines paged by paintMessageList2, starting at lineOffset.
     */
    public String[] disclaimerLines;
    public int menuIndex = 0;
    public int menuOffset = 0;
    /**
     * Static header band height. With a 14 px body font it is 14 + 4 + 2 + 26 = 46, and the
     * screens below place their first content at 4 + headerHeight.
     */
    public static int headerHeight = ChatCanvas.bodyFont.getHeight() + 4 + 2 + 26;
    /**
     * Only matters when viewMode is non-zero and the status has more than two lines; true expands
     * the box to all lines.
     */
    public boolean avaActive = false;
    /**
     * Supplies messages[5] as the latest status, plus entries and contactName for the contact
     * list.
     */
    public MessageHub session;
    /**
     * Selects which of the six verb cells is highlighted: 0–2 are the left column (thinks, was,
     * will) and 3–5 the right (loves, is, ':').
     */
    public int moodChoice = 0;
    /**
     * Working cursor for the carousels: reset to availability when idle, then advanced once per
     * slot with wraparound.
     */
    public int scrollIndex = 0;
    /**
     * Index drawn in the leftmost carousel slot; the highlighted slot shows the item five places
     * later. For example, with 15 codes and availability 12 the slots read 12, 13, 14, 0, 1, 2, so
     * the highlight is 2.
     */
    public int availability = 0;
    /**
     * Subtracted from detailScroll to give the status card's vertical shift.
     */
    public int anchor = 0;
    /**
     * Written by paintMoodPicker with the codeTable index under the highlight.
     */
    public int emoticonIndex = 0;
    // icon codes shown in the mood picker
    public int[] codeTable = {85, 82, 81, 70, 84, 68, 65, 66, 99, 83, 102, 85, 97, 100, 67};
    /**
     * Horizontal shift of the carousel sprites during a slide, moving in steps of 10 and reset to
     * 0 after reaching ±40.
     */
    public int slideOffset = 0;
    /**
     * Index into AvatarSprite.frameIndexes for the avatar on the status card.
     */
    public int avatarIndex = 0;
    /**
     * First visible contact row; the down arrow is hidden once it equals entries.length - maxRows.
     */
    public int listOffset = 0;
    public int detailScroll = 0;
    /**
     * When 1, the "Update Status..." link gets a filled focus box.
     */
    public int buttonFocused = 0;
    /**
     * Set during paintUpdateStatus to the avatar under the highlight.
     */
    public int selectedAvatar = 0;
    /**
     * Used as the slide state: -1 moves slideOffset up to 40, 1 moves it down to -40, and 0 means
     * idle.
     */
    public int iconHeight = 0;
    /**
     * Shared image slots; here 3 is the picker header, 14 and 15 are the lower and upper scroll
     * markers, and 19 sets the text indent.
     */
    public static Image[] icons = new Image[33];
    public AvatarSprite avatarDrawer;
    public String title;
    /**
     * First visible line of disclaimerLines.
     */
    public int lineOffset;
    
    /**
     * Paints the status card: avatar, name, age of the latest status, up to two body lines, and a
     * two-column grid of mood verbs with moodChoice highlighted.
     */
    private void paintStatusDetail(final Graphics g) {
        // With a 240 px screen this gives 220.
        final int width = this.getWidth() - 18 + 6 - 8;
        int top = 4 + ChatCanvas.headerHeight - 14 - 5;
        // Leaves room for the footer plus two more body-font lines above the bottom edge.
        int bottomY = this.getHeight() - ChatCanvas.bodyFont.getHeight() - 2;
        bottomY -= ChatCanvas.bodyFont.getHeight() + ChatCanvas.bodyFont.getHeight();
        final int height = bottomY - top;
        // Despite its name, x is the card's vertical position: one line plus 4 px below the
        // prompt, shifted up by detailScroll - anchor.
        final int x = top + (ChatCanvas.bodyFont.getHeight() + 8 - 4) - (this.detailScroll - this.anchor);
        final MessageLayout recent = this.session.messages[2 + 3];
        final int centerX = (this.getWidth() - ChatCanvas.bodyFont.stringWidth("What are you doing???")) / 2;
        this.drawTopIcon(g, 0, top);
        g.setColor(0);
        g.setFont(ChatCanvas.bodyFont);
        g.drawString("What are you doing???", centerX, top, 0);
        g.setColor(0);
        // Black copy offset 2 px right and down, painted first so it shows as a shadow behind the
        // card.
        g.fillRect(6, x - 2 + 2, width + 8, height - 2);
        g.setColor(16777178);
        g.fillRect(4, x - 2, width + 8, height - 2);
        g.setColor(0);
        g.drawRect(4, x - 2, width + 8, height - 2);
        g.setColor(0);
        g.setColor(12369084);
        g.fillRect(6, x - 2 + 2, 32, 32);
        g.setColor(16777215);
        g.fillRect(6, x - 2 + 2, 32, 32);
        g.setColor(16765702);
        g.drawRect(6, x - 2 + 2, 32, 32);
        this.avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[this.avatarIndex], 8, x + 2);
        g.setColor(1049235);
        g.setFont(ChatCanvas.bodyFont);
        String trimName = this.userName;
        // Names longer than nine characters are cut to their first nine.
        if (trimName.length() > 9) {
            trimName = this.userName.substring(0, 9);
        }
        g.drawString(trimName, 8 + ChatCanvas.icons[19].getWidth() + 2 + 2, x, 0);
        g.setColor(10460316);
        if (recent != null) {
            // Each age attribute is drawn right-aligned at the same spot. If several are present,
            // later ones (sec over min over hr over d) paint over earlier ones. Anchor 0x14 is
            // TOP|LEFT, and the right alignment comes from subtracting the text width.
            if (recent.host.getAttribute("hr") != null) {
                g.drawString(recent.host.getAttribute("hr") + " d ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("hr") + " d ago") - 2, x, 0 | 0x14);
            }
            if (recent.host.getAttribute("jm") != null) {
                g.drawString(recent.host.getAttribute("jm") + " hr ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("jm") + " hr ago") - 2, x, 0 | 0x14);
            }
            if (recent.host.getAttribute("mt") != null) {
                g.drawString(recent.host.getAttribute("mt") + " min ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("mt") + " min ago") - 2, x, 0 | 0x14);
            }
            if (recent.host.getAttribute("sa") != null) {
                g.drawString(recent.host.getAttribute("sa") + " sec ago", width - ChatCanvas.bodyFont.stringWidth(recent.host.getAttribute("sa") + " sec ago") - 2, x, 0 | 0x14);
            }
        }
        int lineY = x + (ChatCanvas.bodyFont.getHeight() + 4);
        if (recent != null) {
            g.setColor(0);
            // At most two body lines fit. Any second line shown gets "..." appended, because i ==
            // 1 already implies the array has more than one element.
            for (int i = 0; i < recent.bodyLines.length && i < 2; ++i) {
                String noticeText = recent.bodyLines[i];
                if (i == 1 && 1 < recent.bodyLines.length) {
                    noticeText += "...";
                }
                g.drawString(noticeText, 8 + ChatCanvas.icons[19].getWidth() + 2 + 2, lineY, 0 | 0x14);
                lineY += ChatCanvas.bodyFont.getHeight() + 4;
            }
        }
        // Two parallel rules 2 px apart separate the message from the mood grid.
        lineY += 2;
        g.setColor(0);
        g.drawLine(13, lineY, width, lineY);
        lineY += 2;
        g.drawLine(13, lineY, width, lineY);
        final int col1 = 18;
        // The right column starts half of (width - 10) to the right; with width 220 that is 105.
        final int col2 = (width - 10) / 2;
        lineY += 6;
        if (this.moodChoice == 0) {
            // Highlight bar sits 4 px inside the cell and is sized from the tile height.
            this.drawGradientBox2(g, col1 + 4, lineY + 4, 7, SizedTiledImage.getTileHeight() - 8 - 1);
        }
        // Icon 146 serves as the bullet for every verb cell; rows are 20 px apart.
        this.iconDrawer.drawIcon(g, 146, col1, lineY);
        g.setColor(0);
        g.drawString("thinks", col1 + 20, lineY + 2, 0);
        if (this.moodChoice == 3) {
            this.drawGradientBox2(g, col1 + col2 + 4, lineY + 4, 7, SizedTiledImage.getTileHeight() - 8 - 1);
        }
        this.iconDrawer.drawIcon(g, 146, col1 + col2, lineY);
        g.setColor(0);
        g.drawString("loves", col1 + 20 + col2, lineY + 2, 0);
        lineY += 20;
        if (this.moodChoice == 1) {
            this.drawGradientBox2(g, col1 + 4, lineY + 4, 7, SizedTiledImage.getTileHeight() - 8 - 1);
        }
        this.iconDrawer.drawIcon(g, 146, col1, lineY);
        g.setColor(0);
        g.drawString("was", col1 + 20, lineY + 2, 0);
        if (this.moodChoice == 4) {
            this.drawGradientBox2(g, col1 + col2 + 4, lineY + 4, 7, SizedTiledImage.getTileHeight() - 8 - 1);
        }
        this.iconDrawer.drawIcon(g, 146, col1 + col2, lineY);
        g.setColor(0);
        g.drawString("is", col1 + 20 + col2, lineY + 2, 0);
        lineY += 20;
        if (this.moodChoice == 2) {
            this.drawGradientBox2(g, col1 + 4, lineY + 4, 7, SizedTiledImage.getTileHeight() - 8 - 1);
        }
        this.iconDrawer.drawIcon(g, 146, col1, lineY);
        g.setColor(0);
        g.drawString("will", col1 + 20, lineY + 2, 0);
        if (this.moodChoice == 5) {
            this.drawGradientBox2(g, col1 + col2 + 4, lineY + 4, 7, SizedTiledImage.getTileHeight() - 8 - 1);
        }
        this.iconDrawer.drawIcon(g, 146, col1 + col2, lineY);
        g.setColor(0);
        g.drawString(":", col1 + 20 + col2, lineY + 2, 0);
        this.drawFooter(g, "Select", "Back");
    }
    
    /**
     * Paints the update-status page. The status box height is computed only to place the "Update
     * Status..." link below it, and the avatar carousel is drawn in a band above the footer.
     */
    private void paintUpdateStatus(final Graphics g) {
        this.paintSplash(g);
        g.setColor(16777215);
        this.drawTopBar(g, 0, 0, this.getWidth(), ChatCanvas.titleFont.getHeight() + 4);
        g.setFont(ChatCanvas.bodyFont);
        g.setColor(16777215);
        g.drawString(this.title, (this.getWidth() - ChatCanvas.bodyFont.stringWidth(this.title)) / 2, 1, 0 | 0x14);
        this.drawFooter(g, "Select", "Back");
        this.drawContactRow(g, 4 + ChatCanvas.headerHeight);
        int y = 4 + ChatCanvas.headerHeight;
        int height = 0;
        final MessageLayout recent = this.session.messages[2 + 3];
        // height of the status box: all lines, or two while collapsed
        if (recent != null) {
            // With a 14 px font, three lines give 3 × 18 + 32 = 86. An empty or missing status
            // still reserves one line, 50 px.
            if (this.viewMode == 0) {
                if (recent.bodyLines.length != 0) {
                    height = recent.bodyLines.length * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
                else {
                    height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
            }
            else if (recent.bodyLines.length > 2) {
                // Collapsed case: a five-line status gives 2 × 18 + 32 = 68 unless avaActive
                // expands it.
                if (!this.avaActive) {
                    height = 2 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
                else if (recent.bodyLines.length != 0) {
                    height = recent.bodyLines.length * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
                else {
                    height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
                }
            }
            else if (recent.bodyLines.length != 0) {
                height = recent.bodyLines.length * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
            }
            else {
                height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
            }
        }
        else {
            height = 1 * (ChatCanvas.bodyFont.getHeight() + 4) + 32;
        }
        // Places the link 6 px below the status box.
        y += height + 6;
        final String s = "Update Status...";
        if (this.buttonFocused == 1) {
            g.setColor(10064635);
            g.fillRect((this.getWidth() - Fonts.chatFont.stringWidth(s)) / 2 - 2, y - 2, Fonts.chatFont.stringWidth(s) + 4, ChatCanvas.bodyFont.getHeight() + 2 + 4 + 2);
            g.setColor(2035707);
            g.drawRect((this.getWidth() - Fonts.chatFont.stringWidth(s)) / 2 - 2, y - 2, Fonts.chatFont.stringWidth(s) + 4, ChatCanvas.bodyFont.getHeight() + 2 + 4 + 2);
        }
        g.setColor(2035707);
        g.setFont(Fonts.chatFont);
        g.drawString(s, (this.getWidth() - Fonts.chatFont.stringWidth(s)) / 2, y, 0);
        // Underlines the link one body line plus 2 px below its top.
        g.drawLine((this.getWidth() - Fonts.chatFont.stringWidth(s)) / 2, y + ChatCanvas.bodyFont.getHeight() + 2, (this.getWidth() - Fonts.chatFont.stringWidth(s)) / 2 + Fonts.chatFont.stringWidth(s), y + ChatCanvas.bodyFont.getHeight() + 2);
        // Same band position as paintMoodPicker: three body lines plus 9 px up from the bottom.
        int y2 = this.getHeight() - ChatCanvas.bodyFont.getHeight();
        y2 -= 2;
        y2 -= ChatCanvas.bodyFont.getHeight() + ChatCanvas.bodyFont.getHeight();
        y2 -= 2;
        y2 -= 5;
        g.setColor(16777178);
        g.fillRect(0, y2 - 4, this.getWidth(), 36);
        g.setColor(0);
        g.drawRect(0, y2 - 4, this.getWidth(), 36);
        // Each paint steps the slide by 10 and queues another repaint, so a slide takes about four
        // frames. At the end the offset and state are cleared and the cursor resynced to
        // availability.
        if (this.iconHeight == -1) {
            if (this.slideOffset < 40) {
                this.slideOffset += 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.iconHeight = 0;
                this.scrollIndex = this.availability;
                this.repaint();
            }
        }
        if (this.iconHeight == 1) {
            if (this.slideOffset > -40) {
                this.slideOffset -= 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.iconHeight = 0;
                this.scrollIndex = this.availability;
                this.repaint();
            }
        }
        if (this.iconHeight == 0) {
            this.scrollIndex = this.availability;
        }
        // Eleven slots 38 px apart span 418 px, so this centres them. On a 240 px screen it is
        // -89, and slot 5 lands at x 101.
        final int x2 = -((418 - this.getWidth()) / 2);
        // Only the sprites use slideOffset; the highlight box stays fixed while the row slides
        // under it.
        final int x3 = -((418 - this.getWidth()) / 2);
        final int slideOffset2 = this.slideOffset;
        // eleven-slot carousel; slot 5 is the highlighted selection
        for (int i = 0; i < 11; ++i) {
            if (i == 5) {
                g.setColor(12369084);
                g.fillRect(x2 + i * 38, y2, 32, 32);
                g.setColor(16777215);
                g.fillRect(x2 + i * 38 - 2, y2 - 2, 32, 32);
                g.setColor(16765702);
                g.drawRect(x2 + i * 38 - 2, y2 - 2, 32, 32);
                this.selectedAvatar = this.scrollIndex;
            }
            this.avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[this.scrollIndex], x3 - slideOffset2 + i * 38, y2);
            // Wraps to frame 0 so the row repeats the avatar list endlessly.
            if (this.scrollIndex < AvatarSprite.frameIndexes.length - 1) {
                ++this.scrollIndex;
            }
            else {
                this.scrollIndex = 0;
            }
        }
    }
    
    /**
     * Paints the emoticon carousel over a white panel headed by icons[3]. It follows the same
     * slide logic as the avatar carousel, but walks codeTable and uses a 20 px highlight.
     */
    private void paintMoodPicker(final Graphics g) {
        int y = this.getHeight() - ChatCanvas.bodyFont.getHeight();
        y -= 2;
        y -= ChatCanvas.bodyFont.getHeight() + ChatCanvas.bodyFont.getHeight();
        y -= 2;
        y -= 5;
        g.setColor(16777215);
        // Panel runs from just above the header image down to the screen bottom.
        g.fillRect(0, y - ChatCanvas.icons[3].getHeight() - 8, this.getWidth(), this.getHeight() - (y - ChatCanvas.icons[3].getHeight() - 8));
        g.setColor(0);
        g.drawRect(0, y - ChatCanvas.icons[3].getHeight() - 8, this.getWidth(), this.getHeight() - (y - ChatCanvas.icons[3].getHeight() - 8));
        g.drawImage(ChatCanvas.icons[3], (this.getWidth() - ChatCanvas.icons[3].getWidth()) / 2, y - ChatCanvas.icons[3].getHeight() - 8 + 4, 0);
        this.drawFooter(g, "Select", "Back");
        g.setColor(16777178);
        g.fillRect(0, y - 4, this.getWidth(), 36);
        g.setColor(0);
        g.drawRect(0, y - 4, this.getWidth(), 36);
        // Clamps availability so codeTable is never indexed past its end.
        if (this.availability > this.codeTable.length - 1) {
            this.availability = 0;
        }
        if (this.iconHeight == -1) {
            if (this.slideOffset < 40) {
                this.slideOffset += 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.iconHeight = 0;
                this.scrollIndex = this.availability;
                this.repaint();
            }
        }
        if (this.iconHeight == 1) {
            if (this.slideOffset > -40) {
                this.slideOffset -= 10;
                this.repaint();
            }
            else {
                this.slideOffset = 0;
                this.iconHeight = 0;
                this.scrollIndex = this.availability;
                this.repaint();
            }
        }
        if (this.iconHeight == 0) {
            this.scrollIndex = this.availability;
        }
        final int x2 = -((418 - this.getWidth()) / 2);
        final int x3 = -((418 - this.getWidth()) / 2);
        final int slideOffset2 = this.slideOffset;
        // eleven-slot carousel; slot 5 is the highlighted selection
        for (int i = 0; i < 11; ++i) {
            if (i == 5) {
                g.setColor(12369084);
                g.fillRect(x2 + i * 38, y, 20, 32);
                g.setColor(16777215);
                g.fillRect(x2 + i * 38 - 2, y - 2, 20, 32);
                g.setColor(16765702);
                g.drawRect(x2 + i * 38 - 2, y - 2, 20, 32);
                this.emoticonIndex = this.scrollIndex;
            }
            // The +2 and +6 offsets place the icon inside the 20 × 32 highlight box.
            this.iconDrawer.drawIcon(g, this.codeTable[this.scrollIndex], x3 - slideOffset2 + i * 38 + 2, y + 6);
            if (this.scrollIndex < this.codeTable.length - 1) {
                ++this.scrollIndex;
            }
            else {
                this.scrollIndex = 0;
            }
        }
    }
    
    /**
     * Pages disclaimerLines in a shadowed box, showing up and down markers when more text lies in
     * either direction.
     */
    private void paintMessageList2(final Graphics g) {
        final int width = this.getWidth() - 4 - 2;
        int top = 4 + ChatCanvas.headerHeight - 18;
        int bottomY = this.getHeight() - ChatCanvas.bodyFont.getHeight() - 2;
        bottomY -= 2;
        final int height = bottomY - top;
        // Rows are spaced font height minus 3, with one row held back. For example, a 200 px box
        // with a 14 px font gives 200 / 11 − 1 = 17 rows.
        final int maxRows = height / (ChatCanvas.bodyFont.getHeight() - 2 - 1) - 1;
        g.setColor(0);
        g.fillRect(4, top - 2 + 2, width, height - 2);
        g.setColor(16777215);
        g.fillRect(2, top - 2, width, height - 2);
        g.setColor(0);
        g.drawRect(2, top - 2, width, height - 2);
        g.setColor(0);
        // The lower marker shows while lines remain below the visible page.
        if (this.lineOffset < this.disclaimerLines.length - maxRows) {
            g.drawImage(ChatCanvas.icons[14], 4 + width - 10 - 5 - 2, top + height - 10 - 10, 0);
        }
        if (this.lineOffset > 0) {
            g.drawImage(ChatCanvas.icons[15], 4 + width - 10 - 5 - 2, top + 2, 0);
        }
        for (int i = this.lineOffset; i < this.lineOffset + maxRows && i < this.disclaimerLines.length; ++i) {
            g.drawString(this.disclaimerLines[i], 4, top, 0 | 0x14);
            top += ChatCanvas.bodyFont.getHeight() - 2 - 1;
        }
    }
    
    /**
     * Lists session.entries in a shadowed box from listOffset, centring each row and styling it by
     * its first character, with scroll markers only when the list overflows.
     */
    private void paintContactList2(final Graphics g) {
        int y = 4 + ChatCanvas.headerHeight;
        int bottomY = this.getHeight() - ChatCanvas.bodyFont.getHeight();
        bottomY -= 2;
        bottomY -= ChatCanvas.bodyFont.getHeight();
        final int height = bottomY - y;
        // One row per body line plus 4 px of spacing.
        final int maxRows = height / (ChatCanvas.bodyFont.getHeight() + 4);
        final int width = this.getWidth() - 18 + 6 - 8;
        g.setColor(0);
        g.fillRect(10, y - 2 + 2, width, height - 2);
        g.setColor(16777215);
        g.fillRect(8, y - 2, width, height - 2);
        g.setColor(0);
        g.drawRect(8, y - 2, width, height - 2);
        // Markers are drawn only when there are more entries than rows fit.
        if (this.session.entries != null && this.session.entries.length > maxRows) {
            if (this.listOffset != 0) {
                g.drawImage(ChatCanvas.icons[15], 8 + width - 10 - 5, y + 2, 0);
            }
            if (this.listOffset != this.session.entries.length - maxRows) {
                g.drawImage(ChatCanvas.icons[14], 8 + width - 10 - 5, y + height - 10 - 10, 0);
            }
        }
        g.setFont(ChatCanvas.bodyFont);
        // With no entries, only the frame and footer are drawn.
        if (this.session.entries != null) {
            for (int i = this.listOffset; i < this.listOffset + maxRows && i < this.session.entries.length; ++i) {
                final String s = this.session.entries[i];
                try {
                    // '~' marks a heading, '*' a title-font line
                    if (s.length() > 1) {
                        if (s.charAt(0) == '~') {
                            g.setFont(ChatCanvas.bodyFont);
                            g.setColor(0);
                            g.drawString(s.substring(1), (this.getWidth() - ChatCanvas.bodyFont.stringWidth(s.substring(1))) / 2, y, 0);
                        }
                        else if (s.charAt(0) == '*') {
                            g.setFont(ChatCanvas.titleFont);
                            g.setColor(0);
                            // The title-font line is centred with the body font's width.
                            g.drawString(s.substring(1), (this.getWidth() - ChatCanvas.bodyFont.stringWidth(s.substring(1))) / 2, y, 0);
                        }
                        else {
                            g.setFont(ChatCanvas.bodyFont);
                            g.setColor(8947077);
                            g.drawString(s, (this.getWidth() - ChatCanvas.bodyFont.stringWidth(s)) / 2, y, 0);
                        }
                    }
                }
                catch (final Throwable t) {}
                y += ChatCanvas.bodyFont.getHeight() + 4;
            }
        }
        // Left soft key reads "Add " followed by contactName.
        this.drawFooter(g, new StringBuffer().append("Add ").append(this.session.contactName).toString(), "Cancel");
    }
}
