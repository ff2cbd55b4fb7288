package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image is a sheet with 16 columns. The high nibble of the tile index picks the row and the
 * low nibble picks the column.
 */
public class Tile {

  public Image image;
  public int tileHeight;
  public int tileWidth;

  public Tile(String name) {
    try {
      image = Image.createImage(name);
    }
    catch (Exception ex) {
			//TODO make an image label 'can't load'
    }
    tileHeight = 1;
    tileWidth = 1;
  }

  public final void drawTile(Graphics g, int tile, int x, int y) {

    int clipHeight = g.getClipHeight();
    int clipWidth = g.getClipWidth();
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    // For example, tile 0x23 with 16x16 tiles at (40,50) draws the sheet at (-8,18).
    int imageY = y - (tileHeight * (tile >> 4));
    int imageX = x - (tileWidth * (tile & 0xf));

    // clipRect intersects with the caller's clip, which is restored afterwards.
    g.clipRect(x, y, tileWidth, tileHeight);
    // Uses As much image space necessary..
    g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  public static final int getCellHeight() {

    // At least 16 pixels, and taller when the font is.
    if (Fonts.plainFont.getHeight() > 16) {
      return Fonts.plainFont.getHeight();
    }
    else
      return 16;
  }

  public static final int getCellWidth() {
    return 16;
  }

}
