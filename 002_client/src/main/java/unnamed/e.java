package unnamed;

/** The clock the client reads, and two guards that the client's calls pass. */
public final class e {

	private e() {
	}

	/** The current time in milliseconds. */
	public static long _n() {
		return System.currentTimeMillis();
	}

	public static boolean _a0() {
		return false;
	}

	public static boolean _a1() {
		return false;
	}
}
