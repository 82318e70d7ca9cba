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
 * A table of texts (up to 255 characters, compared exactly) and their frequencies in the aitmp
 * database; the frequencies found are kept in a cache of the given capacity.
 */
public abstract class TextFrequencyTable implements FrequencyTable<Double> {

	/** The longest text the table holds. */
	private static final int MAX_LENGTH = 255;

	/** The most texts one query asks for. */
	private static final int BATCH = 1000;

	protected String dbFreq = "aitmp";

	private final LRUCache<String, Double> cache;

	/** The table, its text column, and whether it keeps a text's length as its dimension. */
	private final String table;
	private final String column;
	private final boolean dimension;

	/**
	 * @param capacity the most frequencies to cache
	 */
	protected TextFrequencyTable(String table, String column, boolean dimension, int capacity) {
		this.table = table;
		this.column = column;
		this.dimension = dimension;
		this.cache = new LRUCache<String, Double>(capacity);
	}

	/**
	 * The frequency of each of the texts the table holds. A database error is printed and gives
	 * the frequencies found until then.
	 */
	public Map<String, Double> getFrequency(List<String> texts) {
		Map<String, Double> freqs = new HashMap<String, Double>();
		List<String> missing = new ArrayList<String>();
		for (String text : texts) {
			Double freq = cache.get(text);
			if (freq != null) {
				freqs.put(text, freq);
			} else if (text.length() <= MAX_LENGTH) {
				missing.add(text);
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
				StringBuilder sql = new StringBuilder("select " + column + ", freq from " + table + " where " + column + " in (");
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
	 * Adds each value to the frequency of its text (texts longer than the table holds are left
	 * out); a cached frequency is raised with it.
	 */
	protected void increment(Map<String, Double> increments, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into " + table + "(" + column + (dimension ? ", dimension" : "")
					+ ", freq) values(?, ?" + (dimension ? ", ?" : "") + ") on duplicate key update freq = freq + values(freq)");
			for (Map.Entry<String, Double> e : increments.entrySet()) {
				if (e.getKey().length() > MAX_LENGTH) {
					continue;
				}
				ps.setString(1, e.getKey());
				if (dimension) {
					ps.setInt(2, e.getKey().length());
				}
				ps.setDouble(dimension ? 3 : 2, e.getValue());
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
