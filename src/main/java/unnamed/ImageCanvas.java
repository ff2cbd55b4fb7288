package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Picks a picture from the phone's photo folder (the system property fileconn.dir.photos):
 * LEFT and RIGHT step through the pictures, shown scaled to the screen, select hands the chosen
 * one to the hub, and the right soft key goes back.
 */
public final class ImageCanvas extends Canvas {
  private Image image = null;
  private MessageHub hub = null;
  private Display display;
  // URLs of the pictures in the photo folder, and the one shown
  private Vector pictures = new Vector();
  private int current = 0;
  // the last key pressed on the picker; 0 before any
  private int pressedKey = 0;
  public ImageCanvas(Display display, MessageHub hub) {
    this.hub = hub;
    this.display = display;
    try {
      FileConnection folder = (FileConnection) Connector.open(System.getProperty("fileconn.dir.photos"), Connector.READ);
      for (Enumeration names = folder.list(); names.hasMoreElements();) {
        String name = (String) names.nextElement();
        if (!name.endsWith("/")) {
          pictures.addElement(folder.getURL() + name);
        }
      }
      folder.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    showPicture();
  }

  private void showPicture() {
    image = null;
    try {
      FileConnection fc = (FileConnection) Connector.open((String) pictures.elementAt(current), Connector.READ);
      InputStream in = fc.openInputStream();
      Image picture = Image.createImage(in);
      in.close();
      fc.close();
      image = picture.getWidth() > getWidth() ? scaleImage(picture, getWidth()) : picture;
    } catch (Exception e) {
      // no picture, or one that can't be shown: "No image"
    }
    repaint();
  }

  /**
   * Reads the whole file and hands its bytes to the hub. Returns null on failure.
   */
  public final byte[] loadFile(String filename) {
    try {
		byte[] buffer;
		FileConnection  fc=(FileConnection)Connector.open(filename,Connector.READ);
	    InputStream is=fc.openInputStream();
	    long size=fc.fileSize();
	    buffer = new byte[0];
	    int offset = 0;
	    while (offset < size) {
	    	byte[] next = new byte[256];
	    	int actual = is.read(next, 0, 256);
	    	byte[] newbuffer = new byte[buffer.length + 256];
	    	System.arraycopy(buffer, 0, newbuffer, 0, offset);
	    	System.arraycopy(next, 0, newbuffer, offset, actual);
	    	buffer = newbuffer;
	    	offset += actual;
	    }
	    is.close();
        fc.close();
        // The array grew by 256 for each chunk: only the bytes read are kept.
        byte[] exact = new byte[offset];
        System.arraycopy(buffer, 0, exact, 0, offset);
        buffer = exact;
        // Listener gets the buffer before it is returned.
        hub.onFileLoaded(buffer);
        return buffer;
    }
    catch (IOException e) {
    	return null;
    }
    catch (Exception e) {
    	e.printStackTrace();
    	return null;
    }
  }
  
  /**
   * Height keeps the aspect ratio: 200x100 scaled to width 50 gives 25. Each target pixel is
   * clipped to 1x1 and copied from the nearest source pixel.
   */
  public static Image scaleImage(Image source, int newWidth) {
	  int sourceWidth = source.getWidth();
	  int sourceHeight = source.getHeight();

	  int newHeight = newWidth * sourceHeight / sourceWidth;
	  Image scaled = Image.createImage(newWidth, newHeight);

	  Graphics g = scaled.getGraphics();
	  for(int y=0; y < newHeight; y++)
	  {
	    for(int x=0; x < newWidth; x++)
	    {
	      g.setClip(x, y, 1, 1);
	      int dx = x * sourceWidth / newWidth;
	      int dy = y * sourceHeight / newHeight;
	      g.drawImage(source, x - dx, y - dy, Graphics.LEFT | Graphics.TOP);
	    }
	  }

	  // Returns an immutable copy of the drawn image.
	  return Image.createImage(scaled);
	}

  
  public final void paint(Graphics g) {
    int width = this.getWidth();
    int height = this.getHeight();
    g.setColor(0,0,0);
    g.fillRect(0,0,width,height);

    if (this.image != null) 
    {
      g.drawImage(this.image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    } 
    else 
    {
    	g.setColor(255, 255, 255);
    	g.drawString("No image", width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
  }
  /**
   * Remembers the key pressed while the picker shows, so that the release of the key that opened
   * it is not taken for a choice.
   */
  public final void keyPressed(int keyCode) {
    pressedKey = keyCode;
  }

  /**
   * Called when a key is released.
   *
   * @param  keyCode     the key code of the key that was released
   */
  public final void keyReleased(int keyCode) {
    if (keyCode != pressedKey) {
      return;
    }
    if (keyCode == -7) {
      display.setCurrent(hub.canvas);
    } else if (!pictures.isEmpty()) {
      int action = getGameAction(keyCode);
      if (action == LEFT || action == RIGHT) {
        current = (current + (action == RIGHT ? 1 : pictures.size() - 1)) % pictures.size();
        showPicture();
      } else if (action == FIRE || keyCode == -6) {
        loadFile((String) pictures.elementAt(current));
      }
    }
  }
}
