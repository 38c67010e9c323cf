/*
 * Models one protocol command exchanged with an NPeer and converts it to and from bytes. Outgoing
 * commands come from the type-based constructor or createAck. These pick flags, channel and
 * per-peer sequence numbers and, for CT_CONNECT, build a fixed 32-byte payload, and serialize then
 * writes a big-endian header followed by the payload. Incoming commands are parsed by the stream
 * constructor, which reads the same header, the type-specific fields and the payload, and on
 * CT_VERIFYCONNECT updates the peer's id and state. The layout written by serialize and the layout
 * read by the stream constructor must stay in step.
 */
package de.telbelix.neutron.client;

import java.io.DataInputStream;
import java.io.IOException;

public class NCommand {

	/**
	 * Written at header offset 2, and the type constructor overrides this default for each command
	 * type.
	 */
	byte commandFlags = NCommand.FLAG_RELIABLE;
	
	public final static int FLAG_RELIABLE = 1;
	public final static int FLAG_UNSEQUENCED = 2;
	
	final static byte FV_UNRELIABLE = 0;
	
	final static byte FV_RELIABLE = 1;
	
	final static byte FV_UNRELIBALE_UNSEQUENCED = 2;
	
	byte commandType;
	
	// first byte of a serialized command
	
	
	public final static byte CT_NONE = 0;
	public final static byte CT_ACK = 1;
	public final static byte CT_CONNECT = 2;
	public final static byte CT_VERIFYCONNECT = 3;
	public final static byte CT_DISCONNECT = 4;
	public final static byte CT_PING = 5;
	public final static byte CT_SENDRELIABLE = 6;
	public final static byte CT_SENDUNRELIABLE = 7;
	public final static byte CT_SENDUNSEQUENCED = 11;

	byte commandChannelID;
	int reliableSequenceNumber;
	int unreliableSequenceNumber;	// optional, if type is 7
	int unsequencedGroupNumber;	// optional, if type is 11
	byte[] commandPayload;

	int commandSentTime;
	byte commandSentCount;
	
	int ackReceivedReliableSequenceNumber;
	int ackReceivedSentTime;
	
	/**
	 * Type, channel, flags, a constant byte, a 4-byte total length and a 4-byte reliable sequence
	 * number. Unreliable and unsequenced commands add 4 more bytes after these.
	 */
	static final int HEADER_LENGTH = 12;
	
	public NCommand(NPeer nPeer, byte type, byte[] payload) {

		commandType = type;
		commandFlags = FLAG_RELIABLE;
		// -1 stays for control commands. Only the three send types set channel 0 here, and
		// createAck copies the acked command's channel.
		commandChannelID = -1;
		commandPayload = payload;
		
		switch (commandType) {
		case CT_ACK:
			commandFlags = 0;
			// payload: acked reliable sequence number and sent time (2x int)
			
			break;
		case CT_CONNECT:
			// connect payload: local MTU followed by fixed protocol settings
			
		    commandPayload = new byte[32];
			
		    commandPayload[0] = 0x00;
			commandPayload[1] = 0x00;
			// Bytes 2 and 3 carry the low 16 bits of the local MTU, high byte first. Bytes not
			// assigned stay zero because new arrays are zero-filled.
			commandPayload[2] = (byte) (nPeer.rt.localMTU>>>8);
			commandPayload[3] = (byte) (nPeer.rt.localMTU>>>0);

			commandPayload[4] = (byte) 0x00;
			commandPayload[5] = (byte) 0x00;
			commandPayload[6] = (byte) 0x80;
			commandPayload[7] = (byte) 0x00;

			commandPayload[11] = 0x01;
			
			commandPayload[15] = 0x00;
		
			commandPayload[19] = 0x00;

			commandPayload[22] = 0x13;
			commandPayload[23] = (byte) 0x88;
			
			commandPayload[27] = 0x02;
			
			commandPayload[31] = 0x02;
		
			break;
		case CT_DISCONNECT:
			// Disconnect is flagged unsequenced unless the peer is already connected.
			if (nPeer.peerState != 3) commandFlags = FLAG_UNSEQUENCED;	// 3: connected
			
			break;
		case CT_PING:
			break;
		case CT_SENDRELIABLE:
			commandChannelID = (byte) 0x00;
			break;
		case CT_SENDUNRELIABLE:
			commandFlags = 0;
			// The pre-increment changes the peer's counter, so each unreliable command built takes
			// a number one above the previous one; unsequenced commands below do the same with the
			// group counter.
			unreliableSequenceNumber = ++nPeer.outgoingUnreliableSequenceNumber;
			commandChannelID = (byte) 0x00;
			 break;
		case CT_SENDUNSEQUENCED:
			commandFlags = FLAG_UNSEQUENCED;
			unsequencedGroupNumber = ++nPeer.outgoingUnsequencedGroupNumber;
			commandChannelID = (byte) 0x00;
			break;
		}
		
	}

