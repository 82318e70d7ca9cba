package ai.ui;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.edge.BaseEdge;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.index.BaseIndex;
import ai.index.subindex.impl.SubAspect;
import ai.index.subindex.impl.SubNode;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The aspects as the graph UI and the services see them.
 */
public class AspectInfo {

	/**
	 * Links the parent uid and the child uid in the aspect aspid (sub_id) by an undirected edge
	 * (UiService.addLineInfo adds the directed one), weights 1.
	 * 
	 * @return the new edge uid or the code of BaseEdge.addEdge (-1 also for an unknown aspect); "-7"
	 *         when an argument is no integer, "-3" on a database error
	 */
	public String addNodeInfo(String pid, String cid, String aspid) {
		final EdgeData edge = new EdgeData();
		final String aspectName;
		try {
			edge.setParentId(Integer.parseInt(pid.trim()));
			edge.setChildId(Integer.parseInt(cid.trim()));
			aspectName = new SubAspect(Integer.parseInt(aspid.trim())).getAlias();
		} catch (NumberFormatException | NullPointerException e) {
			return Integer.toString(-7);
		}
		if (null == aspectName) {
			return Integer.toString(-1);
		}
		edge.setDirection(EdgeDirection.NO_DIRECTION);
		try {
			return Integer.toString(BaseEdge.addEdge(aspectName, edge));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Integer.toString(-3);
	}

	/** How many edges of an aspect getSampleParentNodes takes (the first ones, by id). */
	private static final int SAMPLE_SIZE = 100;

	/** How many uids or node_ids one query of describe looks up. */
	private static final int BATCH_SIZE = 500;

	/**
	 * The aspects of the category (by name), by sub_id: those with an edge touching a node whose
	 * table is linked to the category.
	 */
	public List<SubAspect> getAspects(String category) {
		final List<SubAspect> found = new ArrayList<SubAspect>();
		final List<SubAspect> aspects = new SubAspect().listAspect();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (SubAspect aspect : aspects) {
				ps = conn.prepareStatement("select exists(select 1 from " + aspect.getSubTableName() + " a"
						+ " join ai_unindex_node n on n.nid = a.parent_uid or n.nid = a.child_uid"
						+ " join ai_subindex_node_category nc on nc.sub_id = n.sub_node_table_index"
						+ " join ai_subindex_category c on c.cid = nc.cid where c.name = ?)");
				ps.setString(1, category);
				rs = ps.executeQuery();
				if (rs.next() && rs.getBoolean(1)) {
					found.add(aspect);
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
		return found;
	}

	/**
	 * The aliases of the aspects of the category (getAspects).
	 */
	public List<String> getAspectAliases(String category) {
		final List<String> aliases = new ArrayList<String>();
		for (SubAspect aspect : getAspects(category)) {
			aliases.add(aspect.getAlias());
		}
		return aliases;
	}

	/**
	 * The table names of the aspects of the category (getAspects).
	 */
	public List<String> getAspectNames(String category) {
		final List<String> names = new ArrayList<String>();
		for (SubAspect aspect : getAspects(category)) {
			names.add(aspect.getSubTableName());
		}
		return names;
	}

	/**
	 * The aliases of the aspects whose relation_id is one of the ids, by sub_id; the caller's
	 * connection stays open.
	 */
	public List<String> listAspectAliasByRelationType(List<Integer> relationIds, IConn conn) {
		final List<String> aliases = new ArrayList<String>();
		if (relationIds.isEmpty()) return aliases;
		final String sql = "select alias from ai_subindex_aspect where relation_id in ("
				+ String.join(", ", Collections.nCopies(relationIds.size(), "?")) + ") order by sub_id";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < relationIds.size(); ++i) {
				ps.setInt(i + 1, relationIds.get(i));
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				aliases.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return aliases;
	}

	/**
	 * The edges of the aspect table (registered; else none), by id, from the begin-th, size of them
	 * (size -1: all); both ends of each go into nodeMap, as Nodes of that aspect.
	 */
	public Set<Edge> getLinesByAspect(String table, int begin, int size, HashMap<Integer, Node> nodeMap) {
		final Set<Edge> edges = new LinkedHashSet<Edge>();
		final SubAspect aspect = findByTable(table);
		if (null == aspect) {
			return edges;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select parent_uid, child_uid from " + aspect.getSubTableName() + " order by id limit ?, ?");
			ps.setInt(1, begin);
			ps.setInt(2, size < 0 ? Integer.MAX_VALUE : size);
			rs = ps.executeQuery();
			final Set<Integer> uids = new LinkedHashSet<Integer>();
			while (rs.next()) {
				edges.add(new Edge(rs.getInt(1), rs.getInt(2), aspect.getSubId()));
				uids.add(rs.getInt(1));
				uids.add(rs.getInt(2));
			}
			final Map<Integer, String[]> info = describe(uids, conn);
			for (int uid : uids) {
				nodeMap.put(uid, new Node(uid, name(info, uid), aspect.getSubId()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return edges;
	}

	/**
	 * Every edge of the aspect table into edgeSet, its ends into nodeMap (getLinesByAspect).
	 */
	public void getAllParentNodes(String aspName, HashMap<Integer, Node> nodeMap, Set<Edge> edgeSet) {
		edgeSet.addAll(getLinesByAspect(aspName, 0, -1, nodeMap));
	}

	/**
	 * The first SAMPLE_SIZE edges of the aspect table into edgeSet, their ends into nodeMap.
	 */
	public void getSampleParentNodes(String aspName, HashMap<Integer, Node> nodeMap, Set<Edge> edgeSet) {
		edgeSet.addAll(getLinesByAspect(aspName, 0, SAMPLE_SIZE, nodeMap));
	}

	/**
	 * Every parent of the aspect table (registered; else none), by uid, with its children.
	 */
	public List<MulNode> getAllParentNodes(String tableName) {
		return getParentNodes(tableName, 0, -1);
	}

	/**
	 * The parents of the aspect table by uid, from the begin-th, size of them, with their children.
	 */
	public List<MulNode> getAllParentNodes(String aspName, int begin, int size) {
		return getParentNodes(aspName, begin, size);
	}

	private List<MulNode> getParentNodes(String table, int begin, int size) {
		final List<MulNode> parents = new ArrayList<MulNode>();
		final SubAspect aspect = findByTable(table);
		if (null == aspect) {
			return parents;
		}
		final String name = aspect.getSubTableName();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select a.parent_uid, a.child_uid from " + name + " a join (select distinct parent_uid from "
					+ name + " order by parent_uid limit ?, ?) p on p.parent_uid = a.parent_uid order by a.parent_uid, a.id");
			ps.setInt(1, begin);
			ps.setInt(2, size < 0 ? Integer.MAX_VALUE : size);
			rs = ps.executeQuery();
			final Map<Integer, Set<Integer>> children = new LinkedHashMap<Integer, Set<Integer>>();
			final Set<Integer> uids = new HashSet<Integer>();
			while (rs.next()) {
				if (!children.containsKey(rs.getInt(1))) {
					children.put(rs.getInt(1), new LinkedHashSet<Integer>());
				}
				children.get(rs.getInt(1)).add(rs.getInt(2));
				uids.add(rs.getInt(1));
				uids.add(rs.getInt(2));
			}
			final Map<Integer, String[]> info = describe(uids, conn);
			for (Map.Entry<Integer, Set<Integer>> parent : children.entrySet()) {
				final List<Node> nodes = new ArrayList<Node>();
				for (int child : parent.getValue()) {
					nodes.add(new Node(child, name(info, child), aspect.getSubId()));
				}
				parents.add(new MulNode(parent.getKey(), name(info, parent.getKey()), nodes));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return parents;
	}

	/**
	 * The nodes of the aspect table (registered; else none), each once, by uid.
	 */
	public List<NodeInfo> getAllAspects(String table) {
		final List<NodeInfo> nodes = new ArrayList<NodeInfo>();
		final SubAspect aspect = findByTable(table);
		if (null == aspect) {
			return nodes;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select parent_uid from " + aspect.getSubTableName() + " union select child_uid from "
					+ aspect.getSubTableName());
			rs = ps.executeQuery();
			final Set<Integer> uids = new TreeSet<Integer>();
			while (rs.next()) {
				uids.add(rs.getInt(1));
			}
			final Map<Integer, String[]> info = describe(uids, conn);
			for (int uid : uids) {
				nodes.add(new NodeInfo(uid, name(info, uid), info.containsKey(uid) ? info.get(uid)[1] : "", aspect.getSubId()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return nodes;
	}

	/**
	 * How many nodes the edges of the aspect table touch (each once); 0 when it is not registered.
	 */
	public int getAspectNodesCnt(String table) {
		final SubAspect aspect = findByTable(table);
		if (null == aspect) {
			return 0;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select count(*) from (select parent_uid from " + aspect.getSubTableName()
					+ " union select child_uid from " + aspect.getSubTableName() + ") x");
			rs = ps.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return 0;
	}

	/**
	 * Level 0 of a neighbourhood: one GraphNode (parent = the node itself, level 0) whose only
	 * neighbour is the node (aspect 0); empty when the uid is no node, hybrid or set with a row.
	 */
	public List<GraphNode> getRootNodeByID(int nid) {
		final List<GraphNode> root = new ArrayList<GraphNode>();
		IConn conn = new Conn();
		try {
			final Map<Integer, String[]> info = describe(Collections.singleton(nid), conn);
			if (info.containsKey(nid)) {
				root.add(new GraphNode(nid, 0, new ArrayList<Node>(Collections.singletonList(new Node(nid, name(info, nid), 0)))));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return root;
	}

	/**
	 * The neighbours of nid over every aspect of aspectNameMap (sub_id -> table name), in either
	 * direction, each as a Node of the aspect it was found by: all but nid itself, excludeParentNid
	 * (the node nid was reached from) and the nodes in visited. nid and every neighbour returned are
	 * added to visited (a set shared by the threads of one search), so a node is found once.
	 */
	public List<Node> getNeighborsByID(int nid, int excludeParentNid, Set<Integer> visited, Map<Integer, String> aspectNameMap) {
		final List<Node> nodes = new ArrayList<Node>();
		final List<Map.Entry<Integer, String>> aspects;
		synchronized (aspectNameMap) {
			aspects = new ArrayList<Map.Entry<Integer, String>>(aspectNameMap.entrySet());
		}
		visited.add(nid);
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final Map<Integer, Integer> found = new LinkedHashMap<Integer, Integer>();
			for (Map.Entry<Integer, String> aspect : aspects) {
				if (!SubAspect.isTableName(aspect.getValue())) {
					continue;
				}
				ps = conn.prepareStatement("select parent_uid, child_uid from " + aspect.getValue()
						+ " where parent_uid = ? or child_uid = ? order by id");
				ps.setInt(1, nid);
				ps.setInt(2, nid);
				rs = ps.executeQuery();
				while (rs.next()) {
					final int other = rs.getInt(1) == nid ? rs.getInt(2) : rs.getInt(1);
					if (other != nid && other != excludeParentNid && visited.add(other)) {
						found.put(other, aspect.getKey());
					}
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
			}
			final Map<Integer, String[]> info = describe(found.keySet(), conn);
			for (Map.Entry<Integer, Integer> neighbor : found.entrySet()) {
				nodes.add(new Node(neighbor.getKey(), name(info, neighbor.getKey()), neighbor.getValue()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return nodes;
	}

	/**
	 * The registered aspect whose table name is table; null when there is none.
	 */
	private static SubAspect findByTable(String table) {
		for (SubAspect aspect : new SubAspect().listAspect()) {
			if (aspect.getSubTableName().equals(table)) {
				return aspect;
			}
		}
		return null;
	}

	private static String name(Map<Integer, String[]> info, int uid) {
		return info.containsKey(uid) ? info.get(uid)[0] : "";
	}

	/**
	 * uid -> {name, desc} (NULL as "") of each of the uids that is a node, hybrid or set with a row in
	 * its table; other uids (edges, missing ones) are left out.
	 */
	private static Map<Integer, String[]> describe(Collection<Integer> uids, IConn conn) throws SQLException {
		final Map<Integer, String[]> info = new HashMap<Integer, String[]>();
		final Map<Integer, Map<Integer, Integer>> tables = new LinkedHashMap<Integer, Map<Integer, Integer>>();
		for (List<Integer> batch : batches(new ArrayList<Integer>(uids))) {
			try (PreparedStatement ps = conn.prepareStatement("select nid, sub_node_table_index, sub_id_in_table"
					+ " from ai_unindex_node where nid in (" + marks(batch.size()) + ")")) {
				for (int i = 0; i < batch.size(); ++i) {
					ps.setInt(i + 1, batch.get(i));
				}
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						if (!tables.containsKey(rs.getInt(2))) {
							tables.put(rs.getInt(2), new HashMap<Integer, Integer>());
						}
						tables.get(rs.getInt(2)).put(rs.getInt(3), rs.getInt(1));
					}
				}
			}
		}
		for (Map.Entry<Integer, Map<Integer, Integer>> table : tables.entrySet()) {
			final SubNode sub = SubNode.findById(table.getKey(), conn);
			if (null == sub) {
				continue;
			}
			for (List<Integer> batch : batches(new ArrayList<Integer>(table.getValue().keySet()))) {
				try (PreparedStatement ps = conn.prepareStatement("select node_id, name, `desc` from " + sub.getSubTableName()
						+ " where node_id in (" + marks(batch.size()) + ")")) {
					for (int i = 0; i < batch.size(); ++i) {
						ps.setInt(i + 1, batch.get(i));
					}
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							info.put(table.getValue().get(rs.getInt(1)), new String[] {
									null == rs.getString(2) ? "" : rs.getString(2), null == rs.getString(3) ? "" : rs.getString(3) });
						}
					}
				}
			}
		}
		return info;
	}

	private static List<List<Integer>> batches(List<Integer> list) {
		final List<List<Integer>> batches = new ArrayList<List<Integer>>();
		for (int from = 0; from < list.size(); from += BATCH_SIZE) {
			batches.add(list.subList(from, Math.min(from + BATCH_SIZE, list.size())));
		}
		return batches;
	}

	private static String marks(int n) {
		return String.join(", ", Collections.nCopies(n, "?"));
	}
}
