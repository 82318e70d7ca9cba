package ai.dao.asynchron;

import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Structure word probabilities in the aitmp database, ai_struct_word_prob(words, prob): words are
 * space-separated dids.
 */
public class StructWordProbTable {

	/**
	 * The words of the rows [offset, offset + limit), ordered by words.
	 */
	public List<String> getAllStructWord(int limit, int offset, IConn conn) throws SQLException {
		List<String> words = new ArrayList<String>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select words from ai_struct_word_prob order by words limit ? offset ?");
			ps.setInt(1, limit);
			ps.setInt(2, offset);
			rs = ps.executeQuery();
			while (rs.next()) {
				words.add(rs.getString(1));
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return words;
	}

	/**
	 * Deletes the row of words.
	 */
	public void deleteStructWord(String words, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from ai_struct_word_prob where words = ?");
			ps.setString(1, words);
			ps.executeUpdate();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}
}
