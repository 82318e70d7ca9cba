package ai.vertex;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.impl.UniNode;
import ai.utils.UniHashUtils;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A node, hybrid or set: a row of a node table ai_node_<alias>(node_id, name, desc, <attributes>)
 * with a uid in the unified index ai_unindex_node.
 */
public abstract class BaseVertex {
	/** The key of the uid among the attributes of a NodeData. */
	protected static final String UID = "UID";

	private int uid;
	private final String name;
	private final String desc;

	protected BaseVertex(int uid, String name, String desc) {
		this.uid = uid;
		this.name = name;
		this.desc = desc;
	}

	public int getUid() {
		return uid;
	}

	/** Sets the uid (SmaService gives a command and an argument their uid in the unified index). */
	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * The aspect (ai_subindex_aspect.sub_id) a command node is to be registered under in the unified
	 * index (CommandNode.addNewNode); null for other vertices.
	 */
	public String getAspect() {
		return null;
	}

	/**
	 * The sub_id of the node table the vertex is in (its ai_unindex_node row); -1 when its uid is not
	 * indexed or on a database error.
	 */
	public int getSubAspectJoin() {
		IConn conn = new Conn();
		try {
			final Pair<Integer, Integer> ref = new UniNode().getSubNode(uid, conn);
			return null == ref ? -1 : ref.getLeft();
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			conn.close();
		}
	}

	/**
	 * The name of the node table of the uid (e.g. "ai_node_element"); null when the uid is not indexed
	 * or on a database error.
	 */
	public static String getSubNodeTable(int nid) {
		IConn conn = new Conn();
		try {
			final Pair<Integer, Integer> ref = new UniNode().getSubNode(nid, conn);
			final SubNode sub = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
			return null == sub ? null : sub.getSubTableName();
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			conn.close();
		}
	}

