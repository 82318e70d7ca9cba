package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.LRUCache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The frequencies of the selected phrases, ai_selected_phrase_freq(phrase, freq) in the aitmp
 * database (phrases of up to 255 characters, compared exactly). The frequencies found are kept in a
 * cache of the given capacity.
 */
public class SelectedPhraseFrequencyTable implements IndexedFrequencyTable<Double> {

	/** The longest phrase the table holds. */
	private static final int MAX_LENGTH = 255;

	/** The most phrases one query asks for. */
	private static final int BATCH = 1000;

	protected String dbFreq = "aitmp";

	private final LRUCache<String, Double> cache;

	/**
	 * @param capacity the most frequencies to cache
	 */
	public SelectedPhraseFrequencyTable(int capacity) {
		this.cache = new LRUCache<String, Double>(capacity);
	}

	/**
	 * The frequency of each of the phrases the table holds. A database error is printed and gives
	 * the frequencies found until then.
	 */
	public Map<String, Double> getFrequency(List<String> phrases) {
		Map<String, Double> freqs = new HashMap<String, Double>();
		List<String> missing = new ArrayList<String>();
		for (String phrase : phrases) {
			Double freq = cache.get(phrase);
			if (freq != null) {
				freqs.put(phrase, freq);
			} else if (phrase.length() <= MAX_LENGTH) {
				missing.add(phrase);
			}
		}
		if (missing.isEmpty()) {
			return freqs;
		}
		IConn conn = new Conn(dbFreq);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (int from = 0; from < missing.size(); from += BATCH) {
				List<String> part = missing.subList(from, Math.min(from + BATCH, missing.size()));
				StringBuilder sql = new StringBuilder("select phrase, freq from ai_selected_phrase_freq where phrase in (");
				for (int i = 0; i < part.size(); i++) {
					sql.append(i == 0 ? "?" : ", ?");
				}
				sql.append(")");
				ps = conn.prepareStatement(sql.toString());
				for (int i = 0; i < part.size(); i++) {
					ps.setString(i + 1, part.get(i));
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					freqs.put(rs.getString(1), rs.getDouble(2));
					cache.put(rs.getString(1), rs.getDouble(2));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return freqs;
	}

	/**
	 * Adds each value to the frequency of its phrase (phrases longer than the table holds are left
	 * out); a cached frequency is raised with it.
	 */
	public void incrementTableWithIdx(Map<String, Double> increments, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_selected_phrase_freq(phrase, freq) values(?, ?)"
					+ " on duplicate key update freq = freq + values(freq)");
			for (Map.Entry<String, Double> e : increments.entrySet()) {
				if (e.getKey().length() > MAX_LENGTH) {
					continue;
				}
				ps.setString(1, e.getKey());
				ps.setDouble(2, e.getValue());
				ps.executeUpdate();
				Double cached = cache.get(e.getKey());
				if (cached != null) {
					cache.put(e.getKey(), cached + e.getValue());
				}
			}
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
