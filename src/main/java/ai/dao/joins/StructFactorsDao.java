package ai.dao.joins;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The factors of the structures, ai_util_struct_factors(id, dimension, pattern, factor), one row
 * per (dimension, pattern). Saving keeps one connection open until closeConnection().
 */
public class StructFactorsDao {
	private IConn conn;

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
