/*
 * Downloads an image over a content connection on its own thread, and shrinks it to 120 pixels
 * wide when it is wider. The constructor starts the thread only when the element has an img
 * attribute. Until the download finishes, or if it fails, image stays null, and every error is
 * swallowed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader implements Runnable {

	public XmlElement source = null;
	public Image image = null;
	public String url = "";

	public ImageLoader(XmlElement source) {
		this.source = source;
		if (source.getAttribute("img") != null) {
			this.url = source.getAttribute("img");
			new Thread(this).start();
		}
	}

	private void load(String url) {
		try {
			ContentConnection conn = (ContentConnection)Connector.open(url);
			DataInputStream is = conn.openDataInputStream();
			ByteArrayOutputStream baos = null;

			try {
				conn.getLength();
				baos = new ByteArrayOutputStream();
				int data;
				while ((data = is.read()) != -1) baos.write(data);
				byte[] buffer = baos.toByteArray();
				baos.close();
				Image newimg = Image.createImage(buffer,0,buffer.length);
				// The height follows the width, so a 240x180 image becomes 120x90.
				if (newimg.getWidth() > 120) {
					this.image = scaleImage(newimg, 120, -1);
				} else {
					this.image = newimg;
				}
				return;
			} catch (Throwable e) {
			} finally {
				if(is != null) is.close();
				if(conn != null) conn.close();
				if(baos != null) baos.close();
			}

		} catch (Throwable e) {
		}
	}

	public final void run() {
		try {
			this.load(this.url);
		} catch (Exception e) {
 		}
	}

	/**
	 * Nearest-neighbour scaling: each 1x1 clip shows one target pixel, and the source is shifted
	 * so that pixel i*width/newWidth lands there; with width 240 and newWidth 120, target pixel 10
	 * draws source pixel 20 at offset -10.
	 */
	private static Image scaleImage(Image image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		if (newHeight == -1) newHeight = newWidth * height / width;
		Image scaled = Image.createImage(newWidth, newHeight);
		Graphics g = scaled.getGraphics();

		for(int j = 0; j < newHeight; ++j) for(int i = 0; i < newWidth; ++i) {
			g.setClip(i, j, 1, 1);
			g.drawImage(image, i - i * width / newWidth, j - j * height / newHeight, Graphics.TOP | Graphics.LEFT);
		}

		return Image.createImage(scaled);
	}
}
