/*
 * Loads one image and draws a single rectangular tile of it by clipping.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledImage {

public int tileHeight;
public int tileWidth;
public Image image;

public TiledImage(String path) {
	try {
		this.image = Image.createImage(path);
	} catch (Exception e) {
	}
	// If the image fails to load, it stays null; tiles are 1x1 until a subclass sets their size.
	tileHeight = 1;
	tileWidth = 1;
}

// The low four bits of tile select the column, the higher bits the row.
public final void drawTile(Graphics g, int tile, int x, int y) {
	// record clip region
	int clipHeight = g.getClipHeight();
	int clipWidth = g.getClipWidth();
	int clipX = g.getClipX();
	int clipY = g.getClipY();
	// Shifts the whole image so the chosen tile sits at x,y; with 16x16 tiles, tile 0x23 draws the
	// image at x-48, y-32.
	int imageY = y - (tileHeight * (tile >> 4));
	int imageX = x - (tileWidth * (tile & 15));
	g.clipRect(x, y, tileWidth, tileHeight);
	g.drawImage(image, imageX, imageY, Graphics.TOP | Graphics.LEFT);
	g.setClip(clipX, clipY, clipWidth, clipHeight);
}

public static int tileHeight() {
	return Fonts.plainFont.getHeight() > 16?Fonts.plainFont.getHeight():16;
}

public static int tileWidth() {
	return 16;
}
}
