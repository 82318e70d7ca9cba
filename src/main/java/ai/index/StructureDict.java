package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.unindex.impl.StructureDictEntry;
import ai.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The structure dictionary ai_dict_struct. The edges and nodes of an entry are stored as
 * comma-separated ids ("17,32,43").
 */
public class StructureDict {

	/**
	 * Every entry (did, structure encoding, full text, bracket id, edges, nodes, symbol), by did;
	 * empty when the query fails.
	 */
	public Collection<StructureDictEntry> findAll() {
		List<StructureDictEntry> entries = new ArrayList<StructureDictEntry>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select did, struct_encoding, full_text, bracket_id, edges, nodes, symbol"
					+ " from ai_dict_struct order by did");
			rs = ps.executeQuery();
			while (rs.next()) {
				StructureDictEntry entry = new StructureDictEntry();
				entry.setDid(rs.getInt(1));
				entry.setStructEncoding(rs.getString(2));
				entry.setFullText(rs.getString(3));
				entry.setBracketID(rs.getInt(4));
				entry.setEdges(rs.getString(5) == null ? null : StringUtils.id2IntList(rs.getString(5)));
				entry.setNodes(rs.getString(6) == null ? null : StringUtils.id2IntList(rs.getString(6)));
				entry.setSymbol(rs.getString(7));
				entries.add(entry);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return entries;
	}

	/**
	 * The stored entries the entry covers: those whose edges (at least one) are all edges of the
	 * entry and whose nodes are all nodes of the entry, an equal entry included; empty when the
	 * entry has no edges (or the query fails).
	 */
	public Collection<StructureDictEntry> findSubsets(StructureDictEntry entry) {
		List<StructureDictEntry> subsets = new ArrayList<StructureDictEntry>();
		if (entry.getEdges() == null || entry.getEdges().isEmpty()) {
			return subsets;
		}
		Set<Integer> edges = new HashSet<Integer>(entry.getEdges());
		Set<Integer> nodes = entry.getNodes() == null ? new HashSet<Integer>() : new HashSet<Integer>(entry.getNodes());
		StringBuilder sql = new StringBuilder("select did, struct_encoding, full_text, bracket_id, edges, nodes, symbol"
				+ " from ai_dict_struct where ");
		for (int i = 0; i < edges.size(); i++) {
			sql.append(i == 0 ? "find_in_set(?, edges) > 0" : " or find_in_set(?, edges) > 0");
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.append(" order by did").toString());
			int i = 1;
			for (Integer edge : edges) {
				ps.setString(i++, edge.toString());
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				StructureDictEntry stored = read(rs);
				if (edges.containsAll(stored.getEdges())
						&& (stored.getNodes() == null || nodes.containsAll(stored.getNodes()))) {
					subsets.add(stored);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return subsets;
	}

	/**
	 * Deletes the entry did from ai_dict_struct, on conn (whose transaction the caller ends); its
	 * row of ai_unindex_dict is UniDict.deleteDict's.
	 */
	public void delete(int did, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_dict_struct where did = ?");
			ps.setInt(1, did);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * Stores the entry under a new did, on conn (whose transaction the caller ends). The did is taken
	 * from the sequence of ai_unindex_dict (a row is added and deleted again), so that the entry's
	 * row there, which UniDict.addDict adds with this did, has the same did.
	 * 
	 * @return the did
	 */
	public int save(StructureDictEntry entry, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		int did;
		try {
			// a placeholder no other connection can hold: its sub_id_in_table is minus the connection id
			ps = conn.prepareStatement("insert into ai_unindex_dict (sub_dict_table_index, sub_id_in_table)"
					+ " select sub_id, -connection_id() from ai_subindex_dict where alias = 'struct'", new String[] { "did" });
			if (ps.executeUpdate() != 1) {
				throw new SQLException("No structure dictionary in ai_subindex_dict");
			}
			rs = ps.getGeneratedKeys();
			rs.next();
			did = rs.getInt(1);
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = conn.prepareStatement("delete from ai_unindex_dict where did = ?");
			ps.setInt(1, did);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		insert(did, entry, conn);
		entry.setDid(did);
		return did;
	}

	private static StructureDictEntry read(ResultSet rs) throws SQLException {
		StructureDictEntry entry = new StructureDictEntry();
		entry.setDid(rs.getInt(1));
		entry.setStructEncoding(rs.getString(2));
		entry.setFullText(rs.getString(3));
		entry.setBracketID(rs.getInt(4));
		entry.setEdges(rs.getString(5) == null ? null : StringUtils.id2IntList(rs.getString(5)));
		entry.setNodes(rs.getString(6) == null ? null : StringUtils.id2IntList(rs.getString(6)));
		entry.setSymbol(rs.getString(7));
		return entry;
	}

	/**
	 * Inserts the entry into ai_dict_struct as did, on conn (whose transaction the caller ends).
	 */
	public void insert(int did, StructureDictEntry entry, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_dict_struct (did, struct_encoding, full_text, bracket_id, edges, nodes, symbol)"
					+ " values (?, ?, ?, ?, ?, ?, ?)");
			ps.setInt(1, did);
			ps.setString(2, entry.getStructEncoding());
			ps.setString(3, entry.getFullText());
			ps.setInt(4, entry.getBracketID());
			ps.setString(5, entry.getEdges() == null ? null : StringUtils.join(entry.getEdges(), ","));
			ps.setString(6, entry.getNodes() == null ? null : StringUtils.join(entry.getNodes(), ","));
			ps.setString(7, entry.getSymbol());
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
