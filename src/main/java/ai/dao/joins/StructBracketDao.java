/*
 * Stores and reads the bracket encodings of each dimension in ai_util_struct_brackets, each method
 * on a connection it opens and closes itself. setBrackets writes in batches of 1000 rows within
 * one transaction, getBrackets lists a dimension's brackets in id order, and findByBracket returns
 * a bracket's id.
 */
package ai.dao.joins;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The brackets of the structures, ai_util_struct_brackets(id, dimension, bracket UNIQUE).
 */
public class StructBracketDao implements BracketDao {
	/** Rows per insert statement. */
	private static final int BATCH = 1000;

	public void setBrackets(int dimension, List<String> brackets) throws SQLException {
		IConn conn = new Conn();
		try {
			// Autocommit is off so that every batch commits together, or none does after a
			// rollback.
			conn.setAutoCommit(false);
			for (int from = 0; from < brackets.size(); from += BATCH) {
				List<String> part = brackets.subList(from, Math.min(from + BATCH, brackets.size()));
				StringBuilder sql = new StringBuilder("insert into ai_util_struct_brackets (dimension, bracket) values ");
				for (int i = 0; i < part.size(); i++) {
					// For example, 2500 brackets make three statements of 1000, 1000 and 500 row
					// groups, row i taking parameters 2i+1 and 2i+2.
					sql.append(i == 0 ? "(?, ?)" : ", (?, ?)");
				}
				// A bracket already stored hits the unique key and becomes a no-op update, so it
				// keeps its id instead of failing the batch.
				sql.append(" on duplicate key update id = id");
				PreparedStatement ps = null;
				try {
					ps = conn.prepareStatement(sql.toString());
					for (int i = 0; i < part.size(); i++) {
						ps.setInt(2 * i + 1, dimension);
						ps.setString(2 * i + 2, part.get(i));
					}
					ps.executeUpdate();
				} finally {
					BaseIndex.closeConnection(ps);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			// The rollback undoes earlier batches before the error is rethrown.
			conn.rollback();
			throw e;
		} finally {
			BaseIndex.closeConnection(conn);
		}
	}

	public List<String> getBrackets(int dimension) throws SQLException {
		List<String> brackets = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select bracket from ai_util_struct_brackets where dimension = ? order by id");
			ps.setInt(1, dimension);
			rs = ps.executeQuery();
			while (rs.next()) {
				brackets.add(rs.getString(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return brackets;
	}

	public int findByBracket(String bracket) throws SQLException {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select id from ai_util_struct_brackets where bracket = ?");
			ps.setString(1, bracket);
			rs = ps.executeQuery();
			// The lookup ignores dimension, and gives -1 when no row matches.
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}
}
