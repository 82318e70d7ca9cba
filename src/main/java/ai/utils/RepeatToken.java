/*
 * A value pair of a timestamp and a random number, equal to another token only when both fields
 * match.
 */
package ai.utils;

/**
 * <p>
 * RepeatToken: a timestamp and random value pair identifying a request.
 * </p>
 */
public class RepeatToken {

	private long timestamp;
	private long random;

	/**
	 * Both strings are parsed with Long.valueOf, so null or non-numeric input throws
	 * NumberFormatException.
	 */
	public RepeatToken(String t, String r) {
		this.timestamp = Long.valueOf(t);
		this.random = Long.valueOf(r);
	}

	public RepeatToken(long t, long r) {
		this.timestamp = t;
		this.random = r;
	}

	public long getTimeStamp() {
		return this.timestamp;
	}

	public void setTimeStamp(long t) {
		this.timestamp = t;
	}

	public long getRandom() {
		return this.random;
	}

	public void setRandom(long r) {
		this.random = r;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RepeatToken) {
			RepeatToken p = (RepeatToken) obj;
			if (this.timestamp == p.timestamp && this.random == p.random) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Renders as (timestamp,random), for example (5,42).
	 */
	@Override
	public String toString() {
		return "(" + this.timestamp + "," + this.random + ")";
	}
}
