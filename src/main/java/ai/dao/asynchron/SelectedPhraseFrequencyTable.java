package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.Map;

/**
 * The frequencies of the selected phrases, ai_selected_phrase_freq(phrase, freq) in the aitmp
 * database (phrases of up to 255 characters, compared exactly). The frequencies found are kept in a
 * cache of the given capacity.
 */
public class SelectedPhraseFrequencyTable extends TextFrequencyTable implements IndexedFrequencyTable<Double> {

	/**
	 * @param capacity the most frequencies to cache
	 */
	public SelectedPhraseFrequencyTable(int capacity) {
		super("ai_selected_phrase_freq", "phrase", false, capacity);
	}

	/**
	 * Adds each value to the frequency of its phrase (phrases longer than the table holds are left
	 * out); a cached frequency is raised with it.
	 */
	public void incrementTableWithIdx(Map<String, Double> increments, IConn conn) throws SQLException {
		increment(increments, conn);
	}
}
