/*
 * Fetches a URL's content on its own thread and hands the bytes to a Connection listener. run
 * calls download and prints any exception, so the listener gets nothing when the fetch fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class Downloader implements Runnable{

	public Connection listener;
	public String url = "";

		public Downloader(Connection listener,String url) {
			this.listener=listener;
			this.url=url;
		}

		public final void run() {
			try {
				download(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void download(String downloadUrl) throws IOException {
			ContentConnection connection = null;
			DataInputStream inputStream = null;
			ByteArrayOutputStream byteArrayOutputStream = null;

			try {
				connection = (ContentConnection) Connector.open(downloadUrl);

			    inputStream = connection.openDataInputStream();

				byte imageData[] = null;

				// A known length is read with readFully into an array of that size; otherwise
				// bytes are read one at a time until read returns -1.
				if (connection.getLength() != -1) {
					// Read the data into an array
					imageData = new byte[(int) connection.getLength()];
					inputStream.readFully(imageData);
				} else {
					// Length unknown: read until the end of the stream
					int ch;
					byteArrayOutputStream = new ByteArrayOutputStream();
					while ( (ch = inputStream.read()) != -1) {
						byteArrayOutputStream.write(ch);
					}
					imageData = byteArrayOutputStream.toByteArray();
					byteArrayOutputStream.close();
				}
				// handleData runs on the download thread, before the finally block closes the
				// streams.
				this.listener.handleData(imageData);
			} finally {
				if (inputStream != null)
					inputStream.close();
				if (connection != null)
					connection.close();
				if (byteArrayOutputStream != null)
					byteArrayOutputStream.close();
			}
		}

	}
