package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.unindex.impl.StructureDictEntry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The structure dictionary ai_dict_struct.
 */
public class StructureDict {

	/**
	 * Every entry (did and structure encoding), by did; empty when the query fails.
	 */
	public Collection<StructureDictEntry> findAll() {
		List<StructureDictEntry> entries = new ArrayList<StructureDictEntry>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select did, struct_encoding from ai_dict_struct order by did");
			rs = ps.executeQuery();
			while (rs.next()) {
				StructureDictEntry entry = new StructureDictEntry();
				entry.setDid(rs.getInt(1));
				entry.setStructEncoding(rs.getString(2));
				entries.add(entry);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return entries;
	}
}
