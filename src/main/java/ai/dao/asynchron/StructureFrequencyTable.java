package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Structure frequencies in the aitmp database: short encodings in ai_struct_freq_short, long ones
 * in ai_struct_freq_long; a kid is unique over both.
 */
public class StructureFrequencyTable implements DBIndexedFrequencyTable<Double> {

	protected String dbFreq = "aitmp";

	/** The most entries to cache. */
	private final int capacity;

	public StructureFrequencyTable(int capacity) {
		this.capacity = capacity;
	}

	/** The number of short structures, -3 on a database error. */
	public int getShortIndexStructCount() {
		return count("ai_struct_freq_short");
	}

	/** The number of long structures, -3 on a database error. */
	public int getLongIndexStructCount() {
		return count("ai_struct_freq_long");
	}

	/**
	 * (structure, kid) of the rows [offset, offset + limit) of the short table by kid, followed by
	 * the same rows of the long table.
	 */
	public List<Pair<String, Long>> getAllStruct(int limit, int offset, IConn conn) throws SQLException {
		List<Pair<String, Long>> structs = new ArrayList<Pair<String, Long>>();
		for (String table : new String[] { "ai_struct_freq_short", "ai_struct_freq_long" }) {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = conn.prepareStatement("select struct, kid from " + table + " order by kid limit ? offset ?");
				ps.setInt(1, limit);
				ps.setInt(2, offset);
				rs = ps.executeQuery();
				while (rs.next()) {
					structs.add(Pair.of(rs.getString(1), rs.getLong(2)));
				}
			} finally {
				BaseIndex.closeConnection(rs, ps, null);
			}
		}
		return structs;
	}

	/**
	 * The frequency of each of the structures found: one of up to 255 characters is looked up in
	 * ai_struct_freq_short, a longer one in ai_struct_freq_long. A database error is printed and
	 * gives the frequencies found until then.
	 */
	public Map<String, Double> getFrequency(List<String> structs) {
		Map<String, Double> freqs = new HashMap<String, Double>();
		List<String> shorts = new ArrayList<String>();
		List<String> longs = new ArrayList<String>();
		for (String struct : structs) {
			(struct.length() <= 255 ? shorts : longs).add(struct);
		}
		IConn conn = new Conn(dbFreq);
		try {
			lookup("ai_struct_freq_short", shorts, freqs, conn);
			lookup("ai_struct_freq_long", longs, freqs, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return freqs;
	}

	private void lookup(String table, List<String> structs, Map<String, Double> freqs, IConn conn) throws SQLException {
		final int batch = 1000;
		for (int from = 0; from < structs.size(); from += batch) {
			List<String> part = structs.subList(from, Math.min(from + batch, structs.size()));
			StringBuilder sql = new StringBuilder("select struct, freq from " + table + " where struct in (");
			for (int i = 0; i < part.size(); i++) {
				sql.append(i == 0 ? "?" : ", ?");
			}
			sql.append(")");
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = conn.prepareStatement(sql.toString());
				for (int i = 0; i < part.size(); i++) {
					ps.setString(i + 1, part.get(i));
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					freqs.put(rs.getString(1), rs.getDouble(2));
				}
			} finally {
				BaseIndex.closeConnection(rs, ps, null);
			}
		}
	}

	/**
	 * The kid of each of the structures found, looked up as getFrequency looks them up. A database
	 * error is printed and gives the kids found until then.
	 */
	public Map<String, Long> getKeys(List<String> structs) {
		Map<String, Long> kids = new HashMap<String, Long>();
		IConn conn = new Conn(dbFreq);
		try {
			for (String struct : structs) {
				long kid = findKid(struct.length() <= 255 ? "ai_struct_freq_short" : "ai_struct_freq_long", struct, conn);
				if (kid != -1) {
					kids.put(struct, kid);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(conn);
		}
		return kids;
	}

	/**
	 * Adds each frequency to the row of its structure (in ai_struct_freq_short when it has up to 255
	 * characters, else in ai_struct_freq_long), creating the row when there is none.
	 */
	public void incrementTableWithIdx(Map<String, Double> freqs, IConn conn) throws SQLException {
		PreparedStatement shorts = null;
		PreparedStatement longUpdate = null;
		PreparedStatement longInsert = null;
		try {
			shorts = conn.prepareStatement("insert into ai_struct_freq_short (struct, freq) values (?, ?)"
					+ " on duplicate key update freq = freq + values(freq)");
			longUpdate = conn.prepareStatement("update ai_struct_freq_long set freq = freq + ? where kid = ?");
			longInsert = conn.prepareStatement("insert into ai_struct_freq_long (struct, freq) values (?, ?)");
			for (Map.Entry<String, Double> e : freqs.entrySet()) {
				if (e.getKey().length() <= 255) {
					shorts.setString(1, e.getKey());
					shorts.setDouble(2, e.getValue());
					shorts.executeUpdate();
					continue;
				}
				long kid = findKid("ai_struct_freq_long", e.getKey(), conn);
				if (kid != -1) {
					longUpdate.setDouble(1, e.getValue());
					longUpdate.setLong(2, kid);
					longUpdate.executeUpdate();
				} else {
					longInsert.setString(1, e.getKey());
					longInsert.setDouble(2, e.getValue());
					longInsert.executeUpdate();
				}
			}
		} finally {
			BaseIndex.closeConnection(longInsert);
			BaseIndex.closeConnection(longUpdate);
			BaseIndex.closeConnection(shorts);
		}
	}

	/** The kid of the structure in the table, -1 when it holds none. */
	private long findKid(String table, String struct, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select kid from " + table + " where struct = ? order by kid limit 1");
			ps.setString(1, struct);
			rs = ps.executeQuery();
			return rs.next() ? rs.getLong(1) : -1;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Deletes the structure kid from the table that holds it.
	 */
	public void deleteStructIndex(long kid, IConn conn) throws SQLException {
		for (String table : new String[] { "ai_struct_freq_short", "ai_struct_freq_long" }) {
			PreparedStatement ps = null;
			try {
				ps = conn.prepareStatement("delete from " + table + " where kid = ?");
				ps.setLong(1, kid);
				if (ps.executeUpdate() > 0) {
					return;
				}
			} finally {
				BaseIndex.closeConnection(ps);
			}
		}
	}

	private int count(String table) {
		IConn conn = new Conn(dbFreq);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select count(*) from " + table);
			rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}
}
