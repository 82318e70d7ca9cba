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
import java.util.List;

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
