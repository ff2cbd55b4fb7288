/*
 * Loads one avatar sheet in the constructor and draws a single 28x28 frame by clipping to it and
 * offsetting the whole sheet. If the load fails, avatarImage stays null. Frames -1 and -2 draw
 * fixed ChatCanvas icons instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarSprite
{
  public String avatarPath;
  public Image avatarImage;
  public static int[] frameIndexes;

  public AvatarSprite()
  {
    this.avatarPath = "/avatar.png";
    try {
      this.avatarImage = Image.createImage(this.avatarPath);
    } catch (Exception e) {
    }
  }

  public final void drawFrame(Graphics g, int frame, int x, int y)
  {
    if (frame < 0)
    {
      if (frame == -1) {
        g.drawImage(ChatCanvas.icons[27], x, y, 0);
      }
      if (frame == -2) {
        g.drawImage(ChatCanvas.icons[26], x, y, 0);
      }
    } else {
      // the sheet holds 28x28 frames, five per row
      g.setClip(x, y, 28, 28);
      int row = frame;
      // The ternary gives the column offset, which is frame mod 5 times 28. For frame 7 it is 56,
      // and the row becomes 1, so the sheet is drawn at (x-56, y-28).
      frame = frame > 4 ? (row - row / 5 * 5) * 28 : row * 28;
      row /= 5;
      g.drawImage(this.avatarImage, x - frame, y - row * 28, 0);
      g.setClip(0, 0, 1000, 1000);
    }
  }

  static
  {
    frameIndexes = new int[] { -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
  }
}
