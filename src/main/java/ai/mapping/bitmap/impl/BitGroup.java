package ai.mapping.bitmap.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.index.BaseIndex;
import ai.index.unindex.BaseUnindex;
import ai.mapping.bitmap.BaseBitmap;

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
	/** The group addNode fills: a uid reserved at the first add; -1 before. */
	private int gid = -1;

	/**
	 * Adds the bitmap's uid to the group of this BitGroup at seq position - 1 (ai_bitmap_group); the
	 * first add reserves the group's gid from the unified uid sequence (BaseUnindex), so that the hybrid
	 * the group is made for can take it as its uid. A failing add abandons the group: the rows added
	 * so far are removed and the next add starts a new group.
	 * 
	 * @return the gid; -1 when the uid is neither a node nor an edge uid or the position is outside
	 *         1..dimension, -3 on a database error
	 */
	public int addNode(BaseBitmap bitmap) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			if (bitmap.getPosition() < 1 || bitmap.getPosition() > bitmap.getDimension()
					|| !BaseEdge.isIndexed(bitmap.getUid(), conn)) {
				abandon(conn);
				return -1;
			}
			if (gid <= 0) {
				gid = BaseUnindex.getNextAvailableUid();
				if (gid < 0) {
					final int code = gid;
					gid = -1;
					return code;
				}
			}
			ps = conn.prepareStatement("insert into ai_bitmap_group(gid, seq, uid) values(?, ?, ?)");
			ps.setInt(1, gid);
			ps.setInt(2, bitmap.getPosition() - 1);
			ps.setInt(3, bitmap.getUid());
			ps.executeUpdate();
			return gid;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				abandon(conn);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return -3;
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
	}

	/** Removes the rows of the group being filled, if any, and forgets it. */
	private void abandon(IConn conn) throws SQLException {
		if (gid > 0) {
			BaseIndex.update(conn, "delete from ai_bitmap_group where gid = ?", gid);
		}
		gid = -1;
	}

	/**
	 * Deletes the members of the group gid; whether there were any (false also on a database error).
	 */
	public static boolean deleteToLocal(int gid) {
		IConn conn = new Conn();
		try {
			return BaseIndex.update(conn, "delete from ai_bitmap_group where gid = ?", gid) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return false;
	}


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
