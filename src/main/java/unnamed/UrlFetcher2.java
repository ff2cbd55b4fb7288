/*
 * Downloads the whole body at a URL through the Generic Connection Framework and hands the bytes
 * to a MessageHub callback. run prints any exception's stack trace instead of propagating it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class UrlFetcher2
  implements Runnable
{
  public String url = "";
  public MessageHub callback;

  public UrlFetcher2(MessageHub callback, String url)
  {
    this.callback = callback;
    this.url = url;
  }

  public final void run()
  {
    try {
      fetch(this.url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void fetch(String address) throws IOException {
    ContentConnection connection = 
      (ContentConnection)Connector.open(address);
    DataInputStream input = connection.openDataInputStream();
    ByteArrayOutputStream output = null;
    try {
      byte[] data;
      int length;
      // A known length sizes the array exactly, and readFully fills it. A value of -1 means the
      // length is unknown, so bytes are copied one at a time until end of stream.
      if ((length = (int)connection.getLength()) != -1) {
        data = new byte[length];
        input.readFully(data);
      } else {
        output = new ByteArrayOutputStream();
        int read;
        while ((read = input.read()) != -1) {
          output.write(read);
        }

        data = output.toByteArray();
        output.close();
      }

      // The callback is reached only after a full read. The streams and connection are closed in
      // finally either way.
      this.callback.onData(data);
    }
    finally {
      if (input != null) input.close();
      if (connection != null) connection.close();
      if (output != null) output.close(); 
    }
  }
}
