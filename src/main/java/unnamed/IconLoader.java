/*
 * Downloads an image on a background thread while the public icon field shows a placeholder from
 * ChatCanvas.icons. A successful download replaces the placeholder, scaled down to maxWidth if it
 * is wider. Setting loaderThread to null stops the read loop and discards the result. A null URL
 * starts no thread; so does the literal "null", which the three-argument constructor marks with
 * icons[24].
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLoader implements Runnable {
    public String url = "";
    public boolean started = false;
    public Image icon = ChatCanvas.icons[16];
    public int maxWidth = 0;
    public Thread loaderThread;

    /**
     * type 1 swaps the placeholder to icons[24] before the download starts.
     */
    public IconLoader(String url, int width, int type) {
        System.out.println("BLOG ICON");
        if (url != null) {
            if (!url.equals("null")) {
                this.url = url;
                maxWidth = width;
                if (type == 1) {
                    icon = ChatCanvas.icons[24];
                }

                loaderThread = new Thread(this);
                loaderThread.start();
                return;
            }

            icon = ChatCanvas.icons[24];
        }

        started = false;
    }
    
    public IconLoader(String url, int width) {
        if (url != null) {
            if (!url.equals("null")) {
                this.url = url;
                maxWidth = width;
                icon = ChatCanvas.icons[16];
                loaderThread = new Thread(this);
                loaderThread.start();
                return;
            }

            started = false;
            return;
        }

        started = false;
    }
    
    /**
     * Any failure is swallowed and leaves the placeholder in place. Bytes are read one at a time
     * so a cleared loaderThread can stop the download between reads.
     */
    private void loadIcon(String url) throws IOException {
        started = true;

        try {
            ContentConnection httpConn = (ContentConnection) Connector
                    .open(url);
            DataInputStream inStream = httpConn.openDataInputStream();
            ByteArrayOutputStream output = null;

            try {
                httpConn.getLength();
                output = new ByteArrayOutputStream();

                int ch;
                while ((ch = inStream.read()) != -1) {
                    output.write(ch);
                    if (loaderThread == null) {
                        break;
                    }
                }

                byte[] data = output.toByteArray();
                output.close();
                // The image is set only if loaderThread was not cleared while reading.
                if (loaderThread != null) {
                    Image image = Image.createImage(data, 0, data.length);
                    if (image.getWidth() > maxWidth) {
                        icon = scaleImage(image, maxWidth);
                    } else {
                        icon = image;
                    }
                }

                return;
            } catch (Throwable err) {
            } finally {
                if (inStream != null) {
                    inStream.close();
                }

                if (httpConn != null) {
                    httpConn.close();
                }

                if (output != null) {
                    output.close();
                }

            }
        } catch (Throwable ignore) {
        }

        started = true;
    }
    
    public final void run() {
        try {
            loadIcon(url);
        } catch (Exception ex) {
        }

    }
    /**
     * Keeps the aspect ratio: 100x50 scaled to width 40 gives height 20. For each target pixel the
     * whole source is drawn under a 1x1 clip, shifted so source pixel (x*100/40, y*50/20) lands
     * there. At x=10 the source is drawn at -15. The result is an immutable copy.
     */
    private static Image scaleImage(Image src, int width) {
        int newHeight = width * src.getHeight() / src.getWidth();
        Image scaled = Image.createImage(width, newHeight);
        Graphics g = scaled.getGraphics();

        // nearest-neighbour scaling, one pixel at a time through the clip
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < width; x++) {
               g.setClip(x, y, 1, 1);
               g.drawImage(src, x - x * src.getWidth() / width, y - y * src.getHeight() / newHeight, Graphics.TOP | Graphics.LEFT);
            }
         }
    	
        return Image.createImage(scaled);
    }
}
