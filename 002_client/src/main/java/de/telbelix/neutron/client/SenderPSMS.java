/*
 * Sends the premium text held in NeutronSession's static psmsText over an already opened
 * connection, setting the shared HTTP sender's result to -2 before sending.
 */
package de.telbelix.neutron.client;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

class SenderPSMS {
	private final String			footprint = "{Footprint.Transport.PSMS}";

	SenderPSMS() {
	}

    static void sendPSMS(Connection conn) throws IOException {
        MessageConnection msgcon = (MessageConnection) conn;
        TextMessage msg = (TextMessage) msgcon.newMessage(MessageConnection.TEXT_MESSAGE);

        Neutron.httpSender.result = -2;
        msg.setPayloadText(NeutronSession.psmsText);
        msgcon.send(msg);
    }
}
