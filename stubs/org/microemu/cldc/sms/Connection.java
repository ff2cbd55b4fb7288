// Stand-in for the phone's SMS network: MicroEmulator opens "sms://" through this class, and
// instead of sending it records each text message (address and text) in `sent` and prints it.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * openConnection keeps the name as the default address for newMessage, and send appends to sent,
 * which all connections share.
 */
public class Connection implements MessageConnection, ConnectionImplementation {

	/** Every message sent so far, as "address|text". */
	public static final Vector sent = new Vector();

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	/**
	 * Always a TextMessage, whatever the type; under JSR 120 a binary type gives a BinaryMessage.
	 */
	public Message newMessage(String type, final String to) {
		return new TextMessage() {
			private String messageAddress = to;
			private String text;

			public String getAddress() {
				return messageAddress;
			}

			public void setAddress(String value) {
				messageAddress = value;
			}

			public Date getTimestamp() {
				return null;
			}

			public String getPayloadText() {
				return text;
			}

			public void setPayloadText(String value) {
				text = value;
			}
		};
	}

	public void send(Message message) {
		String record = message.getAddress() + "|" + ((TextMessage) message).getPayloadText();
		sent.addElement(record);
		System.out.println("SMS sent: " + record);
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in does not receive");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("the SMS stand-in does not receive");
	}

	public void close() {
	}
}
