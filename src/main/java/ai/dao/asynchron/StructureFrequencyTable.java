package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Structure frequencies in the aitmp database: short encodings in ai_struct_freq_short, long ones
 * in ai_struct_freq_long; a kid is unique over both.
 */
public class StructureFrequencyTable {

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
