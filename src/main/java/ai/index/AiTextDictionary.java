package ai.index;

import ai.dao.Conn;
import ai.dao.IConn;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * A view over one or several word dictionaries ai_dict_<alias>(id, word). A word's id is its did in
 * ai_unindex_dict; a word without a did there is not known. When several dictionaries hold a word,
 * the first one of the view gives its did. Words compare as the database compares them.
 */
public class AiTextDictionary {

	/** The most words one query of batchDictIDLookup looks up. */
	private static final int BATCH_SIZE = 500;

	/** sub_id -> table name of each dictionary of the view, in lookup order. */
	private final LinkedHashMap<Integer, String> tables;

	private final String lookupSql;

	/**
	 * @param tables sub_id -> table name, from the registry ai_subindex_dict (checked names), in
	 *            lookup order
	 */
	public AiTextDictionary(LinkedHashMap<Integer, String> tables) {
		this.tables = tables;
		StringBuilder sql = new StringBuilder("select did from (");
		int order = 0;
		for (String table : tables.values()) {
			if (order > 0) {
				sql.append(" union all ");
			}
			sql.append("select ").append(order++).append(" as o, u.did from ").append(table)
					.append(" d join ai_unindex_dict u on u.sub_id_in_table = d.id")
					.append(" where u.sub_dict_table_index = ? and d.word = ?");
		}
		sql.append(") x order by o limit 1");
		this.lookupSql = sql.toString();
	}

