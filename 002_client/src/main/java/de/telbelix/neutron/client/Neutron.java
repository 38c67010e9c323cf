package de.telbelix.neutron.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import unnamed.e;

/**
 * The client's core. NeutronSession queues operations in sendQueue; a pump thread hands them to
 * the HttpSender one at a time, in order, and polls events with evop while auto polling is on.
 * receiveResponse calls the listener for each answered operation. A network error stops the pump
 * until NeutronSession.resumeCommunication, which sends the same operation again. Each poll
 * carries the pending channel changes (NeutronSession.chActions) as the byte[] P_CHANNEL; they
 * are dropped once a poll that carried them was answered.
 *
 * Messages are "EGN" and the version bytes (GpOperation.headerBytes), a byte that is 1 in
 * answers, the operation code, the invocation id and the parameters as one typed Hashtable.
 * Besides the keys the requests send, answers use: P_ERR (Integer) the return code; login:
 * P_SID, P_SUBSID, P_STATUS (Byte), P_USERNAME, P_PASSWORD; scores: P_POS (String position,
 * Integer, or int[] with P_SCORETABLE String[]), P_SHADOW; lists: P_VALUES (String[]); games:
 * P_ASID, P_POOL (Byte mode), P_CODE (Short connection id), P_ACTORS; events: P_CODE (byte[])
 * with P_DATA (Hashtable of Integer index to event data); skill: P_SKILL; buddy list: P_COUNT
 * and P_OFFSET (Byte new and old buddies), P_ACTORS, P_STATUS (byte[]), P_USERNAME, P_INFO,
 * P_SKILL (String[], int[]); buddy set: P_USERNAME, P_STATUS, P_INFO, P_VALUES, P_FILTER
 * (String[] visibility); abort matchmaking: P_STATUS (Boolean).
 */
public class Neutron implements Runnable {

	private final String footprint = "{Footprint.Client.Core}";

	public static final Byte P_ERR = new Byte((byte) 0);
	public static final Byte P_SID = new Byte((byte) 1);
	public static final Byte P_ACTORS = new Byte((byte) 2);
	public static final Byte P_APPPW = new Byte((byte) 3);
	public static final Byte P_ASID = new Byte((byte) 4);
	public static final Byte P_ASSET = new Byte((byte) 5);
	public static final Byte P_ASSETSERVER = new Byte((byte) 6);
	public static final Byte P_CHANNEL = new Byte((byte) 7);
	public static final Byte P_CNS = new Byte((byte) 8);
	public static final Byte P_CODE = new Byte((byte) 9);
	public static final Byte P_COUNT = new Byte((byte) 10);
	public static final Byte P_COUNTRY = new Byte((byte) 11);
	public static final Byte P_DATA = new Byte((byte) 12);
	public static final Byte P_FILTER = new Byte((byte) 13);
	public static final Byte P_GAMEVERSION = new Byte((byte) 14);
	public static final Byte P_HANDSETID = new Byte((byte) 15);
	public static final Byte P_INFO = new Byte((byte) 16);
	public static final Byte P_LEASETIME = new Byte((byte) 17);
	public static final Byte P_LIBVERSION = new Byte((byte) 18);
	public static final Byte P_MAXAS = new Byte((byte) 19);
	public static final Byte P_METAPRICE = new Byte((byte) 20);
	public static final Byte P_MINAS = new Byte((byte) 21);
	public static final Byte P_MSISDN = new Byte((byte) 22);
	public static final Byte P_NAME = new Byte((byte) 23);
	public static final Byte P_OFFSET = new Byte((byte) 24);
	public static final Byte P_PARAMS = new Byte((byte) 25);
	public static final Byte P_PASSWORD = new Byte((byte) 26);
	public static final Byte P_PLATFORM_ID = new Byte((byte) 27);
	public static final Byte P_POOL = new Byte((byte) 28);
	public static final Byte P_POS = new Byte((byte) 29);
	public static final Byte P_PRICEPOINT = new Byte((byte) 30);
	public static final Byte P_SCORE = new Byte((byte) 31);
	public static final Byte P_SCOREID = new Byte((byte) 32);
	public static final Byte P_SCORETABLE = new Byte((byte) 33);
	public static final Byte P_SERIALNO = new Byte((byte) 34);
	public static final Byte P_SHADOW = new Byte((byte) 35);
	public static final Byte P_SKILL = new Byte((byte) 36);
	public static final Byte P_STATUS = new Byte((byte) 37);
	public static final Byte P_SUBSCRIBERID = new Byte((byte) 38);
	public static final Byte P_SUBSID = new Byte((byte) 39);
	public static final Byte P_TIMEFRAME = new Byte((byte) 40);
	public static final Byte P_TOTALBYTES = new Byte((byte) 41);
	public static final Byte P_USERNAME = new Byte((byte) 42);
	public static final Byte P_VALUES = new Byte((byte) 43);

