/*
 * Fetches a URL's whole body when run and hands it as one byte array to the handler's handleData;
 * any failure is printed by run, and the handler is not called.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class UrlFetchTask implements Runnable {
	public Connection handler;
	public String url = "";

	public UrlFetchTask(Connection handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	public final void run() {
		try {
			download(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void download(String url) throws IOException {
		/*Start opening connection*/
		ContentConnection connection = (ContentConnection) Connector.open(url);
		DataInputStream input = connection.openDataInputStream();
		ByteArrayOutputStream bytestream = null;
		try {
			/*If the connection length is known*/
			long length = connection.getLength();
			byte[] buf;
			if (length >= 0) {
				//Read exactly the announced number of bytes, growing as data arrives
				bytestream = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				long remaining = length;
				while (remaining > 0) {
					// Each read asks for at most 4096 bytes and never more than remain, so with
					// length 5000 the first read asks for 4096 and a later one for 904; an early
					// end of stream throws EOFException.
					int n = input.read(chunk, 0, (int) Math.min(chunk.length, remaining));
					if (n == -1) {
						throw new EOFException();
					}
					bytestream.write(chunk, 0, n);
					remaining -= n;
				}
				buf = bytestream.toByteArray();
				bytestream.close();
			} else {
				// When the length is unknown (negative), single bytes are read until end of
				// stream.
				bytestream = new ByteArrayOutputStream();
				int ch;
				//Load the file into an output stream and toByteArray it
				while ((ch = input.read()) != -1) {
					bytestream.write(ch);
				}
				buf = bytestream.toByteArray();
				bytestream.close();
			}

			// Reached only once the full body is buffered.
			handler.handleData(buf);
		} finally {
			//general cleaning up
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.close();
			}
			if (bytestream != null) {
				bytestream.close();
			}
		}
	}
}