	static NCommand createAck(NPeer nPeer, NCommand ackedNCommand, int ackedSentTime) {
		// The 8-byte ack payload holds the acked reliable sequence number and then the sent time,
		// both big-endian. These are the two ints the stream constructor reads for CT_ACK.
		byte[] ackPayload = new byte[HEADER_LENGTH - 4];
		
		// is reliableSequenceNumber of received command, WRITTEN to ACK-BUFFER.
		ackPayload[0] = (byte) ((ackedNCommand.reliableSequenceNumber >>> 24) & 0xFF);
		ackPayload[1] = (byte) ((ackedNCommand.reliableSequenceNumber >>> 16) & 0xFF);
		ackPayload[2] = (byte) ((ackedNCommand.reliableSequenceNumber >>> 8) & 0xFF);
		ackPayload[3] = (byte) ((ackedNCommand.reliableSequenceNumber >>> 0) & 0xFF);
		
		// is time value of acked/received command, WRITTEN to ACK-BUFFER.
		ackPayload[4] = (byte) ((ackedSentTime >>> 24) & 0xFF);
		ackPayload[5] = (byte) ((ackedSentTime >>> 16) & 0xFF);
		ackPayload[6] = (byte) ((ackedSentTime >>> 8) & 0xFF);
		ackPayload[7] = (byte) ((ackedSentTime >>> 0) & 0xFF);

		NCommand ncommand = new NCommand(nPeer, CT_ACK, ackPayload);
		
		ncommand.commandChannelID = ackedNCommand.commandChannelID;
		
		return ncommand;
	}
	
	/**
	 * Reads one command from the stream. xlen is the total length including the header, so a
	 * reliable send with xlen 17 has a payload of 17 - 12 = 5 bytes. For unreliable or unsequenced
	 * sends the extra 4-byte number takes another 4 bytes.
	 */
	public NCommand(NPeer nPeer, DataInputStream comWrap) throws Exception  {
		commandType = comWrap.readByte();
		commandChannelID = comWrap.readByte();
		commandFlags = comWrap.readByte();
		// Skips the constant byte that serialize writes at offset 3.
		comWrap.readByte();
		
		int xlen = comWrap.readInt();
		reliableSequenceNumber = comWrap.readInt();
		
		switch (commandType) {
		case CT_ACK:
			ackReceivedReliableSequenceNumber = comWrap.readInt();
			ackReceivedSentTime = comWrap.readInt();
			break;
		case CT_CONNECT:
			break;
		case CT_VERIFYCONNECT:
			short peerID = comWrap.readShort();
			// The short id plus these 30 bytes consume the 32-byte body of the connect reply.
			comWrap.read(new byte[30]);
			
			nPeer.peerID = peerID;
			nPeer.peerState = 3;	// connected
			break;
		case CT_DISCONNECT:
			break;
		case CT_PING:
			break;
		case CT_SENDRELIABLE:
			commandPayload = allocatePayload(xlen - HEADER_LENGTH);	// read from commandwrapper here
			break;
		case CT_SENDUNSEQUENCED:
			unsequencedGroupNumber = comWrap.readInt();
			commandPayload = allocatePayload(xlen - HEADER_LENGTH - 4);	// read from commandwrapper here
			break;
		case CT_SENDUNRELIABLE:
			unreliableSequenceNumber = comWrap.readInt();
			commandPayload = allocatePayload(xlen - HEADER_LENGTH - 4);	// read from commandwrapper here
			break;
		}
		
		// Commands without a body leave commandPayload null, so nothing more is read for them.
		if(commandPayload!= null) {
			comWrap.read(commandPayload);
		}
	}

