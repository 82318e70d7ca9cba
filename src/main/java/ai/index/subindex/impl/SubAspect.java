package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.cluster.RegionEdges;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One registered aspect (a row of ai_subindex_aspect), and the reader of that registry and of the
 * bitmap groups of hybrids and sets.
 */
public class SubAspect {
	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

	private int subId = -1;
	private String alias;
	private String subTableName;

	public SubAspect() {
	}

	/**
	 * The aspect registered under the sub_id; when there is none (or its table name is not valid)
	 * alias and table name are null.
	 */
	public SubAspect(int subId) {
		final String sql = "select sub_id, alias, table_name from ai_subindex_aspect where sub_id = ?";
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, subId);
			rs = ps.executeQuery();
			if (rs.next() && isTableName(rs.getString("table_name"))) {
				this.subId = rs.getInt("sub_id");
				this.alias = rs.getString("alias");
				this.subTableName = rs.getString("table_name");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	private SubAspect(int subId, String alias, String subTableName) {
		this.subId = subId;
		this.alias = alias;
		this.subTableName = subTableName;
	}

	public int getSubId() {
		return subId;
	}

	public String getAlias() {
		return alias;
	}

	public String getSubTableName() {
		return subTableName;
	}

	/**
	 * Whether the text may be used as (a part of) a table name: letters, digits and '_' only.
	 */
	public static boolean isTableName(String name) {
		return null != name && TABLE_NAME.matcher(name).matches();
	}

	/**
	 * The aspect registered under the alias; null when there is none, or when its table name is not
	 * a valid table name.
	 */
	public static SubAspect findByAlias(String alias) {
		final String sql = "select sub_id, alias, table_name from ai_subindex_aspect where alias = ?";
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, alias);
			rs = ps.executeQuery();
			if (rs.next() && isTableName(rs.getString("table_name"))) {
				return new SubAspect(rs.getInt("sub_id"), rs.getString("alias"), rs.getString("table_name"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	/**
	 * Every registered aspect, by sub_id; aspects whose table name is not valid are left out.
	 */
	public List<SubAspect> listAspect() {
		final List<SubAspect> aspects = new ArrayList<SubAspect>();
		final String sql = "select sub_id, alias, table_name from ai_subindex_aspect order by sub_id";
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (isTableName(rs.getString("table_name"))) {
					aspects.add(new SubAspect(rs.getInt("sub_id"), rs.getString("alias"), rs.getString("table_name")));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return aspects;
	}

	/**
	 * The table names of every registered aspect, by sub_id.
	 */
	public List<String> listAspectName() {
		final List<String> names = new ArrayList<String>();
		for (SubAspect aspect : listAspect()) {
			names.add(aspect.getSubTableName());
		}
		return names;
	}

	/**
	 * sub_id -> table name of every registered aspect, by sub_id.
	 */
	public Map<Integer, String> getAspectNameMap() {
		final Map<Integer, String> names = new LinkedHashMap<Integer, String>();
		for (SubAspect aspect : listAspect()) {
			names.put(aspect.getSubId(), aspect.getSubTableName());
		}
		return names;
	}

	/**
	 * The uids (ai_unindex_edge) of the edges of every aspect that have the node as parent or child,
	 * ascending; on a failing query those found so far.
	 */
	public String[] findAllEdgeByNode(Integer nid) {
		final List<Integer> eids = new ArrayList<Integer>();
		final List<SubAspect> aspects = listAspect();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : aspects) {
				ps = conn.prepareStatement("select u.eid from ai_unindex_edge u join " + aspect.getSubTableName()
						+ " a on a.id = u.sub_id_in_table where u.sub_aspect_table_index = ?"
						+ " and (a.parent_uid = ? or a.child_uid = ?)");
				ps.setInt(1, aspect.getSubId());
				ps.setInt(2, nid);
				ps.setInt(3, nid);
				rs = ps.executeQuery();
				while (rs.next()) {
					eids.add(rs.getInt(1));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		Collections.sort(eids);
		final String[] result = new String[eids.size()];
		for (int i = 0; i < result.length; ++i) {
			result[i] = Integer.toString(eids.get(i));
		}
		return result;
	}

	/**
	 * The sub_ids of the aspects that have an edge with the node as parent or child, by sub_id; on a
	 * failing query those found so far.
	 */
	public String[] findAllAspectByNode(Integer nid) {
		final List<String> ids = new ArrayList<String>();
		final List<SubAspect> aspects = listAspect();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : aspects) {
				ps = conn.prepareStatement("select exists(select 1 from " + aspect.getSubTableName()
						+ " where parent_uid = ? or child_uid = ?)");
				ps.setInt(1, nid);
				ps.setInt(2, nid);
				rs = ps.executeQuery();
				if (rs.next() && rs.getBoolean(1)) {
					ids.add(Integer.toString(aspect.getSubId()));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return ids.toArray(new String[0]);
	}

	/**
	 * Left: the uids of the hybrids and sets whose group holds the uid (their structural parents).
	 * Right: the members of the uid's own group, in sequence order (empty unless it is a hybrid or set).
	 */
	public Pair<Collection<Integer>, Collection<Integer>> getParentChildStructuralNeighborsById(int uid) {
		final Collection<Integer> parents = new ArrayList<Integer>();
		final Collection<Integer> children = new ArrayList<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select distinct gid from ai_bitmap_group where uid = ? order by gid");
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			while (rs.next()) {
				parents.add(rs.getInt(1));
			}
			rs.close();
			ps.close();
			rs = null;
			ps = null;

			ps = conn.prepareStatement("select uid from ai_bitmap_group where gid = ? order by seq");
			ps.setInt(1, uid);
			rs = ps.executeQuery();
			while (rs.next()) {
				children.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return Pair.of(parents, children);
	}

	/**
	 * The uids that an edge of a registered aspect joins to the uid (either direction), each once,
	 * the uid itself left out; on a database error (printed) none.
	 */
	public Collection<Integer> getNeighborsById(Integer uid) {
		final Set<Integer> neighbors = new LinkedHashSet<Integer>();
		try {
			for (RegionEdges.Edge edge : RegionEdges.findEdges(Collections.singleton(uid))) {
				neighbors.add(edge.getParent() == uid ? edge.getChild() : edge.getParent());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Integer>();
		}
		neighbors.remove(uid);
		return neighbors;
	}
}