	/**
	 * The did of the word, or -1 when no dictionary of the view knows it (or the query fails).
	 */
	public int getId(String word) {
		if (tables.isEmpty()) {
			return -1;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(lookupSql);
			return lookup(ps, word);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return -1;
	}

	/**
	 * The did of the word as getId(String) gives it, read on the caller's connection (so that words
	 * put in its transaction are seen); -1 when no dictionary of the view knows it.
	 */
	public int getId(String word, IConn conn) throws SQLException {
		if (tables.isEmpty()) {
			return -1;
		}
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(lookupSql);
			return lookup(ps, word);
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * The word of the did when it is an entry of a dictionary of the view; null otherwise (or when
	 * the query fails).
	 */
	public String getWord(int did) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_dict_table_index, sub_id_in_table from ai_unindex_dict where did = ?");
			ps.setInt(1, did);
			rs = ps.executeQuery();
			if (!rs.next() || !tables.containsKey(rs.getInt(1))) {
				return null;
			}
			final String table = tables.get(rs.getInt(1));
			final int id = rs.getInt(2);
			BaseIndex.closeConnection(rs, ps, null);
			ps = conn.prepareStatement("select word from " + table + " where id = ?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return null;
	}

	/**
	 * word -> did of every given word the view knows; unknown words are absent. The words are looked
	 * up in batches, dictionary by dictionary. On a failing query the words found so far are
	 * returned.
	 */
	public Map<String, Integer> batchDictIDLookup(Collection<String> words) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		List<String> rest = new ArrayList<String>(new LinkedHashSet<String>(words));
		rest.remove(null);
		if (tables.isEmpty() || rest.isEmpty()) {
			return result;
		}
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (Map.Entry<Integer, String> dict : tables.entrySet()) {
				for (int from = 0; from < rest.size(); from += BATCH_SIZE) {
					List<String> batch = rest.subList(from, Math.min(rest.size(), from + BATCH_SIZE));
					StringBuilder sql = new StringBuilder("select x.w, u.did from (");
					for (int i = 0; i < batch.size(); ++i) {
						sql.append(i == 0 ? "select ? as w" : " union all select ?");
					}
					sql.append(") x join ").append(dict.getValue()).append(" d on d.word = x.w")
							.append(" join ai_unindex_dict u on u.sub_dict_table_index = ? and u.sub_id_in_table = d.id");
					ps = conn.prepareStatement(sql.toString());
					int i = 1;
					for (String word : batch) {
						ps.setString(i++, word);
					}
					ps.setInt(i, dict.getKey());
					rs = ps.executeQuery();
					while (rs.next()) {
						result.putIfAbsent(rs.getString(1), rs.getInt(2));
					}
					BaseIndex.closeConnection(rs, ps, null);
					rs = null;
					ps = null;
				}
				rest.removeAll(result.keySet());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * Adds the word to the dictionary of a single-dictionary view: its row in the dictionary table
	 * (unless there) and its did in ai_unindex_dict (unless there), in one transaction.
	 * 
	 * @return the did (the existing one if the dictionary knows the word); -1 when the view has no
	 *         dictionary, -7 when it has several, -3 on a database error
	 */
	public int putWord(String word) {
		if (tables.size() != 1) {
			return tables.isEmpty() ? -1 : -7;
		}
		Map.Entry<Integer, String> dict = tables.entrySet().iterator().next();
		int subId = dict.getKey();
		String table = dict.getValue();

		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn.setAutoCommit(false);
			int id = -1;
			int did = -1;
			ps = conn.prepareStatement("select d.id, u.did from " + table
					+ " d left join ai_unindex_dict u on u.sub_dict_table_index = ? and u.sub_id_in_table = d.id"
					+ " where d.word = ?");
			ps.setInt(1, subId);
			ps.setString(2, word);
			rs = ps.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
				did = rs.getInt(2);
				if (rs.wasNull()) {
					did = -1;
				}
			}
			BaseIndex.closeConnection(ps);
			if (did != -1) {
				conn.commit();
				return did;
			}

			if (id == -1) {
				ps = conn.prepareStatement("insert into " + table + "(word) values(?)", new String[] { "id" });
				ps.setString(1, word);
				ps.executeUpdate();
				id = generatedKey(ps);
				BaseIndex.closeConnection(ps);
			}

			ps = conn.prepareStatement("insert into ai_unindex_dict(sub_dict_table_index, sub_id_in_table) values(?, ?)",
					new String[] { "did" });
			ps.setInt(1, subId);
			ps.setInt(2, id);
			ps.executeUpdate();
			did = generatedKey(ps);
			conn.commit();
			return did;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return -3;
	}

	/**
	 * Adds the word as putWord(String) does, on the caller's connection and in its transaction (no
	 * commit; a database error is thrown to the caller, which rolls back).
	 * 
	 * @return the did (the existing one if the dictionary knows the word); -1 when the view has no
	 *         dictionary, -7 when it has several or the word is empty
	 */
	public int putWord(String word, IConn conn) throws SQLException {
		if (tables.size() != 1 || null == word || word.isEmpty()) {
			return tables.isEmpty() ? -1 : -7;
		}
		Map.Entry<Integer, String> dict = tables.entrySet().iterator().next();
		int subId = dict.getKey();
		String table = dict.getValue();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			int id = -1;
			ps = conn.prepareStatement("select d.id, u.did from " + table
					+ " d left join ai_unindex_dict u on u.sub_dict_table_index = ? and u.sub_id_in_table = d.id"
					+ " where d.word = ?");
			ps.setInt(1, subId);
			ps.setString(2, word);
			rs = ps.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
				int did = rs.getInt(2);
				if (!rs.wasNull()) {
					return did;
				}
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;

			if (id == -1) {
				ps = conn.prepareStatement("insert into " + table + "(word) values(?)", new String[] { "id" });
				ps.setString(1, word);
				ps.executeUpdate();
				id = generatedKey(ps);
				BaseIndex.closeConnection(ps);
			}

			ps = conn.prepareStatement("insert into ai_unindex_dict(sub_dict_table_index, sub_id_in_table) values(?, ?)",
					new String[] { "did" });
			ps.setInt(1, subId);
			ps.setInt(2, id);
			ps.executeUpdate();
			return generatedKey(ps);
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}

	/**
	 * Deletes the word from every dictionary of the view, on the caller's connection and in its
	 * transaction (no commit; a database error is thrown to the caller, which rolls back): its row,
	 * its did in ai_unindex_dict and the index rows of that did (ai_zindex_dict, ai_zindex_quick).
	 * 
	 * @return 3 deleted; -1 when no dictionary of the view holds the word
	 */
	public int deleteWord(String word, IConn conn) throws SQLException {
		boolean deleted = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (Map.Entry<Integer, String> dict : tables.entrySet()) {
				List<Integer> ids = new ArrayList<Integer>();
				ps = conn.prepareStatement("select id from " + dict.getValue() + " where word = ?");
				ps.setString(1, word);
				rs = ps.executeQuery();
				while (rs.next()) {
					ids.add(rs.getInt(1));
				}
				BaseIndex.closeConnection(rs, ps, null);
				rs = null;
				ps = null;
				for (Integer id : ids) {
					for (String sql : new String[] {
							"delete z from ai_zindex_dict z join ai_unindex_dict u on u.did = z.did"
									+ " where u.sub_dict_table_index = ? and u.sub_id_in_table = ?",
							"delete z from ai_zindex_quick z join ai_unindex_dict u on u.did = z.did"
									+ " where u.sub_dict_table_index = ? and u.sub_id_in_table = ?",
							"delete from ai_unindex_dict where sub_dict_table_index = ? and sub_id_in_table = ?" }) {
						ps = conn.prepareStatement(sql);
						ps.setInt(1, dict.getKey());
						ps.setInt(2, id);
						ps.executeUpdate();
						BaseIndex.closeConnection(ps);
						ps = null;
					}
					ps = conn.prepareStatement("delete from " + dict.getValue() + " where id = ?");
					ps.setInt(1, id);
					ps.executeUpdate();
					BaseIndex.closeConnection(ps);
					ps = null;
					deleted = true;
				}
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return deleted ? 3 : -1;
	}

	private int lookup(PreparedStatement ps, String word) throws SQLException {
		int i = 1;
		for (Integer subId : tables.keySet()) {
			ps.setInt(i++, subId);
			ps.setString(i++, word);
		}
		try (ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	private static int generatedKey(PreparedStatement ps) throws SQLException {
		try (ResultSet keys = ps.getGeneratedKeys()) {
			if (keys.next()) {
				return keys.getInt(1);
			}
		}
		throw new SQLException("No generated key");
	}
}
