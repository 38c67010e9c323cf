/*
 * Checks that parameters written by Neutron.serializeParameters come back unchanged through
 * Neutron.deserializeParameters. The checks cover each value type, nested tables and arrays. They
 * also check that damaged or cut streams, and a request read where an answer is expected, raise
 * IOException. The last test checks that a value of an unsupported type is refused when writing.
 */
package de.telbelix.neutron.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

/** The message format that requests and answers travel in. */
public class CodecTest {

	/**
	 * deserializeParameters returns the operation byte written by serializeParameters, so the 47
	 * passed in must come back. The short -3 is not checked here.
	 */
	private static Hashtable roundTrip(Hashtable params, boolean answer) throws IOException {
		byte[] bytes = Neutron.serializeParameters(params, answer, (byte) 47, (short) -3);
		Hashtable read = new Hashtable();
		assertEquals(47, Neutron.deserializeParameters(new ByteArrayInputStream(bytes), read, answer));
		return read;
	}

	@Test
	public void everyValueTypeIsReadBackAsWritten() throws IOException {
		Hashtable nested = new Hashtable();
		nested.put("Status", new Byte((byte) 1));
		nested.put(new Integer(2), "two");
		Hashtable params = new Hashtable();
		params.put(Neutron.P_CODE, new Byte((byte) -8));
		// 40000 does not fit in a short and becomes -25536. The same wrapped value must come back.
		params.put(Neutron.P_POOL, new Short((short) 40000));
		params.put(Neutron.P_COUNT, new Integer(-123456));
		params.put(Neutron.P_SCORE, new Long(1L << 40));
		params.put(Neutron.P_STATUS, Boolean.TRUE);
		params.put(Neutron.P_USERNAME, "Zoë");
		params.put(Neutron.P_DATA, nested);
		Hashtable read = roundTrip(params, false);
		// assertEquals works on the whole table here only because none of these values are arrays.
		// The arrays below are checked one by one with assertArrayEquals.
		assertEquals(params, read);

		params.clear();
		params.put(Neutron.P_SID, new byte[] { 0, -1, 127 });
		params.put(Neutron.P_INFO, new String[] { "a", "" });
		params.put(Neutron.P_POS, new int[] { 3, -4 });
		read = roundTrip(params, true);
		assertArrayEquals(new byte[] { 0, -1, 127 }, (byte[]) read.get(Neutron.P_SID));
		assertArrayEquals(new String[] { "a", "" }, (String[]) read.get(Neutron.P_INFO));
		assertArrayEquals(new int[] { 3, -4 }, (int[]) read.get(Neutron.P_POS));
	}

	@Test
	public void badStreamsAreRefused() throws IOException {
		Hashtable params = new Hashtable();
		params.put(Neutron.P_NAME, "duel");
		byte[] answer = Neutron.serializeParameters(params, true, (byte) 0, (short) 0);
		// Each corruption starts from a fresh clone, so every case damages only one thing in an
		// otherwise valid answer.
		refused(answer.clone(), 0, 'X');
		// the type of the value "duel", which ends the message
		refused(answer.clone(), answer.length - 7, 'q');
		// Dropping the last two bytes makes the stream end inside the final value.
		byte[] cut = new byte[answer.length - 2];
		System.arraycopy(answer, 0, cut, 0, cut.length);
		refused(cut, 0, 'E');
		// a request where an answer is expected
		refused(Neutron.serializeParameters(params, false, (byte) 0, (short) 0), 0, 'E');
	}

	/**
	 * Overwrites one byte with the low byte of the char. The test fails unless reading throws
	 * IOException, and any other exception still makes the test error.
	 */
	private static void refused(byte[] bytes, int at, char value) {
		bytes[at] = (byte) value;
		try {
			Neutron.deserializeParameters(new ByteArrayInputStream(bytes), new Hashtable(), true);
			fail("read " + new String(bytes));
		} catch (IOException expected) {
		}
	}

	@Test(expected = IOException.class)
	public void aValueOfAnotherTypeIsNotSent() throws IOException {
		Hashtable params = new Hashtable();
		params.put(Neutron.P_DATA, new Object());
		Neutron.serializeParameters(params, false, (byte) 0, (short) 0);
	}
}
