package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class UrlLoader implements Runnable {

	public ContactGroup group;
	public Connection connection;
	public String remoteUrl = "";

	public UrlLoader(Connection connection, String url, ContactGroup group) {
		this.connection = connection;
		remoteUrl = url;
		this.group = group;
	}

	// ------------------------------------ other -------------------------------------------------
	public final void run() {
		try {
			load(remoteUrl);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Downloads the content at the URL and passes it to the connection.
        
	private void load(String url) throws IOException {

		// This local variable hides the field. The field is the one that receives the data.
		ContentConnection connection = (ContentConnection) Connector.open(url);
		DataInputStream is = connection.openDataInputStream();
		ByteArrayOutputStream os = null;

		try {
			connection.getLength();
			os = new ByteArrayOutputStream();
			int ch;

			// Reads until end of stream, so the content length need not be known.
			while ((ch = is.read()) != -1) {
                          os.write(ch);
			}
			byte[] image = os.toByteArray();
			os.close();

			// The connection gets the whole body only after the stream ends. On any exception
			// nothing is delivered.
			this.connection.onData(image, group);

		} finally {

			// Runs on success and failure alike. Closing the byte stream a second time has no
			// effect.
			if (is != null) {
				is.close();
			}

			if (connection != null) {
				connection.close();
			}

			if (os != null) {
				os.close();
			}
		}
	}
}
