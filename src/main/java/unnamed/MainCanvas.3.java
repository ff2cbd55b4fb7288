/*
 * Draws the screens of a chat client on a MIDP Canvas: a centred splash screen with a row of
 * progress icons, a channel line list, a thread view that mixes text, images and item lists, an
 * image list panel, left and right popup menus and focus outlines. Every screen reads the ChatLog
 * chosen by currentIndex from channels. The paint helpers also write shared fields as they draw:
 * visibleLines, scrollTop, selectedRow, pageRows and menuCount. Later code that reads these fields
 * sees the values from the last paint. drawFormattedText and drawTextChar share the charIndex and
 * drawX fields as one text cursor.
 */
package unnamed;

import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that also acts as a CommandListener and a Runnable. The drawing state is kept in public
 * fields that the paint helpers both read and update.
 */
public final class MainCanvas
    extends Canvas
    implements CommandListener, Runnable {

  public int splashTicks = 0;
  /* 启动画面上进度图标的位置 */
  public int progressStep = 0;
  /**
   * titleFont and bodyFont are fixed once when the class loads. bodyFont is the same font as
   * Fonts.plainSmall, so layout that uses Fonts.plainSmall heights matches text drawn in bodyFont.
   */
  public static final Font titleFont = Fonts.boldMedium;
  public static final Font bodyFont = Fonts.plainSmall;
  public int listMode = 0;
  public String inputText = "";
  public StatusIcons iconLoader;
  /**
   * Holds ChatLog objects. Each draw method casts channels.elementAt(currentIndex), so
   * currentIndex must be a valid index into a non-empty vector before any paint.
   */
  public Vector channels = new Vector();
  public int currentIndex = 0;
  public int tickCount = 0;
  public int animStep = 0;
  /**
   * welcomeX starts at the canvas width read when the object is built. welcomeWidth is the pixel
   * width of the banner text in bodyFont plus 2.
   */
  public int welcomeX = getWidth();
  public int welcomeWidth = MainCanvas.bodyFont.stringWidth("Welcome to ChatLink...  We provide features such as Chatting, Sending/Receiving image, SMS broadcast, and Advertising... with our latest version of high performances... What u waiting for... Let's ChatLink... MOTO: Fun For Life... ") + 2;
  /* 每屏可显示的行数 */
  public int visibleLines = 0;
  /* 每屏的第一行 */
  public int scrollTop = 0;
  /* 选择条所在的屏幕行 */
  public int selectedRow = 0;
  /* 当前选中的行 */
  public int selectedLine = 0;
  /**
   * Recomputed by drawImageList as the number of image names that fit in its panel.
   */
  public int pageRows = 0;
  /**
   * imageScroll is the first image index listed. itemIndex is the highlighted row counted from the
   * top of the visible page, not from the start of the list.
   */
  public int imageScroll = 0;
  public int itemIndex = 0;
  /**
   * keyRepeated reads this flag. It starts true, so key repeats are ignored until something sets
   * it to false.
   */
  public boolean awaitingPaint = true;
  public int animFrame1 = 0;
  public int animFrame2 = 0;
  /**
   * Computed once at class load as the body font height plus 32. For example, a 14-pixel font
   * gives 46. Both list screens start drawing below this height.
   */
  public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;
  public static int screenWidth = 0;
  /**
   * menuSelection is the highlighted popup row. menuCount is overwritten with the option count
   * each time a popup menu is drawn.
   */
  private int menuSelection = 0;
  private int menuCount = 3;
  public int messageScrollOffset = 0;
  /**
   * charIndex and drawX form the text cursor shared by drawFormattedText and drawTextChar. Each
   * call to drawFormattedText resets them first.
   */
  private int charIndex = 0;
  private int drawX = 0;
  /**
   * focusedButton (0 to 4) picks the rectangle that drawFocusFrame outlines. choiceIndex (1 to 3)
   * picks the row where it draws a marker icon.
   */
  public int focusedButton = 0;
  public int choiceIndex = 0;
  private DataOutputStream outputStream = null;
  /**
   * Fixed table of 23 images. drawSplashScreen reads entries 0, 1, 3 and 5, so these must be
   * loaded before the splash screen paints.
   */
  public static Image[] icons = new Image[23];
  /**
   * Drawn centred in white on the header bar of both list screens.
   */
  public String appTitle;

  /**
   * Outlines the focused control in a form whose rows are stacked from y = 4. Each row y is built
   * by adding font heights, icon heights and 2-pixel gaps. For example, with font height 12 and
   * icon height 20, choiceIndex 1 draws at y 48, 2 at y 70 and 3 at y 92. Values of choiceIndex or
   * focusedButton outside the tested values draw nothing.
   */
  private void drawFocusFrame(Graphics graphics)
  {

          // The marker icon sits at x 147 beside the matching icon row. The marker rows line up
          // with focusedButton 1 to 3.
          if(choiceIndex==1)
            iconLoader.drawIcon(graphics, 147,4,  4 + Fonts.plainSmall.getHeight() + 2 +
                                Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                                Fonts.plainSmall.getHeight() + 2  );

          if(choiceIndex==2)
             iconLoader.drawIcon(graphics, 147, 4,
                                  4 + Fonts.plainSmall.getHeight() + 2 +
                                  Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                                  Fonts.plainSmall.getHeight() + 2 +
                                  StatusIcons.getIconHeight() + 2 );


          if(choiceIndex==3)
             iconLoader.drawIcon(graphics, 147, 4,
                                  4 + Fonts.plainSmall.getHeight() + 2 +
                                  Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                                  Fonts.plainSmall.getHeight() + 2 +
                                  StatusIcons.getIconHeight() + 2 +
                                  StatusIcons.getIconHeight() + 2);
          
          
          // Black is used for every focus outline below.
          graphics.setColor(0);

           if (focusedButton==0)
          {
            // Row 0 is a full-width field. Its box starts one pixel above the field and is 6
            // pixels taller than the font.
            graphics.drawRect(3, 4 + Fonts.plainSmall.getHeight() + 2 - 1,
                              getWidth() - 4 - 4 + 2,
                              Fonts.plainSmall.getHeight() + 2 + 2 + 2);
          }


           if(focusedButton==1)
          {
        // Rows 1 to 3 are icon buttons. Their outline is the icon size shrunk by 4 in each
        // direction.
        graphics.drawRect(4, 4 + Fonts.plainSmall.getHeight() + 2 +
                          Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                          Fonts.plainSmall.getHeight() + 2,
                          StatusIcons.getIconWidth() - 1 - 1 - 1 - 1,
                          StatusIcons.getIconHeight() - 1 - 1 - 1 - 1);
          }


          if(focusedButton==2)
          {
              graphics.drawRect(4, 4 + Fonts.plainSmall.getHeight() + 2 +
                                Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                                Fonts.plainSmall.getHeight() + 2 +
                                StatusIcons.getIconHeight() + 2,
                                StatusIcons.getIconWidth() - 1 - 1 - 1 - 1,
                                StatusIcons.getIconHeight() - 1 - 1 - 1 - 1);
          }

         if(focusedButton==3)
         {
              graphics.drawRect(4, 4 + Fonts.plainSmall.getHeight() + 2 +
                                Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                                Fonts.plainSmall.getHeight() + 2 +
                                StatusIcons.getIconHeight() + 2 +
                                StatusIcons.getIconHeight() + 2,
                                StatusIcons.getIconWidth() - 1 - 1 - 1 - 1,
                                StatusIcons.getIconHeight() - 1 - 1 - 1 - 1);
         }

         if(focusedButton==4)
         {
              // Row 4 is a button under the third icon. Its outline is as wide as the word "Add"
              // plus 8 pixels.
              graphics.drawRect(3, 4 + Fonts.plainSmall.getHeight() + 2 +
                                Fonts.plainSmall.getHeight() + 2 + 2 + 2 +
                                Fonts.plainSmall.getHeight() + 2 +
                                StatusIcons.getIconHeight() + 2 +
                                StatusIcons.getIconHeight() + 2 +
                                StatusIcons.getIconHeight() + 2 - 1,
                                Fonts.plainSmall.stringWidth("Add") + 6 + 2,
                                Fonts.plainSmall.getHeight() + 2 + 2);

         }

  }
  
   /**
    * Draws a white panel on the right half of the screen, between the title bar and the footer. It
    * lists the names of the current channel's images and outlines the row at itemIndex.
    */
   private void drawImageList(Graphics g) {

    int y = Fonts.plainSmall.getHeight() + 4;
    // Bottom edge of the panel: the screen height minus two font heights and 2 pixels.
    int y2 = getHeight() - Fonts.plainSmall.getHeight() - 2 -
        Fonts.plainSmall.getHeight();

    g.setColor(16777215);
    g.fillRect(getWidth() / 2, y + 1, getWidth() / 2, y2 - y -1);
    g.setColor(ColorPalette.gray);
    g.drawRect(getWidth() / 2, y + 1, getWidth() / 2 - 2, y2 - y - 1 - 2);
    g.drawRect(getWidth() / 2 + 1, y + 1 + 1, (getWidth() / 2 - 2) - 1 - 1,
               1 + titleFont.getHeight() + 1);
    g.setFont(titleFont);
    g.drawString("Image List", getWidth() / 2 + 1 + 2, y + 1 + 1,
                 Graphics.TOP | Graphics.LEFT);


    
    // Moves past the panel's title row before the list starts.
    y = y + (2 + titleFont.getHeight() + 2);

    // Rows of font height + 2 that fit in the rest of the panel. For example, 120 pixels with a
    // 12-pixel font gives 120 / 14 = 8 rows.
    pageRows = (y2 - y) / (Fonts.plainSmall.getHeight() + 2);

    Vector images = ( (ChatLog) channels.elementAt(currentIndex)).images;

    // i is the y cursor for the names, starting just under the title row.
    int i = y;
    int j = 0;
    int rowCount = 0;

    // With imageScroll 0, at most pageRows entries are shown from the start. Otherwise every entry
    // from imageScroll to the end is shown, even if that is more than fits.
    if (images.size() > pageRows) {
      if (imageScroll == 0) {
        rowCount = pageRows;
      }
      else {
        rowCount = images.size() - imageScroll;
      }
    }
    else {
      if (imageScroll == 0) {
        rowCount = images.size();
      }
      else {
        rowCount = images.size() - imageScroll;
      }
    }

    // The highlight is drawn before the names so the text stays on top.
    g.setColor(blendColor(ColorPalette.gray, 16777215, 50));
    g.drawRect(getWidth() / 2 + 2, i + itemIndex * (Fonts.plainSmall.getHeight() + 2),
               (getWidth() / 2 - 2) - 1 - 1 - 2, Fonts.plainSmall.getHeight());
    g.setColor(ColorPalette.gray);
    g.setFont(bodyFont);
    for (int m = imageScroll; m < imageScroll + rowCount; m++) {
      // Each entry is turned into a string and cut before its first '@'. Every entry must
      // therefore contain '@', or substring throws.
      String imageName = "" + images.elementAt(m);
      imageName = imageName.substring(0, imageName.indexOf("@") );

      g.drawString(imageName, getWidth() / 2 + 1 + 2, i, Graphics.TOP | Graphics.LEFT);
      i = i + (Fonts.plainSmall.getHeight() + 2);
    }

  }
  

  /* 启动画面: 图标、文字和一排进度图标 */
  private void drawSplashScreen(Graphics g, String text, String status) {
    // Total height of the splash block (logo, text line, progress row and gaps). baseY centres
    // this block vertically.
    int totalHeight = icons[3].getHeight() + 2 +
        Fonts.plainSmall.getHeight() +
        2 + icons[5].getHeight() + 2 + icons[1].getHeight() + 2 + 8;
    int baseY = (getHeight() - totalHeight) / 2;

    g.setColor(16777215);
    g.fillRect(0, 0, getWidth(), getHeight());
    drawIcon(g, 3, (getWidth() - icons[3].getWidth()) / 2, baseY + 4, Graphics.TOP | Graphics.LEFT);
    g.setColor(0);
    g.setFont(bodyFont);
    g.drawString(text, (getWidth() - bodyFont.stringWidth(text)) / 2,
                 baseY + 4 + icons[3].getHeight() + 2, Graphics.TOP | Graphics.LEFT);
    int splashY = baseY + 4 + icons[3].getHeight() + 2 +
        Fonts.plainSmall.getHeight() + 2;

    // Draws eight slots of icon 0, each icon width + 8 apart, centred as a group. With a 176-pixel
    // canvas and 14-pixel icons, each slot is 22 pixels wide and the row starts at x 0.
    for (int i = 0; i < 8; i++) {
      drawIcon(g, 0, i * (icons[0].getWidth() + 8) +
               (getWidth() - (icons[0].getWidth() + 8) * 8) / 2, splashY, Graphics.TOP | Graphics.LEFT);
    }

    // Icon 5 is drawn over slot progressStep, so progressStep must stay between 0 and 7. In the
    // example above, step 3 lands at x 66.
    drawIcon(g, 5, progressStep * (icons[0].getWidth() + 8) +
             (getWidth() - (icons[0].getWidth() + 8) * 8) / 2, splashY, Graphics.TOP | Graphics.LEFT);

    // The header and footer bars are drawn after the body, so they cover anything that reaches
    // into them.
    drawHeaderBar(g, 0, 0, getWidth(), titleFont.getHeight() + 4);
    drawFooterBar(g, 0, getHeight() - Fonts.plainSmall.getHeight() - 2 - 2,
                      getWidth(), Fonts.plainSmall.getHeight() + 4 + 2);
    g.setFont(titleFont);
    g.setColor(16777215);
    g.drawString(status, (getWidth() - titleFont.stringWidth(status)) / 2, 1,
                 Graphics.TOP | Graphics.LEFT);
    drawSoftKeys(g, null, null, "Cancel");
  }

  /**
   * Draws a popup menu anchored 5 pixels from the right edge, just above the footer. Each row is
   * icon height + 2 tall. The row at menuSelection is highlighted, with the label on the left and
   * an optional icon on the right.
   */
  private void drawPopupMenuRight(Graphics g, String options[], int iconIds[]) {
    // menuCount is kept so the panel height and the highlighted row (menuSelection) match this
    // option list.
    menuCount = options.length;
    // The widest label is chosen by character count, not by pixel width.
    String longestStr = "";
    for (int i = 0; i < options.length; i++) {
      String m1 = options[i];
      if (longestStr.length() < m1.length()) {
        longestStr = m1;
      }
    }

    // The panel's bottom edge sits on top of a footer that is font height + 2 tall.
    int titleBarHeight = Fonts.plainSmall.getHeight() +
        2;
    int visibleH = getHeight() - titleBarHeight;
    int labelTextWidth = bodyFont.stringWidth(longestStr) + 2;
    
    // 18 extra pixels leave room for the icon column.
    int panelWidth = labelTextWidth + 18 ;
    
    // Five pixels of padding below the rows. For example, 3 options with 16-pixel icons give (18 *
    // 3) + 5 = 59.
    int panelHeight = (StatusIcons.getIconHeight() +2) * menuCount+5;
    int cornerX = getWidth() - panelWidth - 5;
    int cornerY = visibleH - panelHeight;

    g.setColor(0);
    // A black rectangle shifted 2 right and 1 up is painted first, so it shows as a shadow behind
    // the panel fill.
    g.fillRect(cornerX + 2, cornerY - 1, panelWidth, panelHeight);
    g.setColor(13760150);
    g.fillRect(cornerX, cornerY, panelWidth, panelHeight);
    g.setColor(ColorPalette.gray);
    g.drawRect(cornerX, cornerY, panelWidth, panelHeight);
    g.setColor(ColorPalette.gray);
    // The highlight is placed at menuSelection rows below the top. menuSelection should be less
    // than menuCount to stay inside the panel.
    drawShadowBox(g, cornerX + 1, cornerY + menuSelection * (StatusIcons.getIconHeight() +2) + 1,
                  panelWidth - 2, (StatusIcons.getIconHeight() +2) - 2);
    g.setFont(bodyFont);

    int y = cornerY;

    for (int i = 0; i < options.length; i++) {
      String option = options[i];

      g.setColor(0);
      // Labels are centred vertically in the icon-height row. Anchor 0 is treated as TOP | LEFT in
      // MIDP.
      g.drawString(option, cornerX + 1 + 3, y + (StatusIcons.getIconHeight()-Fonts.plainSmall.getHeight()) / 2,
                   0);

      // iconIds must be at least as long as options, and -1 means no icon. Icons are treated as 16
      // pixels tall and centred when rows are taller.
      if (iconIds[i] != -1) {
          if (StatusIcons.getIconHeight() > 16) {

              // The icon column is at a fixed x, getWidth() - 23, which is just inside the panel's
              // right border.
              iconLoader.drawIcon(g, iconIds[i], getWidth() - 18 - 5, y + (StatusIcons.getIconHeight() - 16) / 2);
          }
          else {
              iconLoader.drawIcon(g, iconIds[i], getWidth() - 18 - 5, y);
          }
      }
      y = y + (StatusIcons.getIconHeight() +2);
    }
  }


  /**
   * Same popup as drawPopupMenuRight, but anchored at x 2 on the left.
   */
  private void drawPopupMenuLeft(Graphics g, String options[], int iconIds[]) {
    menuCount = options.length;
    String longestStr = "";
    for (int i = 0; i < options.length; i++) {
      String m1 = options[i];
      if (longestStr.length() < m1.length()) {
        longestStr = m1;
      }
    }

    int titleBarHeight = Fonts.plainSmall.getHeight() +
        2;
    int visibleH = getHeight() - titleBarHeight;
    int labelTextWidth = bodyFont.stringWidth(longestStr) + 2;
    int panelWidth = labelTextWidth + 18;
    int panelHeight = (StatusIcons.getIconHeight() +2)* menuCount+5;
    int cornerX = 2;
    int cornerY = visibleH - panelHeight;

    g.setColor(0);
    g.fillRect(cornerX + 2, cornerY - 1, panelWidth, panelHeight);
    g.setColor(13760150);
    g.fillRect(cornerX, cornerY, panelWidth, panelHeight);
    g.setColor(ColorPalette.gray);
    g.drawRect(cornerX, cornerY, panelWidth, panelHeight);
    g.setColor(ColorPalette.gray);
    drawShadowBox(g, cornerX + 1,
                  cornerY + menuSelection * (StatusIcons.getIconHeight() +2) +
                  1, panelWidth - 2,
                  (StatusIcons.getIconHeight() +2) - 2);
    g.setFont(bodyFont);

    int y = cornerY;
    // Icon x works out to cornerX + panelWidth - 23, near the panel's right edge.
    int iconOffset = panelWidth + 2 - 18 - 5;

    for (int i = 0; i < options.length; i++) {
      String option = options[i];

      g.setColor(0);
      g.drawString(option, cornerX + 1 + 3, y + (StatusIcons.getIconHeight() -Fonts.plainSmall.getHeight()) / 2,
                   0);

      if (iconIds[i] != -1) {
          if (StatusIcons.getIconHeight() > 16)
          iconLoader.drawIcon(g, iconIds[i], iconOffset, y + ( (StatusIcons.getIconHeight()) - 16) / 2);
          else
          iconLoader.drawIcon(g, iconIds[i], iconOffset, y);
      }

      y = y + (StatusIcons.getIconHeight() +2);
    }
  }

  /**
   * Clears a 7-pixel strip on the right and draws a 2-pixel black track. When the channel has more
   * than 3 lines, it adds a 10-pixel orange thumb.
   */
  private void drawChannelScrollbar(Graphics g) {
    g.setColor(16777215);
    g.fillRect(getWidth() - 6 - 1, 0, 6 + 1, getHeight());
    g.setColor(0);
    g.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
    ChatLog log = (ChatLog) channels.elementAt(currentIndex);
    Vector lines = log.lines;

    if (lines.size() > 3) {
      int top = headerHeight;
      int bottom = getHeight() - Fonts.plainSmall.getHeight() - 2 - 10;
      int step = (bottom - top) / (lines.size() - 1);
      int thumbY = top + selectedLine * step;
      g.setColor(16285707);
      g.fillRect(getWidth() - 6, thumbY, 4, 10);
    }
  }

  /**
   * Paints the channel view in layers: list rows first, then the scrollbar, then the header, soft
   * keys and item strip on top.
   */
  private void drawChannelScreen(Graphics graphics) {
      drawListItems(graphics);
      drawChannelScrollbar(graphics);
      graphics.setColor(ColorPalette.gray);
      drawHeaderBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
      graphics.setFont(bodyFont);
      graphics.setColor(0xffffff);

      graphics.drawString(appTitle, (getWidth() - bodyFont.stringWidth(appTitle)) / 2,
                          1, Graphics.TOP | Graphics.LEFT);
      graphics.setFont(bodyFont);

      ChatLog log = (ChatLog) channels.elementAt(currentIndex);
      // Channels whose source protocol is "IRC" get a close key on the right. All others get
      // "Options".
      String rightLabel = log.source.protocol.equals("IRC") ? " Close" : "Options";
      drawSoftKeyPair(graphics, "Write", rightLabel);
      drawItemStrip(graphics);
  }

  
  /* 绘制滚动条 */
  private void drawListScrollbar(Graphics g) {
    g.setColor(16777215);
    g.fillRect(getWidth() - 6 - 1, 0, 6 + 1, getHeight());
    g.setColor(0);
    g.fillRect(getWidth() - 6 + 1, 0, 2, getHeight());
    ChatLog log = (ChatLog) channels.elementAt(currentIndex);
    Vector lines = log.lines;

    // Same thumb math as drawChannelScrollbar. The thumb appears here once there are more than 2
    // lines.
    if (lines.size() > 2) {
      int top = headerHeight;
      int bottom = getHeight() - Fonts.plainSmall.getHeight() - 2 - 10;
      int step = (bottom - top) / (lines.size() - 1);
      int thumbY = top + selectedLine * step;
      g.setColor(16285707);
      g.fillRect(getWidth() - 6, thumbY, 4, 10);
    }
  }

  /**
   * Draws every entry of the current ChatLog from top to bottom. drawY starts below the title row
   * and is shifted up by messageScrollOffset. Entries below the visible area are drawn too, so the
   * caller's clip hides them.
   */
  private void drawMessages(Graphics g) {
    int drawY = headerHeight + 2 + Fonts.plainSmall.getHeight() -
        messageScrollOffset;

    // Rows of icon height + 2 that fit between the header and the footer. Other code reads this
    // after the paint.
    visibleLines = (getHeight() - Fonts.plainSmall.getHeight() - 2 -
         Fonts.plainSmall.getHeight() -
         (Fonts.plainSmall.getHeight() + 4 + 2 + Fonts.plainSmall.getHeight() +
          2)) / (StatusIcons.getIconHeight() +2);
    int i = 0;

    ChatLog chat = (ChatLog) channels.elementAt(currentIndex);
    Vector lines = chat.lines;
    Vector images = chat.images;

    if (lines.size() > visibleLines) {
      if (scrollTop == 0) {
        i = lines.size() - visibleLines;
      }
      else {
        i = lines.size() - scrollTop;
      }
    }
    else {
      if (scrollTop == 0) {
        i = 0;
      }
      else {
        i = lines.size() - scrollTop;
      }
    }

    for (int j = 0; j < lines.size(); j++) {
      // A text entry must be non-empty: its first character picks the style ('<' grey, '>' black)
      // and is removed before drawing.
      if (lines.elementAt(j) instanceof String) {
        String str = (String) lines.elementAt(j);

        if (selectedLine == j) {
          g.setColor(7721051);
          g.fillRect(0, drawY, getWidth() - 1, StatusIcons.getIconHeight() + 1 + 1);
        }

        if (str.charAt(0) == '<') {
          g.setColor(blendColor(ColorPalette.gray, ColorPalette.gray, 50));
          g.setFont(bodyFont);
          drawFormattedText(g, str.substring(1), 2, drawY);
        }
        if (str.charAt(0) == '>') {
          g.setColor(0);
          g.setFont(bodyFont);
          drawFormattedText(g, str.substring(1), 2, drawY);
        }
        drawY = drawY + (StatusIcons.getIconHeight() +2);

      }
      // Image entries are drawn at their own height plus 2 pixels. The selected one gets a
      // highlight of the same height.
      if (lines.elementAt(j) instanceof Image) {
        Image image = (Image) lines.elementAt(j);
        if (selectedLine == j) {
          g.setColor(7721051);
          g.fillRect(0, drawY, getWidth() - 1, image.getHeight() + 2);
        }

        if (image != null) {
          g.drawImage(image, 0, drawY, Graphics.TOP | Graphics.LEFT);
        }
        drawY = drawY + image.getHeight() + 2;
      }

      // An ItemList entry is paired with the images element at the same index j. If there is none,
      // a new ChatImage is made on every paint.
      if (lines.elementAt(j) instanceof ItemList) {
          ChatImage imCache;
          ItemList items = (ItemList) lines.elementAt(j);
          if (j < images.size()) {
              imCache = (ChatImage) images.elementAt(j);
          }
          else {
              imCache = new ChatImage(null, getWidth() / 2 - 20);
          }
          String[] list = items.labels;
          int imTop = drawY;
          // A loaded image is drawn first. It gets a frame when the first label is the text "null"
          // and the entry is selected.
          if (imCache.loaded) {

              if (list[0].equals("null") && selectedLine == j) {
                  int wid = imCache.image.getWidth();

                  g.setColor(8553194);
                  g.fillRect(2, imTop - 1, wid + 2, imCache.image.getHeight() - 1 + 2);
                  g.setColor(987006);
                  g.drawRect(2, imTop - 1, wid + 2, imCache.image.getHeight() - 1 + 2);
              }

              g.drawImage(imCache.image, 2, drawY, Graphics.TOP | Graphics.LEFT);
              drawY = drawY + imCache.image.getHeight() + 2;
          }
          // Labels are drawn when the image is loaded or the ChatImage text is empty. A first
          // label of "null" means there are no labels.
          if (imCache.loaded || (imCache.text.equals(""))) {
              int labelWidth = 0;
              if (!list[0].equals("null")) {
                  // Icon 129 marks the label block. It is raised by half the extra height of rows
                  // taller than 16 pixels.
                  iconLoader.drawIcon(g, 129, 1, drawY + ( (StatusIcons.getIconHeight()) - 16) / 2 - 2);
                  // width of the widest label
                  labelWidth = 0;
                  String label;
                  for (int k = 0; k < list.length; k++) {
                      label = list[k];
                      if (labelWidth < bodyFont.stringWidth(label)) {
                          labelWidth = bodyFont.stringWidth(label);
                      }
                  }

                  if (selectedLine == j) {
                      g.setColor(8553194);
                      // The selection box spans the widest label and one row per label.
                      g.fillRect(18, drawY, labelWidth, list.length * (Fonts.plainSmall.getHeight() + 2) - 1);
                      g.setColor(987006);
                      g.drawRect(18, drawY, labelWidth, list.length * (Fonts.plainSmall.getHeight() + 2) - 1);
                  }
                  g.setColor(987006);

                  g.setFont(bodyFont);
                  for (int k = 0; k < list.length; k++) {
                      g.drawString(list[k], 20, drawY, Graphics.TOP | Graphics.LEFT);
                      drawY = drawY + (Fonts.plainSmall.getHeight() + 2);
                  }
                  drawY = drawY + 2;
              }
          }

          g.setColor(0);
          g.setFont(bodyFont);
      }
    }

  }
  
 /*画消息列表*/
  private void drawThreadScreen(Graphics graphics) {
  int titleY = headerHeight;

  ChatLog chatLog = (ChatLog) channels.elementAt(currentIndex);
  InstanceConnection source = chatLog.source;
  String titleText = source.getValue("n");

  graphics.setColor(0);
  graphics.setFont(bodyFont);
  graphics.drawString(titleText, (getWidth() - bodyFont.stringWidth(titleText)) / 2,titleY, Graphics.TOP | Graphics.LEFT);

    int startY = headerHeight + 2 + Fonts.plainSmall.getHeight();
    int clipHeight = getHeight() - Fonts.plainSmall.getHeight() - 2 - Fonts.plainSmall.getHeight() - startY;

    // The clip keeps drawMessages, which draws every entry, inside the message area. The clip is
    // reset before the chrome is painted.
    graphics.setClip(0, startY, 1000, clipHeight);
    drawMessages(graphics);
    graphics.setClip(0, 0, getWidth(), getHeight());

    drawListScrollbar(graphics);
    graphics.setColor(ColorPalette.gray);

    drawHeaderBar(graphics, 0, 0, getWidth(), titleFont.getHeight() + 4);
    graphics.setFont(bodyFont);
    graphics.setColor(0xffffff);

    graphics.drawString(appTitle, (getWidth() - bodyFont.stringWidth(appTitle)) / 2, 1, Graphics.TOP | Graphics.LEFT);
    graphics.setFont(bodyFont);

    drawSoftKeyPair(graphics, "Select", "Close");
    drawItemStrip(graphics);
  }

  /**
   * Sets the scroll position from selectedLine, draws the selection bar and then draws up to
   * visibleLines + 1 rows starting at scrollTop. Every entry in lines must be a non-empty String.
   */
  private void drawListItems(Graphics g){

    int yPos = headerHeight + 4;
    visibleLines = (getHeight() - Fonts.plainSmall.getHeight() - 2 - Fonts.plainSmall.getHeight() - yPos) / (StatusIcons.getIconHeight() + 2);

    ChatLog chat = (ChatLog) channels.elementAt(currentIndex);
    Vector lines = chat.lines;

    // A negative selection or scroll value resets both to the top.
    if(selectedLine< 0||scrollTop<0)
    {
    selectedLine= 0;
    scrollTop = 0;
    selectedRow = selectedLine;
    }



    // While selectedLine is within the first visibleLines + 1 rows there is no scrolling. Beyond
    // that, the bar is pinned to row visibleLines. For example, with visibleLines 6 and
    // selectedLine 9, scrollTop becomes 3 and rows 3 to 9 are shown.
    if (selectedLine >= 0&&selectedLine<=visibleLines) {

      scrollTop = 0;
      selectedRow = selectedLine;

    }
    else {

      scrollTop = ((selectedLine)-visibleLines);
      selectedRow = visibleLines;
    }

   /*绘制选择条*/
    drawShadowBox(g, 0, yPos +
                    selectedRow * (StatusIcons.getIconHeight() +2) -1,
                    getWidth() - 1, StatusIcons.getIconHeight() + 1 +1);
    
    int drawPosY = headerHeight + 4;

    for (int i = scrollTop; i < scrollTop + visibleLines + 1 && i < lines.size(); i++) {
      String str = (String) lines.elementAt(i);

      // The prefix picks the style: '>' black, '<' grey, "->" grey and centred, '#' grey text up
      // to the first '@'. A lone "-" would throw at charAt(1).
      if (str.charAt(0) == '>') {
          g.setColor(0);
          g.setFont(bodyFont);
          drawFormattedText(g, str.substring(1), 2, drawPosY);
        }
      if (str.charAt(0) == '<') {
          g.setColor(blendColor(ColorPalette.gray, ColorPalette.gray, 50));
          g.setFont(bodyFont);
          drawFormattedText(g, str.substring(1), 2, drawPosY);
        }
        if (str.charAt(0) == '-'&& str.charAt(1) == '>') {
          g.setColor(blendColor(ColorPalette.gray, ColorPalette.gray, 50));
          g.setFont(bodyFont);
          // Centres the text within the width minus the 8-pixel scrollbar strip.
          int x =(getWidth() - 8 - bodyFont.stringWidth(str.substring(2))) / 2;
          
          drawFormattedText(g, str.substring(2), x, drawPosY);
        }
        if (str.charAt(0) == '#') {
          g.setColor(blendColor(ColorPalette.gray, ColorPalette.gray, 50));
          g.setFont(bodyFont);
          // A '#' entry must have an '@' after its first character, or substring fails.
          drawFormattedText(g, str.substring(1, str.indexOf("@")), 2, drawPosY);
          
        }

      drawPosY = drawPosY + (StatusIcons.getIconHeight() +2);

    }

}

  /* 绘制文字, 把表情符号替换为图标 */
  private void drawFormattedText(Graphics g, String str, int x, int y) {

    charIndex = 0;
    drawX = x;

    while (charIndex <= str.length() - 1) {

      if (str.charAt(charIndex) == ':') {
        // A ':' at the end of the string, or one not followed by a known mark, is drawn as text
        // one pixel lower.
        if (charIndex + 1 >= str.length()) {
          drawTextChar(g, str, y + 1);
        }
        else if (str.charAt(charIndex + 1) == ')') {
          iconLoader.drawIcon(g, 85, drawX, y - 2);
          drawX += 16;
          charIndex += 2;
        }
        else if (str.charAt(charIndex + 1) == '(') {
          iconLoader.drawIcon(g, 82, drawX, y - 2);
          drawX += 16;
          charIndex += 2;
        }
        else if (str.charAt(charIndex + 1) == 'D') {
          iconLoader.drawIcon(g, 81, drawX, y - 2);
          drawX += 16;
          charIndex += 2;
        }
        else if (str.charAt(charIndex + 1) == '@') {
          iconLoader.drawIcon(g, 70, drawX, y - 2);
          drawX += 16;
          charIndex += 2;
        }
        else if (str.charAt(charIndex + 1) == '$') {
          iconLoader.drawIcon(g, 84, drawX, y - 2);
          drawX += 16;
          charIndex += 2;
        }
        else {
          drawTextChar(g, str, y + 1);
        }
      }
      else if (str.charAt(charIndex) == ';') {
        if (charIndex + 1 < str.length() && str.charAt(charIndex + 1) == ')') {
          iconLoader.drawIcon(g, 68, drawX, y - 2);
          drawX += 16;
          charIndex += 2;
        }
        else {
          drawTextChar(g, str, y);
        }
      }
      else if (str.charAt(charIndex) == 'n') {
        // The try covers charAt past the end. In "hi nl", the 'n' at index 3 finds 'l', index 5
        // then throws, so the 'n' is drawn as text and the loop moves on to 'l'.
        try {
          if (str.charAt(charIndex + 1) == 'l') {
            if (str.charAt(charIndex + 2) == 'n') {
              iconLoader.drawIcon(g, 65, drawX, y - 2);
              drawX += 16;
              charIndex += 3;
            }
            else {
              drawTextChar(g, str, y);
            }
          }
          else {
            drawTextChar(g, str, y);
          }
        }
        catch (Exception d) {
          drawTextChar(g, str, y);
        }
      }
      else {
        drawTextChar(g, str, y);
      }
    }
  }

  /**
   * Draws the character at charIndex, moves drawX by its width in the Graphics' current font, and
   * then steps charIndex by one.
   */
  private void drawTextChar(Graphics g, String str, int y) {
    g.drawChar(str.charAt(charIndex), drawX, y, Graphics.TOP | Graphics.LEFT);
    drawX += g.getFont().charWidth(str.charAt(charIndex++));
  }

  /**
   * A held key is handled like a fresh press, with at most one repeat accepted per reset of
   * awaitingPaint.
   */
  public final void keyRepeated(int key)
   {

    // A repeat is passed on only while awaitingPaint is false. Passing it sets the flag, so at most
    // one repeat gets through until the flag is cleared again.
    if(awaitingPaint==false)
         {

          this.keyPressed(key);
          awaitingPaint=true;
         }
   }
}
