package ai.aspect;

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
import java.util.List;

/**
 * An edge of an aspect: its ends and direction. Statics add edges and register aspects.
 */
public class BaseAspect extends BaseEdge {
	private final int parentUid;
	private final int childUid;
	private final EdgeDirection direction;

	public BaseAspect(int uid, int parentUid, int childUid, EdgeDirection direction) {
		super(uid);
		this.parentUid = parentUid;
		this.childUid = childUid;
		this.direction = direction;
	}

	public int getParentUid() {
		return parentUid;
	}

	public int getChildUid() {
		return childUid;
	}

	public EdgeDirection getDirection() {
		return direction;
	}

	/**
	 * Adds each edge to the aspect (one transaction each); per edge its uid or the code of
	 * BaseEdge.addEdge.
	 */
	public static List<Integer> addEdges(String dataset, List<EdgeData> edges) throws IOException {
		final List<Integer> results = new ArrayList<Integer>();
		for (EdgeData edge : edges) {
			results.add(addEdge(dataset, edge));
		}
		return results;
	}

	/**
	 * Creates the aspect table (if it does not exist) and registers it under the alias. The table
	 * name is "ai_aspect_" + alias when none (null or empty) is given. Returns the new sub_id, "-8"
	 * when the alias is registered already, "-7" for an alias, table name or relation id that is not
	 * valid, "-3" on a database error.
	 */
	public static String addAspect(String alias, String tableName, String className, String relationId) {
		final String table = (null == tableName || tableName.isEmpty()) ? "ai_aspect_" + alias : tableName;
		final int relation;
		try {
			relation = Integer.parseInt(relationId);
		} catch (NumberFormatException e) {
			return Integer.toString(-7);
		}
		if (!SubAspect.isTableName(alias) || !SubAspect.isTableName(table)) {
			return Integer.toString(-7);
		}
		if (null != SubAspect.findByAlias(alias)) {
			return Integer.toString(-8);
		}

		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn.executeUpdate("create table if not exists " + table + " (id INT AUTO_INCREMENT PRIMARY KEY,"
					+ " parent_uid INT NOT NULL, child_uid INT NOT NULL, direction INT NOT NULL DEFAULT 1,"
					+ " parent_weight INT DEFAULT 1, child_weight INT DEFAULT 1, parent_attribute INT DEFAULT 0,"
					+ " child_attribute INT DEFAULT 0, comments TEXT, `desc` TEXT, KEY (parent_uid), KEY (child_uid))");

			ps = conn.prepareStatement(
					"insert into ai_subindex_aspect (alias, table_name, class_name, relation_id) values (?, ?, ?, ?)",
					new String[] { "sub_id" });
			ps.setString(1, alias);
			ps.setString(2, table);
			ps.setString(3, className);
			ps.setInt(4, relation);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			return Integer.toString(rs.getInt(1));
		} catch (SQLException e) {
			e.printStackTrace();
			return Integer.toString(-3);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * The uids (ai_unindex_edge) of the edges of the aspect of that alias, ascending; empty when no
	 * aspect has the alias, those found so far on a failing query.
	 */
	public static String[] findAllEdgeByAspect(String aspectName) {
		final List<String> eids = new ArrayList<String>();
		final SubAspect aspect = SubAspect.findByAlias(aspectName);
		if (null == aspect) {
			return new String[0];
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select eid from ai_unindex_edge where sub_aspect_table_index = ? order by eid");
			ps.setInt(1, aspect.getSubId());
			rs = ps.executeQuery();
			while (rs.next()) {
				eids.add(Integer.toString(rs.getInt(1)));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return eids.toArray(new String[0]);
	}
}
