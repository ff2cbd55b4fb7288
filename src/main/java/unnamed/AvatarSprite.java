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
      frame = frame > 4 ? (row - row / 5 * 5) * 28 : row * 28;
      row /= 5;
      g.drawImage(this.avatarImage, x - frame, y - row * 28, 0);
      g.setClip(0, 0, 1000, 1000);
    }
  }

  static
  {
    int[] values = new int[22];
    values[0] = -2; values[1] = -1; values[2] = 0; values[3] = 1; values[4] = 2; values[5] = 3; values[6] = 4; values[7] = 5; values[8] = 6; values[9] = 7; values[10] = 8; values[11] = 9; values[12] = 10; values[13] = 11; values[14] = 12; values[15] = 13; values[16] = 14; values[17] = 15; values[18] = 16; values[19] = 17; values[20] = 18; values[21] = 19;
    frameIndexes = values;
  }
}
