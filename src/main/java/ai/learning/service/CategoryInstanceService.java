package ai.learning.service;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Category instances ai_category_instance(id, name).
 */
public class CategoryInstanceService {

	/**
	 * @return the id of the new instance; -8 when the name is taken, -4 on failure
	 */
	public int addCategoryInstance(String name) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select id from ai_category_instance where name = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			if (rs.next()) {
				return -8;
			}
			BaseIndex.closeConnection(rs, ps, null);

			ps = conn.prepareStatement("insert into ai_category_instance(name) values(?)", new String[] { "id" });
			ps.setString(1, name);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -4;
	}

	/**
	 * @return the id of the instance named name; -1 when there is none, -3 on a database error
	 */
	public int getCategoryInstanceId(String name) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select id from ai_category_instance where name = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}

	/**
	 * @return 3; -1 when there is no instance id, -10 on failure
	 */
	public int deleteCategoryInstance(int id) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_category_instance where id = ?");
			ps.setInt(1, id);
			return 0 == ps.executeUpdate() ? -1 : 3;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return -10;
	}
}