	/**
	 * The description (desc) of the vertex uid; null when it has none, is not indexed or on a database
	 * error.
	 */
	public static String getNodeDesc(int nid) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Pair<Integer, Integer> ref = new UniNode().getSubNode(nid, conn);
			final SubNode sub = null == ref ? null : SubNode.findById(ref.getLeft(), conn);
			if (null == sub) {
				return null;
			}
			ps = conn.prepareStatement("select `desc` from " + sub.getSubTableName() + " where node_id = ?");
			ps.setInt(1, ref.getRight());
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
	}

	/**
	 * The attribute columns of the node table dataset in table order (node_id left out: "name",
	 * "desc", then the columns of its attribute group) -> their SQL type names; empty when no node
	 * table has the alias.
	 */
	public static Map<String, ?> getAttributeInfo(String dataset) throws IOException {
		IConn conn = new Conn();
		try {
			final SubNode sub = SubNode.findByAlias(dataset, conn);
			if (null == sub) {
				return new LinkedHashMap<String, String>();
			}
			return getColumns(sub.getSubTableName(), conn);
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * The uids of the vertices the key names, ascending, as strings: when the key is the alias or
	 * table name of a registered node table, every vertex of that table; else every vertex that holds
	 * the key as a dictionary word (ai_zindex_dict) or as a quick word (ai_zindex_quick). Empty when
	 * neither.
	 */
	public static Collection<String> find(String vertexKey) throws IOException {
		final Set<Integer> uids = new TreeSet<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			SubNode table = null;
			for (SubNode sub : SubNode.listAll(conn)) {
				if (sub.getAlias().equals(vertexKey) || sub.getSubTableName().equals(vertexKey)) {
					table = sub;
					break;
				}
			}
			if (null != table) {
				ps = conn.prepareStatement("select nid from ai_unindex_node where sub_node_table_index = ?");
				ps.setInt(1, table.getSubId());
			} else {
				final int did = null == vertexKey ? -1 : new DictRepository().bind("*").getId(vertexKey);
				if (did <= 0) {
					return new ArrayList<String>();
				}
				ps = conn.prepareStatement("select uid from ai_zindex_dict where did = ? union select uid from ai_zindex_quick where did = ?");
				ps.setInt(1, did);
				ps.setInt(2, did);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		final List<String> result = new ArrayList<String>();
		for (int uid : uids) {
			result.add(Integer.toString(uid));
		}
		return result;
	}

	/**
	 * The columns of the node table, node_id left out, in table order -> their SQL type names.
	 */
	protected static Map<String, String> getColumns(String table, IConn conn) throws SQLException {
		final Map<String, String> columns = new LinkedHashMap<String, String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + table + " where 1 = 0");
			rs = ps.executeQuery();
			final ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); ++i) {
				if (!"node_id".equals(meta.getColumnName(i))) {
					columns.put(meta.getColumnName(i), meta.getColumnTypeName(i));
				}
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return columns;
	}

	/**
	 * The row node_id of the node table as NodeData: type = the table's alias, attributes "UID"
	 * (uid), then every column but node_id in table order, a NULL as ""; null when there is no such
	 * row.
	 */
	protected static NodeData readNodeData(SubNode sub, int nodeId, int uid, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + sub.getSubTableName() + " where node_id = ?");
			ps.setInt(1, nodeId);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			final NodeData data = new NodeData();
			data.setType(sub.getAlias());
			data.set(UID, uid);
			final ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); ++i) {
				if (!"node_id".equals(meta.getColumnName(i))) {
					final String value = rs.getString(i);
					data.set(meta.getColumnName(i), null == value ? "" : value);
				}
			}
			return data;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Adds a vertex to the node table dataset, which must be registered with the given type: see
	 * insertVertex.
	 * 
	 * @return the new uid; -1 when no node table of the type has the alias or a member uid is in
	 *         neither unified index, -7 when an attribute is not a column of the table
	 */
	protected static int addVertex(String dataset, String type, NodeData data, List<Integer> members) throws IOException {
		IConn conn = new Conn();
		try {
			final SubNode sub = SubNode.findByAlias(dataset, conn);
			if (null == sub || !type.equals(sub.getType())) {
				return -1;
			}
			return insertVertex(sub, getColumns(sub.getSubTableName(), conn).keySet(), data, members, conn);
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * In one transaction on conn: inserts the attributes of data (the key "UID" is ignored) as a row
	 * of the node table, gives it a new uid in ai_unindex_node, indexes its name (indexName), when
	 * members is not null stores them as the bitmap group of the uid (seq 0..n-1), and writes its node
	 * hash row (UniHashUtils.hashVertex).
	 * 
	 * @param columns the columns of the table (node_id left out)
	 * @return the new uid; -7 when an attribute is not a column, -1 when a member uid is in neither
	 *         ai_unindex_node nor ai_unindex_edge, -3 when no uid could be had
	 */
	protected static int insertVertex(SubNode sub, Set<String> columns, NodeData data, List<Integer> members, IConn conn)
			throws SQLException {
		final List<String> names = new ArrayList<String>();
		final List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> attribute : data.getAttributes().entrySet()) {
			if (UID.equals(attribute.getKey())) {
				continue;
			}
			if (!columns.contains(attribute.getKey())) {
				return -7;
			}
			names.add(attribute.getKey());
			values.add(attribute.getValue());
		}
		if (null != members) {
			for (int member : members) {
				if (!isIndexed(member, conn)) {
					return -1;
				}
			}
		}
		final Object name = data.get("name");
		final Set<Integer> dids = null == name ? new HashSet<Integer>() : lookupWords(name.toString());

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(false);
			final StringBuilder sql = new StringBuilder("insert into ").append(sub.getSubTableName()).append(" (");
			for (int i = 0; i < names.size(); ++i) {
				sql.append(i > 0 ? ", `" : "`").append(names.get(i)).append("`");
			}
			sql.append(") values (");
			for (int i = 0; i < names.size(); ++i) {
				sql.append(i > 0 ? ", ?" : "?");
			}
			sql.append(")");
			ps = conn.prepareStatement(sql.toString(), new String[] { "node_id" });
			setValues(ps, values);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			rs.next();
			final int nodeId = rs.getInt(1);
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;

			final int uid = BaseUnindex.getNextAvailableUid();
			if (uid < 0) {
				conn.rollback();
				return -3;
			}
			new UniNode().addSubNode(uid, sub.getSubId(), nodeId, conn);
			addDictIndexes(uid, dids, conn);
			if (null != members) {
				ps = conn.prepareStatement("insert into ai_bitmap_group(gid, seq, uid) values(?, ?, ?)");
				for (int i = 0; i < members.size(); ++i) {
					ps.setInt(1, uid);
					ps.setInt(2, i);
					ps.setInt(3, members.get(i));
					ps.addBatch();
				}
				ps.executeBatch();
			}
			UniHashUtils.hashVertex(uid, conn);
			conn.commit();
			return uid;
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Sets the values as parameters 1..n, each as its text (NULL for null).
	 */
	protected static void setValues(PreparedStatement ps, List<Object> values) throws SQLException {
		for (int i = 0; i < values.size(); ++i) {
			if (null == values.get(i)) {
				ps.setNull(i + 1, Types.VARCHAR);
			} else {
				ps.setString(i + 1, values.get(i).toString());
			}
		}
	}

	/**
	 * Whether the uid is in ai_unindex_node or ai_unindex_edge.
	 */
	private static boolean isIndexed(int uid, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select exists(select 1 from ai_unindex_node where nid = ?)"
					+ " or exists(select 1 from ai_unindex_edge where eid = ?)");
			ps.setInt(1, uid);
			ps.setInt(2, uid);
			rs = ps.executeQuery();
			return rs.next() && rs.getBoolean(1);
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Adds (did, uid) to ai_zindex_dict for each of the dids, on the caller's connection.
	 */
	protected static void addDictIndexes(int uid, Set<Integer> dids, IConn conn) throws SQLException {
		final DictZindex zindex = new DictZindex();
		for (int did : dids) {
			zindex.addDictIndex(uid, did, conn);
		}
	}

	/**
	 * The dids of the dictionary words the name holds: every part of the name (the whole name, the
	 * words of StringUtils.splitToWords and the words across them) that the merged dictionary knows.
	 */
	protected static Set<Integer> lookupWords(String name) {
		final Set<String> parts = new LinkedHashSet<String>();
		for (int i = 0; i < name.length(); ++i) {
			for (int j = i + 1; j <= name.length(); ++j) {
				parts.add(name.substring(i, j));
			}
		}
		return new HashSet<Integer>(new DictRepository().bind("*").batchDictIDLookup(parts).values());
	}

	// ---------------------------------------------------------------- rows of the masters' node tables

	/**
	 * The lowest node_id of the rows of the node table with the name; -1 when there is none, -3 on a
	 * database error.
	 */
	protected static int findNodeId(String table, String name) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select min(node_id) from " + table + " where name = ?");
			ps.setString(1, name);
			rs = ps.executeQuery();
			rs.next();
			return null == rs.getObject(1) ? -1 : rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}

	/**
	 * The names of the rows of the node table, by node_id.
	 */
	protected static List<String> listNames(String table) {
		final List<String> names = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select name from " + table + " order by node_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return names;
	}

	/**
	 * The row of the node table with the name (the lowest node_id): every column -> its text (NULL as
	 * null); null when there is none or on a database error.
	 */
	protected static Map<String, String> findRow(String table, String name) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + table + " where name = ? order by node_id limit 1");
			ps.setString(1, name);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			final Map<String, String> row = new LinkedHashMap<String, String>();
			final ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); ++i) {
				row.put(meta.getColumnName(i), rs.getString(i));
			}
			return row;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	/**
	 * Inserts a row into the node table: node_id when it is > 0 (else a new one), and the columns ->
	 * values. Gives whether it was added.
	 */
	protected static boolean insertRow(String table, int nodeId, Map<String, Object> values) {
		final List<String> columns = new ArrayList<String>(values.keySet());
		final List<Object> params = new ArrayList<Object>(values.values());
		if (nodeId > 0) {
			columns.add(0, "node_id");
			params.add(0, nodeId);
		}
		final StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
		for (int i = 0; i < columns.size(); ++i) {
			sql.append(i > 0 ? ", `" : "`").append(columns.get(i)).append("`");
		}
		sql.append(") values (");
		for (int i = 0; i < columns.size(); ++i) {
			sql.append(i > 0 ? ", ?" : "?");
		}
		sql.append(")");
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			setValues(ps, params);
			return 1 == ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return false;
	}
}
