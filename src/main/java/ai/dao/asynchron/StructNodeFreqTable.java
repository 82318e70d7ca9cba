package ai.dao.asynchron;

import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Structure node frequencies in the aitmp database, ai_struct_node_freq(nodes, freq): nodes are
 * space-separated uids.
 */
public class StructNodeFreqTable {

	/**
	 * The nodes of the rows [offset, offset + limit), ordered by nodes.
	 */
	public List<String> getAllStructNode(int limit, int offset, IConn conn) throws SQLException {
		List<String> nodes = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select nodes from ai_struct_node_freq order by nodes limit ? offset ?");
			ps.setInt(1, limit);
			ps.setInt(2, offset);
			rs = ps.executeQuery();
			while (rs.next()) {
				nodes.add(rs.getString(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return nodes;
	}

	/**
	 * Deletes the row of nodes.
	 */
	public void deleteStructNode(String nodes, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_struct_node_freq where nodes = ?");
			ps.setString(1, nodes);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * The frequency of the nodes (their uids joined by spaces, in the list's order), 0 when there is
	 * no row of them.
	 */
	public double getFrequency(List<Integer> nodes, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select freq from ai_struct_node_freq where nodes = ?");
			ps.setString(1, StringUtils.join(nodes, " "));
			rs = ps.executeQuery();
			return rs.next() ? rs.getDouble(1) : 0;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Adds each frequency to the row of its nodes (their uids joined by spaces, in the list's
	 * order), creating the row when there is none.
	 */
	public void incrementTable(Map<List<Integer>, Double> freqs, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_struct_node_freq (nodes, freq) values (?, ?)"
					+ " on duplicate key update freq = freq + values(freq)");
			for (Map.Entry<List<Integer>, Double> e : freqs.entrySet()) {
				ps.setString(1, StringUtils.join(e.getKey(), " "));
				ps.setDouble(2, e.getValue());
				ps.executeUpdate();
			}
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
