package ai.index.utils;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.store.DictRepository;
import ai.index.BaseIndex;
import ai.index.QuickZindex;
import ai.utils.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Building the dids (ai_unindex_dict) and the word index (ai_zindex_dict) of a whole word
 * dictionary.
 */
public class DictIndexUtils {

	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

	private static final int BATCH_SIZE = 1000;

	/**
	 * Gives every word of the dictionary alias that has no did one in ai_unindex_dict.
	 * 
	 * @return the number of dids added, or "-1" (no word dictionary alias), "-3" (database error)
	 */
	public static String unindexDictInit(String alias) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			Map.Entry<Integer, String> dict = findWordDict(alias, conn);
			if (dict == null) {
				return Integer.toString(-1);
			}
			ps = conn.prepareStatement("insert into ai_unindex_dict(sub_dict_table_index, sub_id_in_table) select ?, d.id from "
					+ dict.getValue() + " d where not exists (select 1 from ai_unindex_dict u"
					+ " where u.sub_dict_table_index = ? and u.sub_id_in_table = d.id) order by d.id");
			ps.setInt(1, dict.getKey());
			ps.setInt(2, dict.getKey());
			return Integer.toString(ps.executeUpdate());
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return Integer.toString(-3);
	}

	/**
	 * Rebuilds the ai_zindex_dict rows of the words of the dictionary alias: the did of each word
	 * (that has one) -> the uid of every node, hybrid or set whose name contains the word (compared
	 * ignoring case). One transaction.
	 * 
	 * @return the number of index rows of the dictionary's words, or "-1" (no word dictionary
	 *         alias), "-3" (database error)
	 */
	public static String zindexDictInit(String alias) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			Map.Entry<Integer, String> dict = findWordDict(alias, conn);
			if (dict == null) {
				return Integer.toString(-1);
			}
			int subId = dict.getKey();
			conn.setAutoCommit(false);

			// the words in lower case -> their dids
			Map<String, List<Integer>> words = new HashMap<String, List<Integer>>();
			int maxLength = 0;
			ps = conn.prepareStatement("select d.word, u.did from " + dict.getValue()
					+ " d join ai_unindex_dict u on u.sub_id_in_table = d.id where u.sub_dict_table_index = ?");
			ps.setInt(1, subId);
			rs = ps.executeQuery();
			while (rs.next()) {
				String word = rs.getString(1).toLowerCase(Locale.ROOT);
				if (word.isEmpty()) {
					continue;
				}
				words.computeIfAbsent(word, w -> new ArrayList<Integer>()).add(rs.getInt(2));
				maxLength = Math.max(maxLength, word.length());
			}
			BaseIndex.closeConnection(rs, ps, null);

			// the node tables
			Map<Integer, String> nodeTables = new LinkedHashMap<Integer, String>();
			ps = conn.prepareStatement("select sub_id, table_name from ai_subindex_node order by sub_id");
			rs = ps.executeQuery();
			while (rs.next()) {
				String table = rs.getString(2);
				if (table != null && TABLE_NAME.matcher(table).matches()) {
					nodeTables.put(rs.getInt(1), table);
				} else {
					System.out.println("[DEBUG] Bad node table name: " + table);
				}
			}
			BaseIndex.closeConnection(rs, ps, null);

			// (did, uid) of every word contained in a node's name
			Set<Long> pairs = new HashSet<Long>();
			for (Map.Entry<Integer, String> nodeTable : nodeTables.entrySet()) {
				ps = conn.prepareStatement("select u.nid, t.name from ai_unindex_node u join " + nodeTable.getValue()
						+ " t on t.node_id = u.sub_id_in_table where u.sub_node_table_index = ?");
				ps.setInt(1, nodeTable.getKey());
				rs = ps.executeQuery();
				while (rs.next()) {
					String name = rs.getString(2);
					if (name == null) {
						continue;
					}
					int uid = rs.getInt(1);
					name = name.toLowerCase(Locale.ROOT);
					for (int i = 0; i < name.length(); ++i) {
						for (int j = i + 1; j <= Math.min(name.length(), i + maxLength); ++j) {
							List<Integer> dids = words.get(name.substring(i, j));
							if (dids != null) {
								for (Integer did : dids) {
									pairs.add(((long) did << 32) | (uid & 0xffffffffL));
								}
							}
						}
					}
				}
				BaseIndex.closeConnection(rs, ps, null);
			}

			ps = conn.prepareStatement("delete from ai_zindex_dict where did in"
					+ " (select did from ai_unindex_dict where sub_dict_table_index = ?)");
			ps.setInt(1, subId);
			ps.executeUpdate();
			BaseIndex.closeConnection(ps);

			ps = conn.prepareStatement("insert ignore into ai_zindex_dict(did, uid) values(?, ?)");
			int count = 0;
			for (Long pair : pairs) {
				ps.setInt(1, (int) (pair >>> 32));
				ps.setInt(2, (int) (pair & 0xffffffffL));
				ps.addBatch();
				if (++count % BATCH_SIZE == 0) {
					ps.executeBatch();
				}
			}
			ps.executeBatch();
			BaseIndex.closeConnection(ps);

			ps = conn.prepareStatement("select count(*) from ai_zindex_dict z join ai_unindex_dict u on u.did = z.did"
					+ " where u.sub_dict_table_index = ?");
			ps.setInt(1, subId);
			rs = ps.executeQuery();
			rs.next();
			int rows = rs.getInt(1);
			conn.commit();
			return Integer.toString(rows);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return Integer.toString(-3);
	}

	/**
	 * Adds the level-2 word index (ai_zindex_quick) of the node uid for its text: the words of
	 * StringUtils.splitToWords(text) that the standard dictionaries Chinese and English know, on the
	 * caller's connection (no commit); rows already there stay.
	 */
	public static void updateDictIndex(int uid, String text, IConn conn) throws SQLException {
		Map<String, Integer> words = new DictRepository().bind("Chinese", "English")
				.batchDictIDLookup(StringUtils.splitToWords(text));
		new QuickZindex().addDictIndexes(uid, words.values(), conn);
	}

	/**
	 * sub_id -> table name of the word dictionary alias (struct is none), or null when the registry
	 * has no such dictionary or its table name is not sound.
	 */
	private static Map.Entry<Integer, String> findWordDict(String alias, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_id, table_name from ai_subindex_dict where alias = ? and alias <> 'struct'");
			ps.setString(1, alias);
			rs = ps.executeQuery();
			if (rs.next()) {
				String table = rs.getString(2);
				if (table != null && TABLE_NAME.matcher(table).matches()) {
					return new AbstractMap.SimpleEntry<Integer, String>(rs.getInt(1), table);
				}
				System.out.println("[DEBUG] Bad table name of dictionary " + alias + ": " + table);
			}
			return null;
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
	}
}
