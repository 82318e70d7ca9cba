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
	 * The probability of the words (their dids joined by spaces, in the list's order), 0 when there
	 * is no row of them.
	 */
	public double getProbability(List<Integer> words, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select prob from ai_struct_word_prob where words = ?");
			ps.setString(1, StringUtils.join(words, " "));
			rs = ps.executeQuery();
			return rs.next() ? rs.getDouble(1) : 0;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Sets the probability of each row of words (their dids joined by spaces, in the list's order),
	 * creating the row when there is none.
	 */
	public void setProbabilities(Map<List<Integer>, Double> probs, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into ai_struct_word_prob (words, prob) values (?, ?)"
					+ " on duplicate key update prob = values(prob)");
			for (Map.Entry<List<Integer>, Double> e : probs.entrySet()) {
				ps.setString(1, StringUtils.join(e.getKey(), " "));
				ps.setDouble(2, e.getValue());
				ps.executeUpdate();
			}
		} finally {
			BaseIndex.closeConnection(ps);
		}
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
