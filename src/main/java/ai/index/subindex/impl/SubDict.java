package ai.index.subindex.impl;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.index.subindex.SubDictInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The registry of dictionaries, ai_subindex_dict.
 */
public class SubDict {

	/**
	 * The aliases of every registered dictionary, struct included, in registry order; empty when
	 * the query fails.
	 */
	public List<String> getTableAlias() {
		List<String> aliases = new ArrayList<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select alias from ai_subindex_dict order by sub_id");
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
	 * The dictionary registered under the alias; null when there is none (or the query fails).
	 */
	public SubDictInfo getSubDictByAlias(String alias) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_id, alias from ai_subindex_dict where alias = ?");
			ps.setString(1, alias);
			rs = ps.executeQuery();
			if (rs.next()) {
				return new SubDictInfo(rs.getInt(1), rs.getString(2));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}
}
