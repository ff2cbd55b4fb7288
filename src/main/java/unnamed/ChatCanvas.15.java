/*
 * Paints a screen of stacked rows and buttons, highlighting whichever one focusIndex selects, plus
 * a bottom bar with up to three labels. Row positions all come from the title font height and
 * SizedTiledImage.tileHeight(), so paintTopBar and paintButtons must use the same offsets.
 * showCanvas puts the canvas on the MIDlet's display, and showPauseMenu posts a small XmlElement
 * through MessageHub. wrapText is a separate helper that cuts a char array into lines that fit a
 * pixel width.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class ChatCanvas extends Canvas implements CommandListener, Runnable
{
    public int mode = 0;

    public static final Font titleFont = Fonts.titleFont;

    public static final Font bodyFont = Fonts.plainFont;

    /**
     * Selects what is highlighted: 0 and 1 are the two rows, 2 is the bar below them, and 3 and 4
     * are the framed buttons. Any other value makes both paint methods draw nothing.
     */
    public int focusIndex = 0;

    public MIDlet midlet;

    public String statusText = "";

    public String inputText = "";

    public SizedTiledImage iconDrawer;

    public int scrollOffset = 0;

    /**
     * Static initialisers run in source order, so this line must stay below bodyFont or it would
     * read a font that is still null.
     */
    public static int headerHeight = bodyFont.getHeight() + 4 + 2 + 26;

    public int offsetX = 0;

    public int offsetY = 0;

    // Highlights the focused row or the bar below the rows.
    private void paintTopBar(Graphics graphics)
    {
        graphics.setColor(blendColor(Colors.gray, 16777215, 50));
        // Every row starts at y = 2 + title height + 8 + tileHeight, and each later row adds 4 +
        // tileHeight. These offsets must match the ones in paintButtons.
        switch (focusIndex)
        {
            case 0:
                drawGradientBox2(graphics, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight(), getWidth(), SizedTiledImage
                    .tileHeight());
                break;
            case 1:
                drawGradientBox2(graphics, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight() + 4 + SizedTiledImage
                    .tileHeight(), getWidth(), SizedTiledImage.tileHeight());
                break;
            case 2:
                // The bar box starts one pixel higher than the row pattern and is sized to the
                // body font plus padding rather than to a tile.
                drawGradientBox2(graphics, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight() + 4 + SizedTiledImage
                    .tileHeight() + 4 + SizedTiledImage.tileHeight() - 1,
                    getWidth(), bodyFont.getHeight() + 4 + 2 +2);
                break;
        }
    }

    public final void showPauseMenu()
    {
        // The message carries only fixed values, so every call posts the same pause request.
        XmlElement w1 = new XmlElement();
        w1.name = "0";
        w1.tag = "m";
        w1.setAttribute("bd", "Pause");
        MessageHub.send(w1);
    }

    public final void showCanvas()
    {
        Display.getDisplay(midlet).setCurrent(this);
    }

    // Draws the focus marker: an icon for the rows, a frame for the buttons.
    private void paintButtons(Graphics graphics)
    {
        graphics.setColor(0);
        // Case 2 draws nothing here; the bar is marked only by the box from paintTopBar.
        switch (focusIndex)
        {
            case 0:
                iconDrawer.draw(graphics, 146, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight());
                break;
            case 1:
                iconDrawer.draw(graphics, 146, 2, 2 + titleFont.getHeight()
                    + 4 + 4 + SizedTiledImage.tileHeight() + 4 + SizedTiledImage
                    .tileHeight());
                break;
            case 2:
                break;
            case 3:
                // Right-aligned frame whose width follows the width of the "Edit" label, so a
                // different font moves and resizes it.
                graphics.drawRect(getWidth() - (((bodyFont.stringWidth("Edit") + 8 + 4) + 1)),
                    2 + titleFont.getHeight() + 4 + 4 + SizedTiledImage.tileHeight() - 1,
                    bodyFont.stringWidth("Edit") + 8 + 2, bodyFont.getHeight() + 4
                    + 2);
                break;
            case 4:
                // Left-aligned frame sized to the "DISCLAIMER" label.
                graphics.drawRect(1, 2 + titleFont.getHeight() + 4 + 4
                    + SizedTiledImage.tileHeight() + 2 +
                    SizedTiledImage.tileHeight() - 1,
                    bodyFont.stringWidth("DISCLAIMER") + 8 + 2,
                    bodyFont.getHeight() + 4 + 2);
                break;
        }
    }

    private static void drawButton(Graphics graphics, String s, int x, int y,
        int width, int height)
    {
        graphics.setColor(Colors.gray);
        graphics.fillRect(x, y, width, height / 2);
        graphics.setColor(Colors.gray);
        // The bottom half is one pixel taller so the two halves still cover the full height when
        // it is odd. For example, height 7 gives 3 + 4 rows.
        graphics.fillRect(x, y + height / 2, width, height / 2 + 1);
        graphics.setColor(Colors.gray);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.setFont(bodyFont);
        // The text is centred horizontally and sits 2 pixels below the top edge; it is not centred
        // vertically.
        graphics.drawString(s, x + width / 2 - bodyFont.stringWidth(s) / 2, y + 2,
            Graphics.TOP | Graphics.LEFT);
    }

    private void drawFooter(Graphics graphics, String s1, String s2)
    {
        // Passing null for the centre label leaves only the left and right labels.
        drawFooterBar(graphics, s1, null, s2);
    }

    private void drawFooterBar(Graphics graphics, String left, String center, String right)
    {
        graphics.setFont(bodyFont);
        graphics.setColor(Colors.gray);
        // The bar spans the full width and reaches the bottom edge. Each label is placed at the
        // height minus the font height so that it sits inside the bar.
        drawBottomBar(graphics, 0, getHeight() - bodyFont.getHeight() - 2 - 2, getWidth(),
            bodyFont.getHeight() + 4 + 2);
        graphics.setColor(16777215);
        // Each label is optional; a null one is skipped.
        if (left != null)
        {
            graphics.drawString(left, 0 + 1, getHeight() - bodyFont.getHeight() - 1 + 1,
                Graphics.TOP | Graphics.LEFT);
        }
        if (center != null)
        {
            graphics.drawString(center, (getWidth() - bodyFont.stringWidth(center)) / 2,
                getHeight() - bodyFont.getHeight() - 1 + 1, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null)
        {
            graphics.drawString(right, getWidth() - bodyFont.stringWidth(right) - 2,
                getHeight() - bodyFont.getHeight() - 1 + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Splits the text into lines no wider than maxWidth, breaking at spaces where
    // possible; newlines in the array are replaced by spaces.
    private static String[] wrapText(char[] ac, int maxWidth, Font font)
    {
        // Holds the exclusive end index of each line, with room for at most one line per
        // character.
        int[] is = new int[ac.length];
        int end = 0;
        int start = 0;

        while (start < ac.length)
        {
            int i = 0;
            int j = 0;
            int k;
            // Adds up pixel width from start and keeps in j the last space that still fit.
            for (k = start; k < ac.length;)
            {
                // A newline ends the line just after itself. It is overwritten with a space in the
                // caller's array, so the input is changed.
                if (ac[k] == '\n')
                {
                    ac[k] = ' ';
                    is[end++] = k + 1;
                    start = k + 1;
                    break;
                }
                else
                {
                    i += font.stringWidth("" + ac[k]);
                    if (i <= maxWidth)
                    {
                        if (ac[k] == ' ')
                        {
                            j = k;
                        }
                        k++;
                        continue;
                    }
                    else
                    {
                        // Breaks just after the last space that fit, keeping the space on the
                        // line; with no such space, the word is cut at the overflowing character.
                        // For example, "ab cd" with 1-pixel glyphs and maxWidth 4 overflows at k=4
                        // with j=2, so the first line ends at 3 as "ab ".
                        if (j > start)
                        {
                            is[end++] = j + 1;
                            start = j + 1;
                        }
                        else
                        {
                            is[end++] = k;
                            start = k;
                        }
                        break;
                    }
                }
            }
            // Reaching the end of the array means the rest fits, so no more breaks are needed.
            if (k == ac.length)
            {
                break;
            }
        }

        // Adds the final piece unless a newline at the very end already closed it. Continuing the
        // example, "cd" ends at 5. An empty array yields an empty result.
        if (start != ac.length)
        {
            is[end++] = ac.length;
        }

        String as[] = new String[end];
        int l = 0;
        // Slices consecutive segments, each running from the previous end to the next.
        for (int i1 = 0; i1 < end; i1++)
        {
            int j1 = is[i1];
            String s = new String(ac, l, j1 - l);
            as[i1] = s;
            l = j1;
        }

        return as;
    }
}
