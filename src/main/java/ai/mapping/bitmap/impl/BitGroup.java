package ai.mapping.bitmap.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The bitmap groups ai_bitmap_group(gid, seq, uid): the members (node or edge uids) of the hybrid or
 * set whose uid is gid, in seq order.
 */
public class BitGroup {

	/**
	 * The member uids of the group gid, by seq; empty when there is no such group, those read so far
	 * on a failing query.
	 */
	public Collection<Integer> getNodesByGid(int gid) {
		final List<Integer> uids = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select uid from ai_bitmap_group where gid = ? order by seq");
			ps.setInt(1, gid);
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return uids;
	}

	/**
	 * Stores the uids as the members of the group gid, seq 0..n-1 in their iteration order, on the
	 * caller's connection (no commit). The group must be empty.
	 */
	public void addGroup(int gid, Collection<Integer> uids, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_bitmap_group(gid, seq, uid) values(?, ?, ?)");
			int seq = 0;
			for (int uid : uids) {
				ps.setInt(1, gid);
				ps.setInt(2, seq++);
				ps.setInt(3, uid);
				ps.addBatch();
			}
			if (seq > 0) {
				ps.executeBatch();
			}
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
