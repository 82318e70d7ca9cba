package ai.dao.store;

import ai.aspect.BaseAspect;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Reads, changes and deletes edges: rows of the aspect tables and their uids in ai_unindex_edge.
 */
public class EdgeRepository {

	/** Where an edge is stored: its aspect and the id of its row in the aspect table. */
	private static class Location {
		final String alias;
		final String table;
		final int rowId;

		Location(String alias, String table, int rowId) {
			this.alias = alias;
			this.table = table;
			this.rowId = rowId;
		}
	}

	/** The location of the edge; null when the eid is not indexed or its aspect is not registered. */
	private Location locate(int eid, IConn conn) throws SQLException {
		final String sql = "select s.alias, s.table_name, e.sub_id_in_table from ai_unindex_edge e"
				+ " join ai_subindex_aspect s on s.sub_id = e.sub_aspect_table_index where e.eid = ?";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setInt(1, eid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next() && SubAspect.isTableName(rs.getString(2))) {
					return new Location(rs.getString(1), rs.getString(2), rs.getInt(3));
				}
			}
		}
		return null;
	}

	/**
	 * Every edge, of every aspect, whose parent or child is the uid.
	 */
	public Collection<BaseEdge> edgesRelating(int uid) {
		final Collection<BaseEdge> edges = new ArrayList<BaseEdge>();
		final List<SubAspect> aspects = new SubAspect().listAspect();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : aspects) {
				ps = conn.prepareStatement("select e.eid, a.parent_uid, a.child_uid, a.direction from "
						+ aspect.getSubTableName() + " a join ai_unindex_edge e on e.sub_aspect_table_index = ?"
						+ " and e.sub_id_in_table = a.id where a.parent_uid = ? or a.child_uid = ?");
				ps.setInt(1, aspect.getSubId());
				ps.setInt(2, uid);
				ps.setInt(3, uid);
				rs = ps.executeQuery();
				while (rs.next()) {
					edges.add(new BaseAspect(rs.getInt(1), rs.getInt(2), rs.getInt(3),
							EdgeDirection.parseString(Integer.toString(rs.getInt(4)))));
				}
				rs.close();
				ps.close();
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return edges;
	}

	/**
	 * The edge eid with its ends and direction; null when it is not indexed, its aspect is not
	 * registered or its row is missing (or on a database error).
	 */
	public BaseAspect findEdgeByEid(int eid) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Location location = locate(eid, conn);
			if (null == location) return null;
			ps = conn.prepareStatement("select parent_uid, child_uid, direction from " + location.table + " where id = ?");
			ps.setInt(1, location.rowId);
			rs = ps.executeQuery();
			if (!rs.next()) return null;
			return new BaseAspect(eid, rs.getInt(1), rs.getInt(2), EdgeDirection.parseString(Integer.toString(rs.getInt(3))));
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	/**
	 * Deletes the edge's row of its aspect table and its ai_unindex_edge row, on the given
	 * connection; the caller commits.
	 */
	public void deleteEdgeDelegate(int eid, IConn conn) throws SQLException {
		final Location location = locate(eid, conn);
		if (null != location) {
			try (PreparedStatement ps = conn.prepareStatement("delete from " + location.table + " where id = ?")) {
				ps.setInt(1, location.rowId);
				ps.executeUpdate();
			}
		}
		try (PreparedStatement ps = conn.prepareStatement("delete from ai_unindex_edge where eid = ?")) {
			ps.setInt(1, eid);
			ps.executeUpdate();
		}
	}

	/**
	 * Deletes the edge (deleteEdgeDelegate) in a transaction of its own; a database error is printed
	 * and rolls back.
	 */
	public void deleteEdge(int eid) {
		IConn conn = new Conn();
		try {
			conn.setAutoCommit(false);
			deleteEdgeDelegate(eid, conn);
			conn.commit();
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
	}

	/**
	 * Moves each edge (eid -&gt; alias) to the aspect registered under the alias, keeping its eid: its
	 * row is copied into the aspect's table (every column but id), its ai_unindex_edge row pointed to
	 * the copy and the old row deleted, one transaction each. An eid that is not indexed, an alias
	 * no aspect has and an edge already in that aspect are left as they are.
	 */
	public void migrateEdge(Map<Integer, String> migration) throws IOException {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (Map.Entry<Integer, String> entry : migration.entrySet()) {
				final Location source = locate(entry.getKey(), conn);
				final SubAspect target = SubAspect.findByAlias(entry.getValue());
				if (null == source || null == target || source.table.equals(target.getSubTableName())) {
					System.out.println("[DEBUG] Not migrated: " + entry.getKey() + " -> " + entry.getValue());
					continue;
				}
				try {
					conn.setAutoCommit(false);
					final String columns = "`parent_uid`, `child_uid`, `direction`, `" + String.join("`, `", BaseEdge.ATTRIBUTE_COLUMNS) + "`";
					ps = conn.prepareStatement("insert into " + target.getSubTableName() + " (" + columns + ") select "
							+ columns + " from " + source.table + " where id = ?", new String[] { "id" });
					ps.setInt(1, source.rowId);
					if (ps.executeUpdate() == 0) {
						conn.rollback();
						continue;
					}
					rs = ps.getGeneratedKeys();
					rs.next();
					final int rowId = rs.getInt(1);
					BaseIndex.closeConnection(rs, ps, null);
					rs = null;
					ps = conn.prepareStatement("update ai_unindex_edge set sub_aspect_table_index = ?, sub_id_in_table = ? where eid = ?");
					ps.setInt(1, target.getSubId());
					ps.setInt(2, rowId);
					ps.setInt(3, entry.getKey());
					ps.executeUpdate();
					BaseIndex.closeConnection(ps);
					ps = conn.prepareStatement("delete from " + source.table + " where id = ?");
					ps.setInt(1, source.rowId);
					ps.executeUpdate();
					BaseIndex.closeConnection(ps);
					ps = null;
					conn.commit();
				} catch (SQLException e) {
					try {
						conn.rollback();
					} catch (SQLException e1) {
						e1.printStackTrace();
					}
					throw e;
				}
			}
		} catch (SQLException e) {
			throw new IOException("Failed to migrate the edges " + migration.keySet(), e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * Adds the increments to the weights of the edge eid.
	 * 
	 * @return whether there is such an edge
	 */
	public boolean incrementEdge(int eid, int parentIncr, int childIncr) throws IOException {
		IConn conn = new Conn();
		try {
			final Location location = locate(eid, conn);
			if (null == location) return false;
			increment(location.table, location.rowId, parentIncr, childIncr, conn);
			return true;
		} catch (SQLException e) {
			throw new IOException("Failed to increment the edge " + eid, e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Sets the edge's ends (those given, i.e. > 0), direction (when set on the data) and attributes
	 * (columns of its aspect table) to the given values. Returns 2 when done, -1 when there is no such
	 * edge, -7 when an attribute is not a column, the given direction is null or a given end is
	 * neither a node nor an edge uid, -3 on a database error.
	 */
	public int updateEdge(int eid, EdgeData edge) {
		final Map<String, Object> columns = new LinkedHashMap<String, Object>();
		if (edge.getParentId() > 0) columns.put("parent_uid", edge.getParentId());
		if (edge.getChildId() > 0) columns.put("child_uid", edge.getChildId());
		if (edge.isDirectionGiven()) {
			if (null == edge.getDirection()) return -7;
			columns.put("direction", edge.getDirection().getCode());
		}
		if (!BaseEdge.ATTRIBUTE_COLUMNS.containsAll(edge.getAttributes().keySet())) return -7;
		columns.putAll(edge.getAttributes());

		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			final Location location = locate(eid, conn);
			if (null == location) return -1;
			if ((edge.getParentId() > 0 && !BaseEdge.isIndexed(edge.getParentId(), conn))
					|| (edge.getChildId() > 0 && !BaseEdge.isIndexed(edge.getChildId(), conn))) {
				return -7;
			}
			if (columns.isEmpty()) return 2;

			final StringBuilder sql = new StringBuilder("update ").append(location.table).append(" set ");
			for (String column : columns.keySet()) {
				sql.append('`').append(column).append("` = ?, ");
			}
			sql.setLength(sql.length() - 2);
			sql.append(" where id = ?");

			ps = conn.prepareStatement(sql.toString());
			int i = 0;
			for (Object value : columns.values()) {
				ps.setObject(++i, value);
			}
			ps.setInt(++i, location.rowId);
			ps.executeUpdate();
			return 2;
		} catch (SQLException e) {
			e.printStackTrace();
			return -3;
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
	}

	/**
	 * The edge: type = its aspect's alias; attributes "UID", "parent_uid", "child_uid", "direction"
	 * (as an arrow) and the other columns that are not null. Null when there is no such edge.
	 */
	public EdgeData getEdge(int eid) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Location location = locate(eid, conn);
			if (null == location) return null;

			ps = conn.prepareStatement("select * from " + location.table + " where id = ?");
			ps.setInt(1, location.rowId);
			rs = ps.executeQuery();
			if (!rs.next()) return null;

			final int parentUid = rs.getInt("parent_uid");
			final int childUid = rs.getInt("child_uid");
			final EdgeDirection direction = EdgeDirection.parseString(Integer.toString(rs.getInt("direction")));
			final EdgeData edge = new EdgeData(eid, parentUid, childUid, direction);
			edge.setType(location.alias);
			edge.set("UID", eid);
			edge.set("parent_uid", parentUid);
			edge.set("child_uid", childUid);
			if (null != direction) edge.set("direction", direction.toString());
			for (String column : BaseEdge.ATTRIBUTE_COLUMNS) {
				final Object value = rs.getObject(column);
				if (null != value) edge.set(column, value);
			}
			return edge;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	/**
	 * When the aspect has an edge from the edge's parent to its child, adds the increments to its
	 * weights and returns (its eid, false); else adds the edge and returns (the code of
	 * BaseEdge.addEdge, true when it was added).
	 */
	public Pair<Integer, Boolean> addOrIncrementEdge(String aspectName, EdgeData edge, int parentIncr, int childIncr)
			throws IOException {
		final SubAspect aspect = SubAspect.findByAlias(aspectName);
		if (null == aspect) return Pair.of(-1, false);

		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select e.eid, a.id from " + aspect.getSubTableName()
					+ " a join ai_unindex_edge e on e.sub_aspect_table_index = ? and e.sub_id_in_table = a.id"
					+ " where a.parent_uid = ? and a.child_uid = ? order by a.id limit 1");
			ps.setInt(1, aspect.getSubId());
			ps.setInt(2, edge.getParentId());
			ps.setInt(3, edge.getChildId());
			rs = ps.executeQuery();
			if (rs.next()) {
				final int eid = rs.getInt(1);
				increment(aspect.getSubTableName(), rs.getInt(2), parentIncr, childIncr, conn);
				return Pair.of(eid, false);
			}
		} catch (SQLException e) {
			throw new IOException("Failed to increment an edge of " + aspectName, e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}

		final int eid = BaseEdge.addEdge(aspectName, edge);
		return Pair.of(eid, eid > 0);
	}

	/**
	 * Adds the increments to the weights of every edge, of every aspect, from the parent to the
	 * child (one transaction); their eids.
	 */
	public Collection<Integer> incrementEdgeBetween(int parentUid, int childUid, int parentIncr, int childIncr)
			throws IOException {
		final Collection<Integer> eids = new ArrayList<Integer>();
		final List<SubAspect> aspects = new SubAspect().listAspect();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(false);
			for (SubAspect aspect : aspects) {
				ps = conn.prepareStatement("select e.eid, a.id from " + aspect.getSubTableName()
						+ " a join ai_unindex_edge e on e.sub_aspect_table_index = ? and e.sub_id_in_table = a.id"
						+ " where a.parent_uid = ? and a.child_uid = ?");
				ps.setInt(1, aspect.getSubId());
				ps.setInt(2, parentUid);
				ps.setInt(3, childUid);
				rs = ps.executeQuery();
				final List<Integer> rowIds = new ArrayList<Integer>();
				while (rs.next()) {
					eids.add(rs.getInt(1));
					rowIds.add(rs.getInt(2));
				}
				rs.close();
				ps.close();
				rs = null;
				ps = null;
				for (int rowId : rowIds) {
					increment(aspect.getSubTableName(), rowId, parentIncr, childIncr, conn);
				}
			}
			conn.commit();
		} catch (SQLException e) {
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			throw new IOException("Failed to increment the edges from " + parentUid + " to " + childUid, e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return eids;
	}

	private void increment(String table, int rowId, int parentIncr, int childIncr, IConn conn) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("update " + table
				+ " set parent_weight = parent_weight + ?, child_weight = child_weight + ? where id = ?")) {
			ps.setInt(1, parentIncr);
			ps.setInt(2, childIncr);
			ps.setInt(3, rowId);
			ps.executeUpdate();
		}
	}
}
