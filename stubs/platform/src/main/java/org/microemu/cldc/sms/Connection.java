package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the handset's sms:// connection, which MicroEmulator loads for Connector.open
 * ("sms://number"). No network carries the message: sending prints "SMS to number: text".
 */
public class Connection implements MessageConnection, ConnectionImplementation {

	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		Connection connection = new Connection();
		connection.number = name.substring("sms://".length());
		return connection;
	}

	/**
	 * In WMA, "binary" is also a valid message type. Here every type except text throws
	 * IllegalArgumentException.
	 */
	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException(type);
		}
		return new Text();
	}

	public void send(Message msg) throws IOException {
		if (number == null) {
			throw new IOException("connection closed");
		}
		System.out.println("SMS to " + number + ": " + ((Text) msg).text);
	}

	public void close() {
		number = null;
	}

	private static final class Text implements TextMessage {
		String text;

		public void setPayloadText(String data) {
			text = data;
		}
	}
}
