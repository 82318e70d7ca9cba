package ai.vertex.node.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A phenomenon (现象) as the UI form sends it, as JSON {"name": .., "desc": ..}; stored as a row of
 * ai_phenomena(id, name, desc).
 */
public class Phenomena {
	private String name;
	private String desc;

	public Phenomena() {
	}

	/**
	 * Adds the phenomenon as a row; whether it was added (false for null).
	 */
	public boolean insertPhenomena(Phenomena phenomena) {
		if (null == phenomena) {
			return false;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_phenomena(name, `desc`) values(?, ?)");
			ps.setString(1, phenomena.name);
			ps.setString(2, phenomena.desc);
			return 1 == ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return false;
	}
}
