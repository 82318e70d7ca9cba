package ai.dao.joins;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The factors of the structures, ai_util_struct_factors(id, dimension, pattern, factor), one row
 * per (dimension, pattern). Saving keeps one connection open until closeConnection().
 * As a FactorsDao its keys are "dimension:pattern", e.g. "3:(,)((,))" (a pattern is a bracket
 * encoding, which holds no ':').
 */
public class StructFactorsDao implements FactorsDao {
	/** The most patterns one query asks for. */
	private static final int BATCH = 1000;

	private IConn conn;

	/**
	 * The factor of each "dimension:pattern" key stored; keys of another form are left out. On a
	 * database error (printed) the keys not yet read are left out. Reads on a connection of its own.
	 */
	public Map<String, Double> getFactors(Collection<String> keys) {
		Map<String, Double> factors = new HashMap<String, Double>();
		Map<Integer, List<String>> byDimension = new LinkedHashMap<Integer, List<String>>();
		for (String key : keys) {
			int colon = key.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			try {
				int dimension = Integer.parseInt(key.substring(0, colon));
				byDimension.computeIfAbsent(dimension, d -> new ArrayList<String>()).add(key.substring(colon + 1));
			} catch (NumberFormatException e) {
				// not a factor key
			}
		}
		IConn reader = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (Map.Entry<Integer, List<String>> e : byDimension.entrySet()) {
				List<String> patterns = e.getValue();
				for (int from = 0; from < patterns.size(); from += BATCH) {
					List<String> part = patterns.subList(from, Math.min(from + BATCH, patterns.size()));
					StringBuilder sql = new StringBuilder("select pattern, factor from ai_util_struct_factors where dimension = ? and pattern in (");
					for (int i = 0; i < part.size(); i++) {
						sql.append(i == 0 ? "?" : ", ?");
					}
					sql.append(")");
					ps = reader.prepareStatement(sql.toString());
					ps.setInt(1, e.getKey());
					for (int i = 0; i < part.size(); i++) {
						ps.setString(i + 2, part.get(i));
					}
					rs = ps.executeQuery();
					while (rs.next()) {
						factors.put(e.getKey() + ":" + rs.getString(1), rs.getDouble(2));
					}
					BaseIndex.closeConnection(rs, ps, null);
					rs = null;
					ps = null;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, reader);
		}
		return factors;
	}

	/** Stores the factor of the pattern at the dimension, replacing the one stored. */
	public void saveObject(String pattern, double factor, int dimension) throws SQLException {
		if (conn == null) {
			conn = new Conn();
		}
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_util_struct_factors (dimension, pattern, factor) values (?, ?, ?)"
					+ " on duplicate key update factor = values(factor)");
			ps.setInt(1, dimension);
			ps.setString(2, pattern);
			ps.setDouble(3, factor);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/** Closes the connection saveObject opened. */
	public void closeConnection() {
		BaseIndex.closeConnection(conn);
		conn = null;
	}
}
