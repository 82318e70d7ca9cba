package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.ui.Node;
import ai.ui.NodeInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

/**
 * The registries of aspects and node tables as JSON for the graph UI. Ids are printed as strings,
 * as UiService prints them.
 */
public class JsonSubAspect {

	/**
	 * Every aspect: [{"aspId":"1","aspName":"ai_aspect_..."}, ...] (sub_id, table name).
	 */
	public String getAllAspects() {
		final List<Map<String, String>> json = new ArrayList<Map<String, String>>();
		for (SubAspect aspect : new SubAspect().listAspect()) {
			final Map<String, String> row = new LinkedHashMap<String, String>();
			row.put("aspId", Integer.toString(aspect.getSubId()));
			row.put("aspName", aspect.getSubTableName());
			json.add(row);
		}
		return new Gson().toJson(json);
	}

	/**
	 * Every node table: [{"nodeId":"1","nodeName":"ai_node_..."}, ...] (sub_id, table name).
	 */
	public String getAllNodesType() {
		List<SubNode> tables = new ArrayList<SubNode>();
		IConn conn = new Conn();
		try {
			tables = SubNode.listAll(conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
		return NodeInfo.list2json(tables);
	}

	/**
	 * The vertices (with a uid) of the node table sub_id: [{"nid":"12","name":"..."}, ...] by
	 * node_id; "[]" when there is no such table.
	 */
	public String getAllNodes(Integer subId) {
		final List<String> nodes = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			final SubNode sub = SubNode.findById(subId, conn);
			if (null != sub) {
				ps = conn.prepareStatement("select u.nid, t.name from " + sub.getSubTableName()
						+ " t join ai_unindex_node u on u.sub_node_table_index = ? and u.sub_id_in_table = t.node_id"
						+ " order by t.node_id");
				ps.setInt(1, sub.getSubId());
				rs = ps.executeQuery();
				while (rs.next()) {
					nodes.add(new Node(rs.getInt(1), null == rs.getString(2) ? "" : rs.getString(2), 0).toJSON());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return "[" + String.join(",", nodes) + "]";
	}

	/**
	 * Every aspect with its relation: [{"aspId":"1","aspName":"ai_aspect_...","relationId":"1"}, ...]
	 * by sub_id.
	 */
	public String getAllAspectsRelations() {
		final List<Map<String, String>> json = new ArrayList<Map<String, String>>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_id, table_name, relation_id from ai_subindex_aspect order by sub_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				if (!SubAspect.isTableName(rs.getString(2))) {
					continue;
				}
				final Map<String, String> row = new LinkedHashMap<String, String>();
				row.put("aspId", rs.getString(1));
				row.put("aspName", rs.getString(2));
				row.put("relationId", null == rs.getString(3) ? "" : rs.getString(3));
				json.add(row);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return new Gson().toJson(json);
	}
}
