package ai.index;

import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the index tables: closing what a query opened.
 */
public class BaseIndex {

	/**
	 * Runs the statement with the int parameters on conn and gives the number of rows changed.
	 */
	public static int update(IConn conn, String sql, int... params) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; ++i) {
				ps.setInt(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			closeConnection(ps);
		}
	}

	public static void closeConnection(ResultSet rs, Statement ps, IConn conn) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		closeConnection(ps, conn);
	}

	/** Closes the result set and the statement. */
	public static void closeConnection(ResultSet rs, Statement ps) {
		closeConnection(rs, ps, null);
	}

	public static void closeConnection(Statement ps, IConn conn) {
		closeConnection(ps);
		closeConnection(conn);
	}

	public static void closeConnection(Statement ps) {
		try {
			if (ps != null) {
				ps.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void closeConnection(IConn conn) {
		if (conn != null) {
			conn.close();
		}
	}
}
