package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.Map;

/**
 * The frequencies of the k-shingles of the pooled sentences, ai_shingle_freq(shingle, dimension,
 * freq) in the aitmp database: a shingle is its text (up to 255 characters, compared exactly), its
 * dimension the count of its characters. The frequencies found are kept in a cache of the given
 * capacity.
 */
public class ShingleSentenceFrequencyTable extends TextFrequencyTable {

	/**
	 * @param capacity the most frequencies to cache
	 */
	public ShingleSentenceFrequencyTable(int capacity) {
		super("ai_shingle_freq", "shingle", true, capacity);
	}

	/**
	 * Adds each value to the frequency of its shingle (shingles longer than the table holds are left
	 * out); a cached frequency is raised with it.
	 */
	public void incrementTable(Map<String, Double> increments, IConn conn) throws SQLException {
		increment(increments, conn);
	}
}
