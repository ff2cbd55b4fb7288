/*
 * Downloads the whole body at a URL when run, then passes the bytes and the chat room to the
 * target's deliver method. It does not start itself. Errors are printed and dropped, and deliver
 * is not called when the download fails.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public final class UrlFetcher implements Runnable {

	public String url = "";
	public ChatRoom messageOwner;
	public MessageHub target;

	public UrlFetcher(MessageHub target, String url, ChatRoom room) {
		this.target = target;
 		this.url = url;
 		this.messageOwner = room;
	}

	public final void run() {
 		try {
	 		fetch(this.url);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
	}

	private void fetch(String url) throws IOException {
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
			// deliver runs on the fetching thread before the streams are closed.
			target.deliver(buffer, messageOwner);
		} finally {
			if(is != null) is.close();
			if(conn != null) conn.close();
			if(baos != null) baos.close();
		}
	}
}
