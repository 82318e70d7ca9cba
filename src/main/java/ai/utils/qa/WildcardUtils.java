package ai.utils.qa;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * WildcardUtils
 * <p>
 * Wildcard words (这些, 那里, ...: the names of the "wildcard" node table ai_node_wildcards, filled by
 * MigrateWildcard) among a question's keywords.
 * </p>
 */
public class WildcardUtils {

	/**
	 * @return the keywords that are wildcard words (empty when none; a database error is printed and gives none)
	 */
	public static Set<String> extractWildcards(List<String> keywords) {
		Set<String> result = new HashSet<>();
		Set<String> words = new HashSet<>();
		for (String k : keywords) {
			if (k != null && !k.isEmpty()) {
				words.add(k);
			}
		}
		if (words.isEmpty()) {
			return result;
		}
		StringBuilder sql = new StringBuilder("select distinct name from ai_node_wildcards where name in (");
		for (int i = 0; i < words.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(")");
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql.toString());
			int i = 1;
			for (String w : words) {
				ps.setString(i++, w);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				String name = rs.getString(1);
				if (words.contains(name)) {
					result.add(name);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
