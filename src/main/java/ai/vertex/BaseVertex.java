package ai.vertex;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.index.BaseIndex;
import ai.index.DictZindex;
import ai.index.subindex.impl.SubNode;
import ai.index.unindex.BaseUnindex;
import ai.index.unindex.impl.UniNode;
import ai.vertex.node.NodeData;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node, hybrid or set: a row of a node table ai_node_<alias>(node_id, name, desc, <attributes>)
 * with a uid in the unified index ai_unindex_node.
 */
public abstract class BaseVertex {
	/** The key of the uid among the attributes of a NodeData. */
	protected static final String UID = "UID";

	private final int uid;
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

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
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
	 * of the node table, gives it a new uid in ai_unindex_node, indexes its name (indexName) and, when
	 * members is not null, stores them as the bitmap group of the uid (seq 0..n-1).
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
}
