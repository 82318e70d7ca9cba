package ai.vertex.hybrid.impl;

import ai.aspect.impl.CommandLine;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.exception.FieldException;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;
import ai.vertex.hybrid.BaseHybrid;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An operation: a hybrid of the table ai_node_operation(node_id, name, desc) (alias "operation") that
 * merges command lines, its members. Its node_id, its uid in the unified index and its gid (the
 * bitmap group of its members' edge uids) are the one number BitGroup reserved for the group; its
 * name is the names of its command lines joined by "; ".
 */
public class Operation extends BaseHybrid {
	private static final String ALIAS = "operation";

	public Operation() {
		super(-1, null, null);
	}

	/** The operation of the row nodeId (its name and desc read from the table; null when there is no row). */
	public Operation(int nodeId) {
		super(nodeId, read(nodeId, "name"), read(nodeId, "desc"));
	}

	/**
	 * Stores the operation merging the command lines: a row of the operation table whose node_id is the
	 * gid of the bitmap group that holds exactly the lines' uids in their order and is no vertex yet
	 * (BitGroup.addNode made it).
	 * 
	 * @return 1 when stored; 0 when the lines cannot be merged (fewer than two, one twice, or one that is
	 *         no stored command line with a uid); 2 when an operation over the same lines exists; -1 when
	 *         no such group was made or the operation table is not registered; -3 on a database error
	 * @throws FieldException when lines is null
	 */
	public int saveToLocal(List<CommandLine> lines) throws FieldException {
		if (null == lines) {
			throw new FieldException("An operation needs its command lines");
		}
		final List<Integer> eids = new ArrayList<Integer>();
		for (CommandLine line : lines) {
			if (line.getUid() <= 0 || eids.contains(line.getUid())) {
				return 0;
			}
			eids.add(line.getUid());
		}
		if (eids.size() < 2) {
			return 0;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findByAlias(ALIAS, conn);
			if (null == sub || !SubAspect.isTableName(sub.getSubTableName())) {
				return -1;
			}
			ps = conn.prepareStatement("select g.gid, u.sub_node_table_index from ai_bitmap_group g"
					+ " left join ai_unindex_node u on u.nid = g.gid where g.seq = 0 and g.uid = ? order by g.gid");
			ps.setInt(1, eids.get(0));
			rs = ps.executeQuery();
			final List<Integer> staged = new ArrayList<Integer>();
			final List<Integer> operations = new ArrayList<Integer>();
			while (rs.next()) {
				if (null == rs.getObject(2)) {
					staged.add(rs.getInt(1));
				} else if (rs.getInt(2) == sub.getSubId()) {
					operations.add(rs.getInt(1));
				}
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			for (int gid : operations) {
				if (eids.equals(members(gid, conn))) {
					return 2;
				}
			}
			int gid = -1;
			for (int candidate : staged) {
				if (eids.equals(members(candidate, conn))) {
					gid = candidate;
				}
			}
			if (gid <= 0) {
				return -1;
			}
			final List<String> names = new ArrayList<String>();
			for (CommandLine line : lines) {
				names.add(null == line.getName() ? nameOf(line.getUid()) : line.getName());
			}
			ps = conn.prepareStatement("insert into " + sub.getSubTableName() + " (node_id, name) values (?, ?)");
			ps.setInt(1, gid);
			ps.setString(2, String.join("; ", names));
			ps.executeUpdate();
			return 1;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}

	/** The highest node_id of the operation table; -1 when it is empty or not registered, -3 on a database error. */
	public int getMaxHybridNodeId() {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findByAlias(ALIAS, conn);
			if (null == sub || !SubAspect.isTableName(sub.getSubTableName())) {
				return -1;
			}
			ps = conn.prepareStatement("select max(node_id) from " + sub.getSubTableName());
			rs = ps.executeQuery();
			return rs.next() && null != rs.getObject(1) ? rs.getInt(1) : -1;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}

	/** Deletes the row nodeId of the operation table; whether there was one (false also on a database error). */
	public boolean deleteToLocal(int nodeId) {
		IConn conn = new Conn();
		try {
			final SubNode sub = SubNode.findByAlias(ALIAS, conn);
			if (null == sub || !SubAspect.isTableName(sub.getSubTableName())) {
				return false;
			}
			return BaseIndex.update(conn, "delete from " + sub.getSubTableName() + " where node_id = ?", nodeId) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return false;
	}

	/** The member uids of the group gid by seq. */
	private static List<Integer> members(int gid, IConn conn) throws SQLException {
		final List<Integer> uids = new ArrayList<Integer>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select uid from ai_bitmap_group where gid = ? order by seq");
			ps.setInt(1, gid);
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return uids;
	}

	/** The name of the command line of the uid; "" when it has none. */
	private static String nameOf(int eid) {
		for (CommandLine line : CommandLine.findAll()) {
			if (line.getUid() == eid) {
				return line.getName();
			}
		}
		return "";
	}

	/** The column (name or desc) of the row nodeId of the operation table; null when there is none. */
	private static String read(int nodeId, String column) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findByAlias(ALIAS, conn);
			if (null == sub || !SubAspect.isTableName(sub.getSubTableName())) {
				return null;
			}
			ps = conn.prepareStatement("select `" + ("name".equals(column) ? "name" : "desc") + "` from "
					+ sub.getSubTableName() + " where node_id = ?");
			ps.setInt(1, nodeId);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}
}