	/**
	 * Rejects a declared length too small for its header before a negative array size is
	 * requested; for example, xlen 10 on a reliable send gives -2.
	 */
	private static byte[] allocatePayload(int length) throws IOException {
		if (length < 0) {
			throw new IOException("invalid command length: " + length);
		}
		return new byte[length];
	}

	/**
	 * Writes whatever value reliableSequenceNumber holds, since the type constructor never sets
	 * it.
	 */
	byte[] serialize() {
		int plen = commandPayload == null ? 0 : commandPayload.length;
		int headerLength = HEADER_LENGTH;

		if (commandType == CT_SENDUNRELIABLE || commandType == CT_SENDUNSEQUENCED) headerLength += 4;
		
		byte[] payload = new byte[headerLength + plen];
		
		payload[0] = commandType;
		payload[1] = commandChannelID;
		payload[2] = commandFlags;
		payload[3] = (byte) 4;
		
		// The length field counts header plus payload, so a 5-byte unreliable send gives 16 + 5 =
		// 21.
		payload[4] = (byte) (payload.length >>> 24);
		payload[5] = (byte) (payload.length >>> 16);
		payload[6] = (byte) (payload.length >>>  8);
		payload[7] = (byte) (payload.length >>>  0);

		payload[8] = (byte) ((reliableSequenceNumber >>> 24) & 0xFF);
		payload[9] = (byte) ((reliableSequenceNumber >>> 16) & 0xFF);
		payload[10] = (byte) ((reliableSequenceNumber >>> 8) & 0xFF);
		payload[11] = (byte) ((reliableSequenceNumber >>> 0) & 0xFF);
		
		// to be consumed at @NCommand::NCommand(NPeer nPeer, DataInputStream comWrap)
		
		if (commandType == CT_SENDUNRELIABLE) {
			payload[12] = (byte) ((unreliableSequenceNumber >>> 24) & 0xFF);
			payload[13] = (byte) ((unreliableSequenceNumber >>> 16) & 0xFF);
			payload[14] = (byte) ((unreliableSequenceNumber >>> 8) & 0xFF);
			payload[15] = (byte) ((unreliableSequenceNumber >>> 0) & 0xFF);
		}
		
		if (commandType == CT_SENDUNSEQUENCED) {
			payload[12] = (byte) ((unsequencedGroupNumber >>> 24) & 0xFF);
			payload[13] = (byte) ((unsequencedGroupNumber >>> 16) & 0xFF);
			payload[14] = (byte) ((unsequencedGroupNumber >>> 8) & 0xFF);
			payload[15] = (byte) ((unsequencedGroupNumber >>> 0) & 0xFF);
		}
		
		// The payload starts right after the header, at offset 12, or at 16 for unreliable and
		// unsequenced sends.
		if(plen>0) System.arraycopy(commandPayload, 0, payload, headerLength, plen);
		
		 return payload;
	}

	/**
	 * The sent time is shown in hex, after the reliable and unreliable sequence numbers.
	 */
	public String toString() {
		return "NC(" 	+ commandChannelID 
						+ " r/u/t:" + reliableSequenceNumber + "/" + unreliableSequenceNumber + "/" + Integer.toHexString(commandSentTime) 
						+ ")";
	}
}
