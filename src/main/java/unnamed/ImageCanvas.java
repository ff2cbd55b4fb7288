package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas {
  private Image image = null;
  private MessageHub connection = null;
  public ImageCanvas(Display display, MessageHub connection) {
    this.connection = connection;
  }
  /**
   * The array grows by 256 for each chunk, so its length is rounded up. A 600-byte file yields 768
   * bytes, with the tail zero. Returns null on failure.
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
        // Listener gets the buffer before it is returned.
        connection.onFileLoaded(buffer);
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
	  Image immutableScaled = Image.createImage(scaled);
	  return immutableScaled;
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
   * Called when a key is released.
   *
   * @param  keyCode     the key code of the key that was released
   */
  public final void keyReleased(int keyCode) {
  }
}
