package ai.dao.store;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.AiTextDictionary;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The dictionaries of the registry ai_subindex_dict: views over word dictionaries, and upkeep of
 * the dids in ai_unindex_dict.
 */
public class DictRepository {

	/** The alias of the structure dictionary ai_dict_struct, which holds no words. */
	private static final String STRUCT = "struct";

	private static final Pattern TABLE_NAME = Pattern.compile("[A-Za-z0-9_]+");

	/**
	 * A view over the dictionaries primary, then others, in that order; "*" as primary means every
	 * word dictionary of the registry (not struct) in registry order. An unknown alias is left out
	 * of the view.
	 */
	public AiTextDictionary bind(String primary, String... others) {
		LinkedHashMap<Integer, String> tables = new LinkedHashMap<Integer, String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if ("*".equals(primary)) {
				ps = conn.prepareStatement("select sub_id, alias, table_name from ai_subindex_dict where alias <> ? order by sub_id");
				ps.setString(1, STRUCT);
				rs = ps.executeQuery();
				while (rs.next()) {
					addTable(tables, rs);
				}
			} else {
				ps = conn.prepareStatement("select sub_id, alias, table_name from ai_subindex_dict where alias = ? and alias <> ?");
				List<String> aliases = new ArrayList<String>();
				aliases.add(primary);
				aliases.addAll(Arrays.asList(others));
				for (String alias : aliases) {
					ps.setString(1, alias);
					ps.setString(2, STRUCT);
					rs = ps.executeQuery();
					if (rs.next()) {
						addTable(tables, rs);
					} else {
						System.out.println("[DEBUG] No word dictionary " + alias);
					}
					rs.close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return new AiTextDictionary(tables);
	}

	/**
	 * A view over the one dictionary alias (the view to put words into).
	 */
	public AiTextDictionary dict(String alias) {
		return bind(alias);
	}

	/**
	 * Deletes the structure did: its ai_dict_struct row, its ai_unindex_dict row and its
	 * ai_zindex_dict rows, in one transaction.
	 * 
	 * @return 3 deleted, -1 no such structure, -3 database error
	 */
	public int deleteStructDict(int did) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			conn.setAutoCommit(false);
			ps = conn.prepareStatement("delete from ai_dict_struct where did = ?");
			ps.setInt(1, did);
			int deleted = ps.executeUpdate();
			BaseIndex.closeConnection(ps);

			ps = conn.prepareStatement("delete from ai_unindex_dict where did = ?"
					+ " and sub_dict_table_index = (select sub_id from ai_subindex_dict where alias = ?)");
			ps.setInt(1, did);
			ps.setString(2, STRUCT);
			deleted += ps.executeUpdate();
			BaseIndex.closeConnection(ps);

			// a did that is no structure's keeps its word index
			if (deleted == 0) {
				conn.commit();
				return -1;
			}
			ps = conn.prepareStatement("delete from ai_zindex_dict where did = ?");
			ps.setInt(1, did);
			ps.executeUpdate();
			conn.commit();
			return 3;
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
	 * The stopping words, ai_dict_stopping(id, word) (no dictionary of the registry: its words are
	 * never substituted). A database error (e.g. no such table) is printed and gives the words read
	 * until then.
	 */
	public Set<String> getAllStoppingWords() {
		Set<String> words = new HashSet<String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select word from ai_dict_stopping");
			rs = ps.executeQuery();
			while (rs.next()) {
				words.add(rs.getString(1));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return words;
	}

	/**
	 * Deletes the ai_unindex_dict rows whose entry is gone: whose row in their dictionary table
	 * no longer exists, or whose dictionary is no longer in the registry.
	 * 
	 * @return the number of rows deleted, -3 on a database error
	 */
	public int cleanMissedDict() {
		LinkedHashMap<Integer, String> tables = new LinkedHashMap<Integer, String>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select sub_id, alias, table_name from ai_subindex_dict order by sub_id");
			rs = ps.executeQuery();
			List<Integer> structIds = new ArrayList<Integer>();
			while (rs.next()) {
				addTable(tables, rs);
				if (STRUCT.equalsIgnoreCase(rs.getString(2))) {
					structIds.add(rs.getInt(1));
				}
			}
			BaseIndex.closeConnection(rs, ps, null);

			int deleted = 0;
			for (Integer subId : tables.keySet()) {
				// a structure's did is the key of its row; a word's row is keyed by id
				String key = structIds.contains(subId) ? "did" : "id";
				ps = conn.prepareStatement("delete from ai_unindex_dict where sub_dict_table_index = ? and not exists"
						+ " (select 1 from " + tables.get(subId) + " d where d." + key + " = ai_unindex_dict.sub_id_in_table)");
				ps.setInt(1, subId);
				deleted += ps.executeUpdate();
				BaseIndex.closeConnection(ps);
			}

			ps = conn.prepareStatement("delete from ai_unindex_dict where sub_dict_table_index not in (select sub_id from ai_subindex_dict)");
			deleted += ps.executeUpdate();
			return deleted;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
	}

	/** Adds the registry row (sub_id, alias, table_name) at rs to tables, if its table name is sound. */
	private static void addTable(LinkedHashMap<Integer, String> tables, ResultSet rs) throws SQLException {
		String table = rs.getString(3);
		if (table != null && TABLE_NAME.matcher(table).matches()) {
			tables.put(rs.getInt(1), table);
		} else {
			System.out.println("[DEBUG] Bad table name of dictionary " + rs.getString(2) + ": " + table);
		}
	}
}
