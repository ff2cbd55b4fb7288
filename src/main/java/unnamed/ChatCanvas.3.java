/*
 * Paints the screens of a chat canvas: a board of short status posts with the user's own entry
 * first, a scrolling view of one message with inline images, a centred splash image and an about
 * page. The paint helpers take only a Graphics and read shared public fields such as session,
 * chatItems2, currentIndex, pauseIndex, detailScroll, selectedShout, pageNumber and shoutScroll,
 * so those must be set before a repaint. Each helper lays out from top to bottom by advancing a
 * running y value. Icons come from the static icons array by fixed index, and the helpers assume
 * those slots are already filled. blendColor mixes two RGB colours by a percentage.
 */
package unnamed;

import MideRen.beoFrenz;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable {
  public int state = 0;
  public static final Font titleFont = FontSet.title;
  public static final Font bodyFont = FontSet.body;
  public int phase = 0;
  public String userName = "";
  public String inputText = "";
  public Vector chatItems2 = new Vector();
  public int currentIndex = 0;
  public int uiRegion = 0;
  /**
   * Taken once at construction, so it does not follow later size changes; the paint helpers call
   * getWidth() every time instead.
   */
  public int canvasWidth2 = getWidth();
  /**
   * Pixel width of the welcome banner in bodyFont plus 2, measured once when the canvas is built.
   */
  public int welcomeWidth = bodyFont
      .stringWidth("Welcome to ChatMate... We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's ChatMate... MOTO: Fun For Life... ")
      + 2;
  public int screenMode = 0;
  public int pauseIndex = 0;
  public int step = 0;
  public int ticks = 0;
  public int frame = 0;
  /**
   * Header band height: font height plus 32 px of padding, for example 14 + 32 = 46. It is static,
   * so it is fixed when the class loads.
   */
  public static int HEADER_HEIGHT = bodyFont.getHeight() + 4 + 2 + 26;
  public MessageHub session;
  public int avatarIndex = 0;
  public int soundLevel = 0;
  public int detailScroll = 0;
  public int selectedShout = 0;
  public int pageNumber = 0;
  public int shoutScroll = 0;
  /**
   * Indexed by fixed numbers in the paint code (2, 3, 13–15, 18–21, 28); an empty slot reached by
   * a paint path throws NullPointerException.
   */
  public static Image[] icons = new Image[33];
  public AvatarSprite avatarDrawer;

  /**
   * Draws the user's own entry from layouts[5], then every other slot except the last. Each box is
   * sized from its wrapped bodyLines, so a two-line own entry with a 14 px font is 2 * 18 + 38 =
   * 74 px tall.
   */
  private void paintShouts(Graphics g) {
    // Starts 10 px above the header bottom and moves up by shoutScroll so the whole list scrolls;
    // with HEADER_HEIGHT 46 and scroll 20, y becomes 16.
    int y = HEADER_HEIGHT + 4 - 14;
    // Box x is 4 and box width is w + 8, so the right edge lands 8 px from the screen edge.
    int w = getWidth() - 18 + 6 - 8;
    y -= shoutScroll;

    drawSectionBar(g, 0, y);
    g.setColor(0x000000);
    g.setFont(bodyFont);
    g.drawString("What are you doing???", (getWidth() - bodyFont.stringWidth("What are you doing???")) / 2, y, 0);
    y += bodyFont.getHeight() + 8;

    // Slot 5 holds the user's own entry
    MessageLayout box = session.layouts[5];
    int itemHeight;
    if (box != null) {
      // An own entry with no layout still reserves one text row, so the avatar area keeps its
      // size.
      itemHeight = box.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8 + 2;
    } else {
      itemHeight = 1 * (bodyFont.getHeight() + 4) + 28 + 8 + 2;
    }

    // Background of current "what are you doing" box (plain surface)
    g.setColor(0x000000);
    // Black copy offset by 2 px and drawn first, so the real box covers it and it shows as a drop
    // shadow.
    g.fillRect(6, y - 2 + 2, w + 8, itemHeight - 2);
    if (selectedShout == 5) {
      g.setColor(0xfd6408); // kondisi item yang sorot
    } else {
      g.setColor(0xffffda); // kondisi item normal
    }

    // Current "what are you doing" box
    g.fillRect(4, y - 2, w + 8, itemHeight - 2);
    g.setColor(0x000000);
    g.drawRect(4, y - 2, w + 8, itemHeight - 2);

    // Avatar of current "what are you doing" person
    g.setColor(0x000000);
    g.setColor(0xbcbcbc);
    g.fillRect(6, y - 2 + 2, 32, 32);
    g.setColor(0xffffff);
    g.fillRect(6, y - 2 + 2, 32, 32);
    g.setColor(0xffd306);
    g.drawRect(6, y - 2 + 2, 32, 32);
    // avatarIndex must be a valid index into AvatarSprite.frameIndexes.
    avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[avatarIndex], 8, y + 2);

    // Screen name color for current "what are you doing" person
    g.setColor(0x100293);
    g.setFont(bodyFont);
    // Names are cut to 9 characters so they fit left of the right-aligned post time.
    g.drawString(userName.length() > 9 ? userName.substring(0, 9) : userName,
      8 + icons[19].getWidth() + 2 + 2, y, 0);

    // Post time color for current "what are you doing" person
    g.setColor(0x9f9c9c);
    // Each time attribute that is present is drawn right-aligned, ending 2 px left of w, on the
    // header row; "hr" is labelled in days, "jm" in hours, "mt" in minutes and "sa" in seconds.
    if (box != null) {
      if (box.host.getAttribute("hr") != null) {
        g.drawString(box.host.getAttribute("hr") + " d ago",
          w - bodyFont.stringWidth(box.host.getAttribute("hr") + " d ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (box.host.getAttribute("jm") != null) {
        g.drawString(box.host.getAttribute("jm") + " hr ago",
          w - bodyFont.stringWidth(box.host.getAttribute("jm") + " hr ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (box.host.getAttribute("mt") != null) {
        g.drawString(box.host.getAttribute("mt") + " min ago",
          w - bodyFont.stringWidth(box.host.getAttribute("mt") + " min ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }

      if (box.host.getAttribute("sa") != null) {
        g.drawString(box.host.getAttribute("sa") + " sec ago",
          w - bodyFont.stringWidth(box.host.getAttribute("sa") + " sec ago") - 2, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    y += bodyFont.getHeight() + 4;

    // Current "what are you doing" body text
    if (box != null) {
      g.setColor(0x000000);
      for (int i = 0; i < box.bodyLines.length; i++) {
        g.drawString(box.bodyLines[i], 8 + icons[19].getWidth() + 2 + 2 + 2, y, Graphics.TOP | Graphics.LEFT);
        y += bodyFont.getHeight() + 4;
      }
    }
    // Header row plus n body rows plus this step totals n * (fh + 4) + 38, which matches
    // itemHeight. Keep the two in step, or boxes overlap or leave gaps.
    y += 2 + (36 - (bodyFont.getHeight() + 4));

    // What others doing title
    drawSectionBar(g, 0, y);
    g.setColor(0x000000);
    g.setFont(bodyFont);
    g.drawString("What others doing???", (getWidth() - bodyFont.stringWidth("What others doing???")) / 2, y, 0);
    y += bodyFont.getHeight() + 8;

    // Others "what are you doing" boxes
    for (int i = 0; i < session.layouts.length - 1; i++) {
      box = session.layouts[i];
      if (box != null) {
        // Each box is 36 px plus its rows, and one more fh + 2 when a birthday attribute "b" will
        // add a line.
        itemHeight = box.bodyLines.length * (bodyFont.getHeight() + 4) + 28 + 8;
        if (box.host.getAttribute("b") != null) {
          itemHeight += bodyFont.getHeight() + 2;
        }
      }

      // Background of others "what are you doing" box (plain surface)
      if (box != null) {
        g.setColor(0x000000);
        g.fillRect(6, y - 2 + 2, w + 8, itemHeight - 2);
      }
      // If the selection sits on an empty slot, it moves to the own entry (5) during the paint,
      // which also changes the footer chosen below in this same pass.
      if (selectedShout == i) {
        if (box == null) {
          selectedShout = 5;
        }
        g.setColor(0xfd6408); // kondisi item yang sorot
      } else {
        g.setColor(0xffffda); // kondisi item normal
      }
      if (box != null) {
        // Others "what are you doing" box
        g.fillRect(4, y - 2, w + 8, itemHeight - 2);
        g.setColor(0x000000);
        g.drawRect(4, y - 2, w + 8, itemHeight - 2);
        g.setColor(0x000000);
      }

      // Avatar of others "what are you doing" person
      try {
        // "av" is parsed as a frame index; a non-number or out-of-range value lands in the catch,
        // which draws frame 2 instead.
        if (box != null && box.host.getAttribute("av") != null) {
          avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[Integer.parseInt(box.host.getAttribute("av"))], 8, y + 2);
        }
      }
      catch (Throwable t) {
        System.out.println("paintShout > AVATAR ERROR");
        avatarDrawer.drawFrame(g, AvatarSprite.frameIndexes[2], 8, y + 2);
      }

      // Screen name color for others "what are you doing" person
      g.setColor(0x100293);
      g.setFont(bodyFont);
      if (box != null) {
        // Every non-null slot needs a "frm" attribute, because length() is called on it directly.
        g.drawString(box.host.getAttribute("frm").length() > 9
          ? box.host.getAttribute("frm").substring(0, 9) : box.host.getAttribute("frm"),
          8 + icons[19].getWidth() + 2 + 2, y, 0);
      }

      // Post time color for others "what are you doing" person
      g.setColor(0x9f9c9c);
      if (box != null) {
        if (box.host.getAttribute("hr") != null) {
          g.drawString(box.host.getAttribute("hr") + " d ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("hr") + " d ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }

        if (box.host.getAttribute("jm") != null) {
          g.drawString(box.host.getAttribute("jm") + " hr ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("jm") + " hr ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }

        if (box.host.getAttribute("mt") != null) {
          g.drawString(box.host.getAttribute("mt") + " min ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("mt") + " min ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }

        if (box.host.getAttribute("sa") != null) {
          g.drawString(box.host.getAttribute("sa") + " sec ago",
                       w - bodyFont.stringWidth(box.host.getAttribute("sa") + " sec ago") - 2, y, Graphics.TOP | Graphics.LEFT);
        }
      }

      // Birthday color for others "what are you doing" person
      if (box != null) {
        y += bodyFont.getHeight() + 4;
      }
      if (box != null && box.host.getAttribute("b") != null) {
        g.setColor(0x9f9c9c);
        // "b" holds days until the birthday: "1" gives the singular text, "0" draws icon 28 with a
        // greeting 12 px to its right, and any other value gives the plural text.
        if ((box.host.getAttribute("b")).equals("1")) {
          g.drawString("Birthday " + box.host.getAttribute("b") + " day to go...",
                       8 + icons[19].getWidth() + 2 + 2 + 2, y, 0);
        }
        else if ((box.host.getAttribute("b")).equals("0")) {
          g.drawImage(icons[28], 8 + icons[19].getWidth() + 2 + 2 + 2, y, 0);
          g.setColor(0x9f9c9c);
          g.drawString("Happy Birthday...", 8 + icons[19].getWidth() + 2 + 2 + 2 + 12, y, 0);
        }
        else {
          g.drawString("Birthday " + box.host.getAttribute("b") + " days to go...",
                       8 + icons[19].getWidth() + 2 + 2 + 2, y, 0);
        }
        if (box != null) {
          y += bodyFont.getHeight() + 2;
        }
      }

      // Others "what are you doing" body text
      g.setColor(0x000000);
      if (box != null) {
        for (int j = 0; j < box.bodyLines.length; j++) {
          g.drawString(box.bodyLines[j], 8 + icons[19].getWidth() + 2 + 2 + 2, y, Graphics.TOP | Graphics.LEFT);
          y += bodyFont.getHeight() + 4;
        }
      }
      if (box != null) {
        // Same closing step as the own entry, so this box's total height equals its itemHeight.
        y += 2 + (36 - (bodyFont.getHeight() + 4));
      }
    }

    // Footer text
    if (selectedShout == 5) {
      drawFooter(g, "Edit", "Close");
    }
    else {
      drawFooter(g, "Add Frenz...", "Close");
    }

    // Left/right navigation arrow
    if (pageNumber > 0) {
      g.drawImage(icons[21], 4, (getHeight() - icons[21].getHeight()) / 2, 0);
    }
    if (pageNumber < 3) {
      g.drawImage(icons[20], getWidth() - icons[20].getWidth() - 4,
                  (getHeight() - icons[20].getHeight()) / 2, 0);
    }
  }

  /**
   * Shows the line at pauseIndex of the ChatRoom at currentIndex. room.images is read with the
   * same index, so it must run in parallel with room.lines.
   */
  private void paintDetail(Graphics g) {
    int y = HEADER_HEIGHT + 4;
    // Leaves two font heights plus 2 px at the bottom for the footer area.
    int contentBottom = getHeight() - bodyFont.getHeight() - 2 - bodyFont.getHeight();
    int textHeight = contentBottom - y;
    int textWidth = getWidth() - 18 + 6 - 8;

    // Number of fh + 2 rows that fit inside the box after 4 px of padding; with textHeight 200 and
    // fh 14 that is 196 / 16 = 12.
    this.soundLevel = (textHeight - 4) / (bodyFont.getHeight() + 2);

    ChatRoom room = ((ChatRoom) chatItems2.elementAt(currentIndex));
    Vector contents = room.lines;
    Vector vIcons = room.images;

    // Set top y-coordinate of text box
    if (contents.elementAt(pauseIndex) instanceof MessageLayout) {
      MessageLayout box = ((MessageLayout) contents.elementAt(pauseIndex));
      String[] bodyText = box.bodyLines;

      // A first body line of the literal text "null" marks an image-only message; bodyLines must
      // hold at least one entry.
      if (bodyText[0].equals("null") || bodyText.length < soundLevel) {
        y = HEADER_HEIGHT + 4;
        textHeight = contentBottom - y;
      }
    }

    // Background of message box (plain surface)
    g.setColor(0x000000);
    g.fillRect(10, y - 2 + 2, textWidth, textHeight - 2);
    // Message box
    g.setColor(0xffffff);
    g.fillRect(8, y - 2, textWidth, textHeight - 2);
    g.setColor(0x000000);
    g.drawRect(8, y - 2, textWidth, textHeight - 2);
    g.setColor(0);
    // Height of the message content
    int lines = 0;

    // First pass only measures: it adds up the content height (attached image, embedded images,
    // text rows) to decide the scroll arrows, and draws nothing.
    if (contents.elementAt(pauseIndex) instanceof MessageLayout) {
      MessageLayout box = ((MessageLayout) contents.elementAt(pauseIndex));
      String[] bodyText = box.bodyLines;
      if (!bodyText[0].equals("null")) {
        if (box.host.getAttribute("img") != null) {
          if (box.host.getAttribute("img").equals("null")) {}
          else {
            lines += ((IconLoader) vIcons.elementAt(pauseIndex)).icon.getHeight() + 2;
          }
        }

        for (int cxl = 0; cxl < bodyText.length; cxl++) {
          String line = bodyText[cxl];
          if (line.indexOf("[m]") != -1) {
            try {
              // The text between the "[m]" marker and the last character is parsed as an index
              // into box.images, so "ab[m]3x" yields "3". A bad index or number is swallowed and
              // adds no height.
              String smly = line.substring(line.indexOf("[m]") + 3, line.length() - 1);
              if (!smly.equals("")) {
                IconLoader vlr = (IconLoader) box.images.elementAt(Integer.parseInt(smly));
                if (vlr.icon != null) {
                  lines += vlr.icon.getHeight() + 2;
                }
              }
            }
            catch (Throwable e) {}
          }
          else {
            lines += bodyFont.getHeight() + 2; //height of a text line
          }
        }
      }
      else {
        vIcons.elementAt(pauseIndex);
      }
    }

    //untuk menentukan gambar keatas, kebawah diatas scroll
    if (contents.elementAt(pauseIndex) instanceof MessageLayout) {
      if (detailScroll > 0) {
        g.drawImage(icons[15], 8 + textWidth - 10 - 5, y + 2, 0);
      }
      if (detailScroll < (lines > textHeight - 2 - 2 ? lines - textHeight - 4 : 0)) {
        g.drawImage(icons[14], 8 + textWidth - 10 - 5, y + textHeight - 10 - 10, 0);
      }
    }
    if (contents.elementAt(pauseIndex) instanceof MessageLayout) {
      MessageLayout box = ((MessageLayout) contents.elementAt(pauseIndex));
      String[] bodyText = box.bodyLines;
      if (!bodyText[0].equals("null")) {

        if (box.host.getAttribute("img") != null) {
          if (box.host.getAttribute("img").equals("null")) {
            // Clips to the inside of the box so scrolled content cannot spill over the header or
            // footer; the clip is reset to the full canvas after drawing.
            g.setClip(12, y - 2 + 2, textWidth - 8, textHeight - 2 - 2 - 2);
            // Any nonzero scroll shifts content by an extra 10 px, so the first step jumps by
            // detailScroll + 10.
            y -= (this.detailScroll == 0 ? this.detailScroll : detailScroll + 10);
          }
          else {
            g.setClip(12, y - 2 + 2, textWidth - 8, textHeight - 2 - 2 - 2);
            y -= (this.detailScroll == 0 ? this.detailScroll : detailScroll + 10);
            IconLoader vlr = (IconLoader) vIcons.elementAt(pauseIndex);
            // Centres the attached image within the box's inner width.
            g.drawImage(vlr.icon, 12 + (textWidth - 8 - 8 - vlr.icon.getWidth()) / 2, y,
                        Graphics.TOP | Graphics.LEFT);
            y += vlr.icon.getHeight() + 2;
          }
        }

        if (box.host.getAttribute("img") == null) {
          // Without an "img" attribute, icon 13 is drawn before the scroll shift and the clip, so
          // it stays fixed 20 px above the content start.
          g.drawImage(icons[13], 3, y - 20, 0);
          g.setClip(12, y - 2 + 2, textWidth - 8, textHeight - 2 - 2 - 2);
          y -= (this.detailScroll == 0 ? this.detailScroll : detailScroll + 10);
        }

        g.setColor(0x000000);
        g.setFont(bodyFont);

        for (int cxl = 0; cxl < bodyText.length; cxl++) {
          String line = bodyText[cxl];
          if (line.indexOf("[m]") != -1) {
            try {
              String smly = line.substring(line.indexOf("[m]") + 3, line.length() - 1);
              if (!smly.equals("")) {
                IconLoader vlr = (IconLoader) box.images.elementAt(Integer.parseInt(smly));

                if (vlr.icon != null) {
                  g.drawImage(vlr.icon, 18, y, 0);
                  y += vlr.icon.getHeight() + 2;
                }
              }
            }
            catch (Throwable e) {}
          }
          else {
            // Lines holding "[lk]" are not drawn and do not move y.
            if (line.indexOf("[lk]") != -1) {

            }
            else {
              g.drawString(line, 18, y, Graphics.TOP | Graphics.LEFT);
              y += bodyFont.getHeight() + 2;
            }
          }
        }
        g.setClip(0, 0, getWidth(), getHeight());
        if (box.host.getAttribute("img") != null) {
          // y is reset to the unscrolled box top so icon 13 sits in the same place whatever the
          // scroll.
          y = HEADER_HEIGHT + 4;
          g.drawImage(icons[13], 3, y - 20, 0);
        }
      }
      else {
        // Image-only message: only the attached image is drawn, scrolled and clipped like text
        // content.
        g.setClip(12, y - 2 + 2, textWidth - 8, textHeight - 2 - 2 - 2);
        y -= (this.detailScroll == 0 ? this.detailScroll : detailScroll + 10);

        IconLoader vlr = (IconLoader) vIcons.elementAt(pauseIndex);
        g.drawImage(vlr.icon, 12 + (textWidth - 8 - 8 - vlr.icon.getWidth()) / 2, y,
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, getWidth(), getHeight());
        y = HEADER_HEIGHT + 4;
        g.drawImage(icons[13], 3, y - 20, 0);
      }
    }
  }

  private void paintSplash(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, getWidth(), getHeight());
    drawSprite(g, 2, (getWidth() - icons[2].getWidth()) / 2,
               (getHeight() - icons[2].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Stacks two centred icons and three centred text lines under the top bar. dy gathers each
   * height plus a small gap, and 20 px is added at draw time. Text is measured with the Graphics
   * object's current font, not with bodyFont.
   */
  private void paintAbout(Graphics g) {
    //top bar
    drawTopBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);

    g.setColor(0x000000);
    int dy = 0;
    String version = "VERSION: " + beoFrenz.getInstance().VERSION;
    try {
      Image img = icons[3];
      g.drawImage(img,
                  (getWidth() - img.getWidth()) / 2, 20,
                  Graphics.TOP | Graphics.LEFT);
      dy = img.getHeight();
      dy += 4;
      img = icons[18];
      g.drawImage(img,
                  (getWidth() - img.getWidth()) / 2, dy + 20,
                  Graphics.TOP | Graphics.LEFT);
      dy += img.getHeight();
      dy += 4;
      int dx = (getWidth() - g.getFont().stringWidth(version)) / 2;
      dy += 2;
      g.drawString(version, dx, dy + 20,
                   Graphics.TOP | Graphics.LEFT);
      dy += g.getFont().getHeight();
      String company = "developed by Example Studio";
      dx = (getWidth() - g.getFont().stringWidth(company)) / 2;
      dy += 2;
      g.drawString(company, dx, dy + 20,
                   Graphics.TOP | Graphics.LEFT);
      dy += g.getFont().getHeight();
      String site = "www.app.example";
      dx = (getWidth() - g.getFont().stringWidth(site)) / 2;
      dy += 2;
      g.drawString(site, dx, dy + 20,
                   Graphics.TOP | Graphics.LEFT);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Mixes each channel separately: the result is c2 + (c1 − c2) * percent / 100, so 100 gives c1
   * and 0 gives c2. Blending 0xFF0000 with 0x000000 at 50 gives red 127, that is 0x7F0000. Alpha
   * bits are dropped, and a percent outside 0 to 100 can push a channel past 0..255 into its
   * neighbour.
   */
  private static int blendColor(int c1, int c2, int percent) {
    int r1 = (c1 & 0xFF0000) >> 16;
    int g1 = (c1 & 0x00FF00) >> 8;
    int b1 = (c1 & 0x0000FF);
    int r2 = (c2 & 0xFF0000) >> 16;
    int g2 = (c2 & 0x00FF00) >> 8;
    int b2 = (c2 & 0x0000FF);
    int r3 = r2 + (r1 - r2) * percent / 100;
    int g3 = g2 + (g1 - g2) * percent / 100;
    int b3 = b2 + (b1 - b2) * percent / 100;
    return (r3 << 16) | (g3 << 8) | b3;
  }
}
