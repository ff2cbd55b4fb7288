package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	public static void sendSms(String contact,String message) throws Exception {
		// 1. open a connection to the receiver;
		MessageConnection con = (MessageConnection) Connector.open("sms://"+contact);
		// 2. Create a new text message;
		TextMessage tmsg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
		tmsg.setPayloadText(message);
		// 3. send it
		con.send(tmsg);
		// If send throws, this line is skipped and the exception goes to the caller.
		con.close();
	}
}
