/*
 * Loads the player's records from one RMS record when constructed and writes them back on save.
 * Both read and write the fields in the same order: five top scores, battles, battles won and rank
 * as ints, then the profile as UTF text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's records, kept in one RMS record: the five top scores (highest first), battles
 * fought and won, the rank, and the profile "name::email::country::".
 */
final class Records {

	private static final String STORE = "navalrecords";

	int[] topScores = new int[5];
	int battles;
	int battlesWon;
	int rank;
	String userInfo = "";

	Records() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// A new store has no records, so every field keeps its default: zero scores and
			// counters and an empty profile.
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < topScores.length; i++)
					topScores[i] = in.readInt();
				battles = in.readInt();
				battlesWon = in.readInt();
				rank = in.readInt();
				userInfo = in.readUTF();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < topScores.length; i++)
				out.writeInt(topScores[i]);
			out.writeInt(battles);
			out.writeInt(battlesWon);
			out.writeInt(rank);
			out.writeUTF(userInfo);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, and later saves overwrite record 1, the one the
			// constructor reads.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