	static NeutronSession activeSession;
	static NeutronListener callbackListener;
	static short invocID;
	/** The event poll. */
	static GpOperation evop;
	static final Vector sendQueue = new Vector();
	/** Received events, each { Integer code, Hashtable data }. */
	static final Vector eventQueue = new Vector();
	static HttpSender httpSender;
	static short roundtripTime;
	static short roundtripExecuteTime;
	static boolean setKeepAlive;
	static boolean eventExecution = true;
	static boolean enableAutoPolling = true;
	static int waitMultiplier = 1;
	static int emptyPolls;
	static volatile boolean networkLoss;
	static String clientID;
	static int loginStatus = -1;
	static String userName;
	static String userPassword;

	/** Milliseconds between event polls, times waitMultiplier. */
	static final int POLL_INTERVAL = 500;
	static final int MAX_WAIT_MULTIPLIER = 8;
	private static final String STORE = "neutron";

	private static GpOperation current;
	private static volatile boolean answered;
	private static boolean senderWasIdle;
	private static long nextPoll;

	static {
		httpSender = new HttpSender();
		new Thread(new Neutron()).start();
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
			}
			pump();
		}
	}

	/**
	 * One step of the pump. An operation counts as done once the sender was idle on two steps in
	 * a row, so the sender has let go of it before the next one is handed over.
	 */
	private static void pump() {
		boolean idle = !httpSender.running;
		if (current != null && idle && senderWasIdle && (answered || current.returnCode == NeutronListener.RC_OP_NETWORK_ERROR)) {
			if (!answered) {
				networkLoss = true;
				callbackListener.networkStatusReturn(NeutronListener.RC_NETWORK_LOSS, current.returnCode);
			}
			current = null;
		}
		if (current == null && !networkLoss) {
			if (!sendQueue.isEmpty()) {
				current = (GpOperation) sendQueue.firstElement();
			} else if (enableAutoPolling && activeSession != null && activeSession.sid != null
					&& e._n() >= nextPoll) {
				current = evop;
				evop.addParameter(P_CHANNEL, NeutronSession.chActions);
			}
			if (current != null) {
				answered = false;
				current.returnCode = 0;
				current.getRetVals().clear();
				httpSender.send(current);
				idle = false;
			}
		}
		senderWasIdle = idle;
	}

	/** Calls the listener for an answered operation. */
	static void receiveResponse(GpOperation op) {
		sendQueue.removeElement(op);
		answered = true;
		int r = op.returnCode;
		NeutronListener l = callbackListener;
		if (op._opType == GpOperation.OPT_CUST) {
			l.customOpReturn(r, op.opCode, op.getRetVals());
			return;
		}
		switch (op.opCode) {
		case 0:
			l.pingReturn(r);
			break;
		case 2:
		case 6:
			l.setScoreReturn(r, (String) op.getRetVal(P_POS));
			break;
		case 53:
			l.setScoreReturn(r, (String[]) op.getRetVal(P_SCORETABLE), (int[]) op.getRetVal(P_POS));
			break;
		case 5:
			l.getShadowReturn(r, (byte[]) op.getRetVal(P_SHADOW));
			break;
		case 8:
		case 9:
		case 10:
			l.getScoresByReturn(r, (String[]) op.getRetVal(P_VALUES));
			break;
		case 11:
			l.getScorePositionReturn(r, intValue(op, P_POS));
			break;
		case 15:
		case 16:
			l.gamesListReturn(r, (String[]) op.getRetVal(P_VALUES));
			break;
		case 18:
		case 65:
			if (r == 0)
				activeSession.activeGame = new NeutronGame((String) op.getRetVal(P_ASID));
			Short connId = (Short) op.getRetVal(P_CODE);
			l.gameCreateReturn(r, byteValue(op, P_POOL), connId == null ? 0 : connId.shortValue(),
					(String[]) op.getRetVal(P_ACTORS));
			break;
		case 20:
			if (r == 0) {
				activeSession.sid = null;
				evop.getParameters().remove(P_SID);
			}
			l.logoutReturn(r);
			break;
		case 22:
			if (r == 0) {
				byte[] sent = (byte[]) op.getParameters().get(P_CHANNEL);
				byte[] pending = NeutronSession.chActions;
				NeutronSession.chActions = new byte[pending.length - sent.length];
				System.arraycopy(pending, sent.length, NeutronSession.chActions, 0, NeutronSession.chActions.length);
				processEvents(op);
			}
			nextPoll = e._n() + POLL_INTERVAL * waitMultiplier;
			break;
		case 31:
			l.deactivateQuitReturn(r);
			break;
		case 36:
		case 37:
			l.skillReturn(r, intValue(op, P_SKILL));
			break;
		case 38:
			l.abortMatchmakingReturn(r, Boolean.TRUE.equals(op.getRetVal(P_STATUS)));
			break;
		case 41:
			l.setActorInfoReturn(r);
			break;
		case 44:
			l.buddyGetListReturn(r, byteValue(op, P_COUNT), byteValue(op, P_OFFSET),
					(String[]) op.getRetVal(P_ACTORS), (byte[]) op.getRetVal(P_STATUS),
					(String[]) op.getRetVal(P_USERNAME), (String[]) op.getRetVal(P_INFO),
					(int[]) op.getRetVal(P_SKILL));
			break;
		case 45:
			l.buddySetReturn(r, (String) op.getRetVal(P_USERNAME), byteValue(op, P_STATUS),
					(String) op.getRetVal(P_INFO), (String) op.getRetVal(P_VALUES),
					(String[]) op.getRetVal(P_FILTER));
			break;
		case 47:
		case 62:
		case 68:
		case 70:
			activeSession.loginReturn(op);
			if (r == 0) {
				activeSession.sid = (byte[]) op.getRetVal(P_SID);
				evop.addParameter(P_SID, activeSession.sid);
				loginStatus = byteValue(op, P_STATUS);
				if (op.getRetVal(P_PASSWORD) != null) {
					userName = (String) op.getRetVal(P_USERNAME);
					userPassword = (String) op.getRetVal(P_PASSWORD);
				}
			}
			l.loginReturn(r, (byte) loginStatus);
			break;
		case 48:
			l.getPackagesReturn(r, (String[]) op.getRetVal(P_VALUES));
			break;
		case 51:
		case 52:
		case 54:
			l.sendGameDataReturn(r);
			break;
		case 58:
			l.getStatsForUserReturn(r, (String[]) op.getRetVal(P_VALUES));
			break;
		case 59:
			l.rateGameReturn(r);
			break;
		case 63:
			l.renameUserReturn(r, byteValue(op, P_STATUS));
			break;
		case 69:
			l.setWebPasswordReturn(r, (String) op.getRetVal(P_PASSWORD));
			break;
		case 72:
			l.billingInitReturn(r);
			break;
		case 103:
			l.sendSMSReturn(r);
			break;
		}
	}

	private static int intValue(GpOperation op, Byte key) {
		Integer value = (Integer) op.getRetVal(key);
		return value == null ? 0 : value.intValue();
	}

	private static byte byteValue(GpOperation op, Byte key) {
		Byte value = (Byte) op.getRetVal(key);
		return value == null ? 0 : value.byteValue();
	}

	/**
	 * Queues the events of an answered poll, if any, then hands the queued events to the listener
	 * while event execution is on. Polls that bring nothing make the next poll wait longer.
	 */
	static synchronized void processEvents(GpOperation poll) {
		if (poll != null) {
			byte[] codes = (byte[]) poll.getRetVal(P_CODE);
			Hashtable data = (Hashtable) poll.getRetVal(P_DATA);
			for (int i = 0; i < codes.length; i++)
				eventQueue.addElement(new Object[] { new Integer(codes[i]), data.get(new Integer(i)) });
			emptyPolls = codes.length == 0 ? emptyPolls + 1 : 0;
			waitMultiplier = Math.min(emptyPolls + 1, MAX_WAIT_MULTIPLIER);
		}
		while (eventExecution && !eventQueue.isEmpty()) {
			Object[] event = (Object[]) eventQueue.firstElement();
			eventQueue.removeElementAt(0);
			callbackListener.eventAction(((Integer) event[0]).intValue(), (Hashtable) event[1]);
		}
	}

	/** The subscription id stored on the handset; the literal "" when none is stored. */
	static String getSubscriptionId() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				if (store.getNumRecords() > 0 && store.getRecordSize(1) > 0)
					return new String(store.getRecord(1), "UTF-8");
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return "";
	}

	static void setSubscriptionId(String id) {
		try {
			byte[] data = (id == null ? "" : id).getBytes("UTF-8");
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/** One message: header, answer flag, operation code, invocation id and the parameters. */
	public static byte[] serializeParameters(Hashtable params, boolean answer, byte opCode, short invocId)
			throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(GpOperation.headerBytes);
		out.writeBoolean(answer);
		out.writeByte(opCode);
		out.writeShort(invocId);
		writeValue(out, params);
		return bytes.toByteArray();
	}

	/**
	 * Reads one message into params and returns its operation code. A stream without the header,
	 * of the other direction, with an unknown type or cut short is refused with an IOException.
	 */
	public static byte deserializeParameters(InputStream in, Hashtable params, boolean answer)
			throws IOException {
		DataInputStream data = new DataInputStream(in);
		for (int i = 0; i < GpOperation.headerBytes.length; i++)
			if (data.readByte() != GpOperation.headerBytes[i])
				throw new IOException("not a Neutron message");
		if (data.readBoolean() != answer)
			throw new IOException("unexpected message direction");
		byte opCode = data.readByte();
		data.readShort();
		Object values = readValue(data);
		if (!(values instanceof Hashtable))
			throw new IOException("no parameters");
		Hashtable table = (Hashtable) values;
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			params.put(key, table.get(key));
		}
		return opCode;
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value instanceof Byte) {
			out.writeByte('b');
			out.writeByte(((Byte) value).byteValue());
		} else if (value instanceof Short) {
			out.writeByte('s');
			out.writeShort(((Short) value).shortValue());
		} else if (value instanceof Integer) {
			out.writeByte('i');
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			out.writeByte('l');
			out.writeLong(((Long) value).longValue());
		} else if (value instanceof Boolean) {
			out.writeByte('o');
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			out.writeByte('S');
			out.writeUTF((String) value);
		} else if (value instanceof byte[]) {
			byte[] array = (byte[]) value;
			out.writeByte('x');
			out.writeInt(array.length);
			out.write(array);
		} else if (value instanceof String[]) {
			String[] array = (String[]) value;
			out.writeByte('a');
			out.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
				out.writeUTF(array[i]);
		} else if (value instanceof int[]) {
			int[] array = (int[]) value;
			out.writeByte('n');
			out.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
				out.writeInt(array[i]);
		} else if (value instanceof Hashtable) {
			Hashtable table = (Hashtable) value;
			out.writeByte('h');
			out.writeInt(table.size());
			for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				writeValue(out, key);
				writeValue(out, table.get(key));
			}
		} else {
			throw new IOException("cannot send " + value);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int type = in.readByte();
		switch (type) {
		case 'b':
			return new Byte(in.readByte());
		case 's':
			return new Short(in.readShort());
		case 'i':
			return new Integer(in.readInt());
		case 'l':
			return new Long(in.readLong());
		case 'o':
			return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
		case 'S':
			return in.readUTF();
		case 'x': {
			byte[] array = new byte[length(in)];
			in.readFully(array);
			return array;
		}
		case 'a': {
			String[] array = new String[length(in)];
			for (int i = 0; i < array.length; i++)
				array[i] = in.readUTF();
			return array;
		}
		case 'n': {
			int[] array = new int[length(in)];
			for (int i = 0; i < array.length; i++)
				array[i] = in.readInt();
			return array;
		}
		case 'h': {
			int size = length(in);
			Hashtable table = new Hashtable();
			for (int i = 0; i < size; i++) {
				Object key = readValue(in);
				table.put(key, readValue(in));
			}
			return table;
		}
		default:
			throw new IOException("unknown value type " + type);
		}
	}

	private static int length(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			throw new IOException("bad length " + length);
		return length;
	}
}
