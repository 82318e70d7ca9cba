package ai.index.unindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The dids of all dictionary entries, ai_unindex_dict.
 */
public class UniDict {

	/**
	 * Every did, in ascending order; empty when the query fails.
	 */
	public List<Integer> getAllDids() {
		List<Integer> dids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select did from ai_unindex_dict order by did");
			rs = ps.executeQuery();
			while (rs.next()) {
				dids.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return dids;
	}
}
