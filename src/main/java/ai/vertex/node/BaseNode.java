package ai.vertex.node;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.impl.UniNode;
import ai.utils.UniHashUtils;
import ai.vertex.BaseVertex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A node: a row of a node table of type 'node'. The statics store, read and change nodes and the
 * categories that group node tables.
 */
public class BaseNode extends BaseVertex {
	private static final String TYPE = "node";

	public BaseNode(int uid, String name, String desc) {
		super(uid, name, desc);
	}

	/**
	 * Adds the node to the node table dataset, with its uid, the index of its name, in one
	 * transaction.
	 * 
	 * @return the new uid; -1 when no node table has the alias, -7 when an attribute (but "UID") is
	 *         not a column of the table
	 */
	public static int addNode(String dataset, NodeData data) throws IOException {
		return addVertex(dataset, TYPE, data, null);
	}

	/**
	 * Adds each node as addNode(String, NodeData) does, one transaction each.
	 * 
	 * @return per node its uid or a negative code as addNode(String, NodeData) gives (-3 for a
	 *         database error)
	 */
	public static List<Integer> addNode(String dataset, List<NodeData> datas) {
		final List<Integer> result = new ArrayList<Integer>();
		IConn conn = new Conn();
		try {
			final SubNode sub = SubNode.findByAlias(dataset, conn);
			final Set<String> columns = null == sub || !TYPE.equals(sub.getType()) ? null
					: getColumns(sub.getSubTableName(), conn).keySet();
			for (NodeData data : datas) {
				if (null == columns) {
					result.add(-1);
					continue;
				}
				try {
					result.add(insertVertex(sub, columns, data, null, conn));
				} catch (SQLException e) {
					e.printStackTrace();
					result.add(-3);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			while (result.size() < datas.size()) {
				result.add(-3);
			}
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * Changes the given attributes (the key "UID" is ignored) of the node, hybrid or set uid; a
	 * changed name is indexed and hashed anew. One transaction.
	 * 
	 * @return the uid; -1 when the uid or its row is missing, -7 when an attribute is not a column of
	 *         its table, -9 on a database error
	 */
	public static int updateNode(int uid, NodeData data) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			final Pair<Integer, Integer> ref = new UniNode().getSubNode(uid, conn);
			final SubNode sub = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
			if (null == sub) {
				return -1;
			}
			final Set<String> columns = getColumns(sub.getSubTableName(), conn).keySet();
			final StringBuilder sql = new StringBuilder("update ").append(sub.getSubTableName()).append(" set node_id = node_id");
			final List<Object> values = new ArrayList<Object>();
			for (Map.Entry<String, Object> attribute : data.getAttributes().entrySet()) {
				if (UID.equals(attribute.getKey())) {
					continue;
				}
				if (!columns.contains(attribute.getKey())) {
					return -7;
				}
				sql.append(", `").append(attribute.getKey()).append("` = ?");
				values.add(attribute.getValue());
			}
			sql.append(" where node_id = ?");
			final boolean renamed = data.getAttributes().containsKey("name");
			final Object name = data.get("name");
			final Set<Integer> dids = null == name ? new HashSet<Integer>() : lookupWords(name.toString());

			conn.setAutoCommit(false);
			ps = conn.prepareStatement(sql.toString());
			setValues(ps, values);
			ps.setInt(values.size() + 1, ref.getRight());
			if (0 == ps.executeUpdate()) {
				conn.rollback();
				return -1;
			}
			if (renamed) {
				new DictZindex().delete(uid, conn);
				addDictIndexes(uid, dids, conn);
				UniHashUtils.hashVertex(uid, conn);
			}
			conn.commit();
			return uid;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return -9;
	}

	/**
	 * The node, hybrid or set uid: type = the alias of its table, attributes "UID", then every
	 * column but node_id in table order (NULL as ""); null when the uid or its row is missing.
	 */
	public static NodeData getNode(int uid) throws IOException {
		IConn conn = new Conn();
		try {
			final Pair<Integer, Integer> ref = new UniNode().getSubNode(uid, conn);
			final SubNode sub = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
			if (null == sub) {
				return null;
			}
			return readNodeData(sub, ref.getRight(), uid, conn);
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * The vertex of the node table dataset with the name (the lowest node_id of those that have a
	 * uid), as getNode gives it; null when there is none.
	 */
	public static NodeData getNodeByName(String dataset, String name) throws IOException {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findByAlias(dataset, conn);
			if (null == sub) {
				return null;
			}
			ps = conn.prepareStatement("select t.node_id, u.nid from " + sub.getSubTableName()
					+ " t join ai_unindex_node u on u.sub_node_table_index = ? and u.sub_id_in_table = t.node_id"
					+ " where t.name = ? order by t.node_id limit 1");
			ps.setInt(1, sub.getSubId());
			ps.setString(2, name);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			return readNodeData(sub, rs.getInt(1), rs.getInt(2), conn);
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * The aliases of the node tables of the category, by sub_id.
	 */
	public static List<String> getAliases(String category) {
		final List<String> aliases = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select s.alias from ai_subindex_node s"
					+ " join ai_subindex_node_category nc on nc.sub_id = s.sub_id"
					+ " join ai_subindex_category c on c.cid = nc.cid where c.name = ? order by s.sub_id");
			ps.setString(1, category);
			rs = ps.executeQuery();
			while (rs.next()) {
				aliases.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return aliases;
	}

	/**
	 * The node tables of the category, by sub_id.
	 */
	public static List<SubNode> listSubTables(String category) {
		final List<SubNode> tables = new ArrayList<SubNode>();
		final List<String> aliases = getAliases(category);
		IConn conn = new Conn();
		try {
			for (String alias : aliases) {
				final SubNode sub = SubNode.findByAlias(alias, conn);
				if (null != sub) {
					tables.add(sub);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return tables;
	}

	/**
	 * Every row of the attribute groups as {"gid", "seq", "attr_name"} (values as text), by gid and
	 * seq.
	 */
	public static List<Map<String, String>> getAllAttributeGroups() {
		final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select gid, seq, attr_name from ai_subindex_attr_group order by gid, seq");
			rs = ps.executeQuery();
			while (rs.next()) {
				final Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("gid", rs.getString("gid"));
				row.put("seq", rs.getString("seq"));
				row.put("attr_name", rs.getString("attr_name"));
				groups.add(row);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return groups;
	}

	/**
	 * The desc of every row of the node table alias, by node_id (NULL as ""); empty when no node
	 * table has the alias.
	 */
	public static List<String> getNodeDescByAlias(String alias) {
		final List<String> descs = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findByAlias(alias, conn);
			if (null == sub) {
				return descs;
			}
			ps = conn.prepareStatement("select `desc` from " + sub.getSubTableName() + " order by node_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				descs.add(null == rs.getString(1) ? "" : rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return descs;
	}

	/**
	 * Each of the words that a node, hybrid or set holds (ai_zindex_dict) -> the names of those
	 * vertices; words the dictionaries do not know or no vertex holds are left out.
	 */
	public static Map<String, List<String>> getWordsInNode(Set<String> words) {
		final Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		final Map<String, Integer> dids = new DictRepository().bind("*").batchDictIDLookup(words);
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select uid from ai_zindex_dict where did = ? order by uid");
			final UniNode uniNode = new UniNode();
			final Map<Integer, SubNode> tables = new HashMap<Integer, SubNode>();
			for (String word : words) {
				if (!dids.containsKey(word)) {
					continue;
				}
				ps.setInt(1, dids.get(word));
				final List<Integer> uids = new ArrayList<Integer>();
				rs = ps.executeQuery();
				while (rs.next()) {
					uids.add(rs.getInt(1));
				}
				rs.close();

				final List<String> names = new ArrayList<String>();
				for (int uid : uids) {
					final Pair<Integer, Integer> ref = uniNode.getSubNode(uid, conn);
					if (null == ref) {
						continue;
					}
					if (!tables.containsKey(ref.getLeft())) {
						tables.put(ref.getLeft(), SubNode.findById(ref.getLeft(), conn));
					}
					final String name = getName(tables.get(ref.getLeft()), ref.getRight(), conn);
					if (null != name) {
						names.add(name);
					}
				}
				if (!names.isEmpty()) {
					result.put(word, names);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * The name in the row node_id of the node table; null when the table or row is missing.
	 */
	private static String getName(SubNode sub, int nodeId, IConn conn) throws SQLException {
		if (null == sub) {
			return null;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select name from " + sub.getSubTableName() + " where node_id = ?");
			ps.setInt(1, nodeId);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Each uid of a node, hybrid or set -> the attribute names of its table (getAttributeInfo: "name",
	 * "desc", then its attribute columns); uids not in the index are left out.
	 */
	public static Map<Integer, List<String>> getAttrNamesByNid(List<Integer> nids) {
		final Map<Integer, List<String>> result = new LinkedHashMap<Integer, List<String>>();
		IConn conn = new Conn();
		try {
			final UniNode uniNode = new UniNode();
			final Map<Integer, List<String>> tables = new HashMap<Integer, List<String>>();
			for (int nid : nids) {
				final Pair<Integer, Integer> ref = uniNode.getSubNode(nid, conn);
				if (null == ref) {
					continue;
				}
				if (!tables.containsKey(ref.getLeft())) {
					final SubNode sub = SubNode.findById(ref.getLeft(), conn);
					tables.put(ref.getLeft(), null == sub ? null
							: new ArrayList<String>(getColumns(sub.getSubTableName(), conn).keySet()));
				}
				if (null != tables.get(ref.getLeft())) {
					result.put(nid, tables.get(ref.getLeft()));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return result;
	}

	/**
	 * The attribute names of the tables of the uids (getAttrNamesByNid), each once, in first-seen
	 * order.
	 */
	public static Set<String> getAttrNameSet(List<Integer> nids) {
		final Set<String> names = new LinkedHashSet<String>();
		for (List<String> attrNames : getAttrNamesByNid(nids).values()) {
			names.addAll(attrNames);
		}
		return names;
	}

	/**
	 * Creates the node table ai_node_<alias>(node_id, name, desc, <a TEXT column per attribute of the
	 * group attrGid, by seq>) if it does not exist, registers it under the alias and links it to the
	 * category; registry row and link in one transaction.
	 * 
	 * @return the sub_id of the new node table; -7 for an alias or attribute name that is not a valid
	 *         name or a type other than node, hybrid, set; -1 when there is no such category; -8
	 *         when the alias is registered already; -4 on failure
	 */
	public static int addNodeTable(String alias, String className, int dimension, int attrGid, String type,
			String category) {
		if (!isName(alias) || !Arrays.asList("node", "hybrid", "set").contains(type)) {
			return -7;
		}
		final String table = "ai_node_" + alias;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final int cid = getCid(category, conn);
			if (-1 == cid) {
				return -1;
			}
			if (null != SubNode.findByAlias(alias, conn)) {
				return -8;
			}
			final StringBuilder sql = new StringBuilder("create table if not exists ").append(table)
					.append(" (node_id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(255), `desc` TEXT");
			ps = conn.prepareStatement("select attr_name from ai_subindex_attr_group where gid = ? order by seq");
			ps.setInt(1, attrGid);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (!isName(rs.getString(1))) {
					return -7;
				}
				sql.append(", `").append(rs.getString(1)).append("` TEXT");
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			conn.executeUpdate(sql.append(")").toString());

			conn.setAutoCommit(false);
			ps = conn.prepareStatement("insert into ai_subindex_node(alias, table_name, class_name, dimension, attr_gid, type)"
					+ " values(?, ?, ?, ?, ?, ?)", new String[] { "sub_id" });
			ps.setString(1, alias);
			ps.setString(2, table);
			ps.setString(3, className);
			ps.setInt(4, dimension);
			ps.setInt(5, attrGid);
			ps.setString(6, type);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			final int subId = rs.getInt(1);
			BaseIndex.update(conn, "insert into ai_subindex_node_category(sub_id, cid) values(?, ?)", subId, cid);
			conn.commit();
			return subId;
		} catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -4;
	}

	/**
	 * Whether the text may be used in a table or column name: letters, digits and '_' only.
	 */
	private static boolean isName(String text) {
		return null != text && text.matches("[A-Za-z0-9_]+");
	}

	// ---------------------------------------------------------------- categories

	/**
	 * The cid of the category name, -1 when there is none.
	 */
	private static int getCid(String name, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select cid from ai_subindex_category where name = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : -1;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}


	/**
	 * Adds the category on conn; gives its cid.
	 */
	private static int insertCategory(String name, String desc, String categoryClass, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("insert into ai_subindex_category(name, `desc`, category_class) values(?, ?, ?)",
					new String[] { "cid" });
			ps.setString(1, name);
			ps.setString(2, desc);
			ps.setString(3, categoryClass);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			return rs.getInt(1);
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	private static void rollback(IConn conn) {
		try {
			conn.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the cid of the new category; -8 when the name is taken, -4 on failure
	 */
	public static int addCategory(String name, String desc, String categoryClass) {
		IConn conn = new Conn();
		try {
			if (-1 != getCid(name, conn)) {
				return -8;
			}
			return insertCategory(name, desc, categoryClass, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return -4;
	}

	/**
	 * Adds the category name with the node tables of the category template, in one transaction.
	 * 
	 * @return the cid of the new category; -1 when there is no category template, -8 when the name
	 *         is taken, -4 on failure
	 */
	public static int duplicateCategory(String name, String desc, String categoryClass, String template) {
		IConn conn = new Conn();
		try {
			final int templateCid = getCid(template, conn);
			if (-1 == templateCid) {
				return -1;
			}
			if (-1 != getCid(name, conn)) {
				return -8;
			}
			conn.setAutoCommit(false);
			final int cid = insertCategory(name, desc, categoryClass, conn);
			BaseIndex.update(conn, "insert into ai_subindex_node_category(sub_id, cid) select sub_id, ? from ai_subindex_node_category"
					+ " where cid = ?", cid, templateCid);
			conn.commit();
			return cid;
		} catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
		} finally {
			conn.close();
		}
		return -4;
	}

	/**
	 * Deletes the category and its links to node tables.
	 * 
	 * @return 3; -1 when there is no such category, -10 on failure
	 */
	public static int deleteCategory(String name) {
		IConn conn = new Conn();
		try {
			final int cid = getCid(name, conn);
			return -1 == cid ? -1 : deleteCategory(cid, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return -10;
	}

	/**
	 * Deletes the category cid and its links to node tables.
	 * 
	 * @return 3; -1 when there is no such category, -10 on failure
	 */
	public static int deleteCategory(int cid) {
		IConn conn = new Conn();
		try {
			return deleteCategory(cid, conn);
		} finally {
			conn.close();
		}
	}

	private static int deleteCategory(int cid, IConn conn) {
		try {
			conn.setAutoCommit(false);
			BaseIndex.update(conn, "delete from ai_subindex_node_category where cid = ?", cid);
			if (0 == BaseIndex.update(conn, "delete from ai_subindex_category where cid = ?", cid)) {
				rollback(conn);
				return -1;
			}
			conn.commit();
			return 3;
		} catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
		}
		return -10;
	}

	/**
	 * Moves the node tables of categoryMerged to category and deletes categoryMerged, in one
	 * transaction.
	 * 
	 * @return 4; -1 when either category is missing, -11 on failure (also when both are the same)
	 */
	public static int mergeCategory(String category, String categoryMerged) {
		IConn conn = new Conn();
		try {
			final int cid = getCid(category, conn);
			final int mergedCid = getCid(categoryMerged, conn);
			if (-1 == cid || -1 == mergedCid) {
				return -1;
			}
			if (cid == mergedCid) {
				return -11;
			}
			conn.setAutoCommit(false);
			BaseIndex.update(conn, "insert ignore into ai_subindex_node_category(sub_id, cid) select sub_id, ? from ai_subindex_node_category"
					+ " where cid = ?", cid, mergedCid);
			BaseIndex.update(conn, "delete from ai_subindex_node_category where cid = ?", mergedCid);
			BaseIndex.update(conn, "delete from ai_subindex_category where cid = ?", mergedCid);
			conn.commit();
			return 4;
		} catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
		} finally {
			conn.close();
		}
		return -11;
	}

	/**
	 * The sub_id in the text, -1 when it is no number.
	 */
	private static int parseSubId(String subID) {
		try {
			return Integer.parseInt(subID.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return -1;
		}
	}

	/**
	 * Links the node table subID to the category.
	 * 
	 * @return 1; -1 when the node table or category is missing, -8 when linked already, -4 on failure
	 */
	public static int addNodeCategory(String subID, String category) {
		final int subId = parseSubId(subID);
		IConn conn = new Conn();
		try {
			final int cid = getCid(category, conn);
			if (-1 == cid || null == SubNode.findById(subId, conn)) {
				return -1;
			}
			return 0 == BaseIndex.update(conn, "insert ignore into ai_subindex_node_category(sub_id, cid) values(?, ?)", subId, cid) ? -8 : 1;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return -4;
	}

	/**
	 * Unlinks the node table subID from the category.
	 * 
	 * @return 3; -1 when the category or the link is missing, -10 on failure
	 */
	public static int deleteNodeCategory(String subID, String category) {
		final int subId = parseSubId(subID);
		IConn conn = new Conn();
		try {
			final int cid = getCid(category, conn);
			if (-1 == cid) {
				return -1;
			}
			return 0 == BaseIndex.update(conn, "delete from ai_subindex_node_category where sub_id = ? and cid = ?", subId, cid) ? -1 : 3;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return -10;
	}

	/**
	 * Moves the node table subID from the category oldCategory to newCategory, in one transaction.
	 * 
	 * @return 2; -1 when a category or the link to oldCategory is missing, -9 on failure
	 */
	public static int updateNodeCategory(String subID, String oldCategory, String newCategory) {
		final int subId = parseSubId(subID);
		IConn conn = new Conn();
		try {
			final int oldCid = getCid(oldCategory, conn);
			final int newCid = getCid(newCategory, conn);
			if (-1 == oldCid || -1 == newCid) {
				return -1;
			}
			conn.setAutoCommit(false);
			if (0 == BaseIndex.update(conn, "delete from ai_subindex_node_category where sub_id = ? and cid = ?", subId, oldCid)) {
				rollback(conn);
				return -1;
			}
			BaseIndex.update(conn, "insert ignore into ai_subindex_node_category(sub_id, cid) values(?, ?)", subId, newCid);
			conn.commit();
			return 2;
		} catch (SQLException e) {
			e.printStackTrace();
			rollback(conn);
		} finally {
			conn.close();
		}
		return -9;
	}
}
