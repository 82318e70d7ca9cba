package ai.dao.learning;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fragments the learners remember, ai_learn_fragment(id, fragment UNIQUE, dimension, weight) of
 * the aitmp database: a fragment is a run of beans written as their tokens joined by single spaces,
 * its dimension the number of beans, its weight the sum of the factors it was learned with. Each
 * call opens its own connection and closes it.
 */
public class LearningDao {

	protected String dbName = "aitmp";

	/**
	 * Adds the weight to the fragment, storing it first when it is new; returns its id.
	 */
	public long saveFragment(String fragment, int dimension, double weight) throws SQLException {
		IConn conn = new Conn(dbName);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("insert into ai_learn_fragment (fragment, dimension, weight) values (?, ?, ?)"
					+ " on duplicate key update weight = weight + values(weight)");
			ps.setString(1, fragment);
			ps.setInt(2, dimension);
			ps.setDouble(3, weight);
			ps.executeUpdate();
			BaseIndex.closeConnection(ps);
			ps = conn.prepareStatement("select id from ai_learn_fragment where fragment = ?");
			ps.setString(1, fragment);
			rs = ps.executeQuery();
			rs.next();
			return rs.getLong(1);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * The fragments of the dimension weighing more than the mean weight of that dimension, with
	 * their weights, heaviest first.
	 */
	public Map<String, Double> getFrequentFragments(int dimension) throws SQLException {
		Map<String, Double> result = new LinkedHashMap<String, Double>();
		IConn conn = new Conn(dbName);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select fragment, weight from ai_learn_fragment where dimension = ?"
					+ " and weight > (select avg(weight) from ai_learn_fragment where dimension = ?) order by weight desc, id");
			ps.setInt(1, dimension);
			ps.setInt(2, dimension);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.put(rs.getString(1), rs.getDouble(2));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
