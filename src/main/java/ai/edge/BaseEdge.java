package ai.edge;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.impl.EdgeData;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.unindex.BaseUnindex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An edge: a row of an aspect table ai_aspect_<alias> with a uid in ai_unindex_edge.
 */
public abstract class BaseEdge {
	/** The columns of an aspect table an edge's attributes may name. */
	public static final List<String> ATTRIBUTE_COLUMNS = Collections.unmodifiableList(Arrays.asList(
			"parent_weight", "child_weight", "parent_attribute", "child_attribute", "comments", "desc"));

	private final int uid;

	protected BaseEdge(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	/**
	 * Adds the edge to the aspect of that alias, in one transaction: the row of the aspect table and
	 * its uid in ai_unindex_edge. Returns the new edge uid, -1 when the aspect is not registered, -7
	 * when an end is neither a node nor an edge uid, the direction is missing or an attribute is not
	 * a column of the aspect table.
	 */
	public static int addEdge(String aspectName, EdgeData edge) throws IOException {
		final SubAspect aspect = SubAspect.findByAlias(aspectName);
		if (null == aspect) return -1;
		if (null == edge.getDirection() || !ATTRIBUTE_COLUMNS.containsAll(edge.getAttributes().keySet())) {
			return -7;
		}

		final List<String> columns = new ArrayList<String>(Arrays.asList("parent_uid", "child_uid", "direction"));
		final List<Object> values = new ArrayList<Object>(
				Arrays.asList(edge.getParentId(), edge.getChildId(), edge.getDirection().getCode()));
		for (Map.Entry<String, Object> attribute : edge.getAttributes().entrySet()) {
			columns.add(attribute.getKey());
			values.add(attribute.getValue());
		}
		final String sql = "insert into " + aspect.getSubTableName() + " (`" + String.join("`, `", columns)
				+ "`) values (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";

		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(false);
			if (!isIndexed(edge.getParentId(), conn) || !isIndexed(edge.getChildId(), conn)) {
				conn.rollback();
				return -7;
			}

			ps = conn.prepareStatement(sql, new String[] { "id" });
			for (int i = 0; i < values.size(); ++i) {
				ps.setObject(i + 1, values.get(i));
			}
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			final int rowId = rs.getInt(1);
			rs.close();
			ps.close();
			rs = null;
			ps = null;

			final int eid = BaseUnindex.getNextAvailableUid();
			if (eid < 0) {
				conn.rollback();
				return eid;
			}
			ps = conn.prepareStatement(
					"insert into ai_unindex_edge (eid, sub_aspect_table_index, sub_id_in_table) values (?, ?, ?)");
			ps.setInt(1, eid);
			ps.setInt(2, aspect.getSubId());
			ps.setInt(3, rowId);
			ps.executeUpdate();

			conn.commit();
			return eid;
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new IOException("Failed to add an edge to " + aspectName, e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * Deletes the edges from the parent uid to the child uid of the aspect aspid (sub_id): their rows
	 * of the aspect table and their uids in ai_unindex_edge, in one transaction.
	 * 
	 * @return 3; -1 when there is no such aspect or edge, -7 when an argument is no integer, -10 on
	 *         failure
	 */
	public static int deleteEdge(String pid, String cid, String aspid) {
		final int parentUid;
		final int childUid;
		final SubAspect aspect;
		try {
			parentUid = Integer.parseInt(pid.trim());
			childUid = Integer.parseInt(cid.trim());
			aspect = new SubAspect(Integer.parseInt(aspid.trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return -7;
		}
		if (null == aspect.getSubTableName()) {
			return -1;
		}
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			BaseIndex.update(conn, "delete e from ai_unindex_edge e join " + aspect.getSubTableName()
					+ " a on a.id = e.sub_id_in_table where e.sub_aspect_table_index = ? and a.parent_uid = ? and a.child_uid = ?",
					aspect.getSubId(), parentUid, childUid);
			if (0 == BaseIndex.update(conn, "delete from " + aspect.getSubTableName() + " where parent_uid = ? and child_uid = ?",
					parentUid, childUid)) {
				conn.rollback();
				return -1;
			}
			conn.commit();
			return 3;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			conn.close();
		}
		return -10;
	}

	/** Whether the uid is in the unified index, as a node (or hybrid, set) or as an edge. */
	public static boolean isIndexed(int uid, IConn conn) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select exists(select 1 from ai_unindex_node where nid = ?)"
				+ " or exists(select 1 from ai_unindex_edge where eid = ?)")) {
			ps.setInt(1, uid);
			ps.setInt(2, uid);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() && rs.getBoolean(1);
			}
		}
	}
}
