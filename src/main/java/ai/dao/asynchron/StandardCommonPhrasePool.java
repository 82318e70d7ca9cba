package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.Pool;
import ai.index.BaseIndex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A pool of phrases (or sentences) in a table (tid, &lt;text column&gt;, dimension, priority,
 * &lt;state columns&gt;). A text is stored once; items are found by tid or by text.
 */
public class StandardCommonPhrasePool extends DBPool<PooledPhrase, Integer> implements Pool<PooledPhrase> {

	protected final String textColumn;

	protected StandardCommonPhrasePool(String table, String textColumn, String stateColumn, int capacity) {
		super(table, "tid", stateColumn, capacity);
		this.textColumn = textColumn;
	}

	@Override
	protected PooledPhrase readItem(ResultSet rs) throws SQLException {
		PooledPhrase phrase = new PooledPhrase(rs.getInt("dimension"), rs.getInt("tid"), rs.getInt(stateColumn),
				rs.getString(textColumn));
		phrase.setPriority(rs.getInt("priority"));
		return phrase;
	}

	@Override
	protected Integer getKey(PooledPhrase item) {
		return item.getTid() > 0 ? item.getTid() : null;
	}

	@Override
	protected Integer findKey(PooledPhrase item, IConn conn) throws SQLException {
		Integer key = getKey(item);
		return key != null ? key : findTid(item.getText(), conn);
	}

	/**
	 * The tid of the text, null when it is not stored.
	 */
	private Integer findTid(String text, IConn conn) throws SQLException {
		Integer tid = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select tid from " + table + " where " + textColumn + " = ? limit 1");
			ps.setString(1, text);
			rs = ps.executeQuery();
			if (rs.next()) {
				tid = rs.getInt(1);
			}
		} finally {
			BaseIndex.closeConnection(rs, ps, null);
		}
		return tid;
	}

	/**
	 * Stores the phrases whose texts are not stored yet, waiting in every pool of the table.
	 *
	 * @return the phrases stored, with their tids
	 */
	public Collection<PooledPhrase> put(Set<PooledPhrase> phrases) {
		List<PooledPhrase> added = new ArrayList<PooledPhrase>();
		IConn conn = new Conn(dbPool);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("insert into " + table + "(" + textColumn + ", dimension, priority) values(?, ?, ?)",
					new String[] { "tid" });
			for (PooledPhrase p : phrases) {
				if (findTid(p.getText(), conn) != null) {
					continue;
				}
				ps.setString(1, p.getText());
				ps.setInt(2, p.getDimension());
				ps.setInt(3, p.getPriority());
				ps.executeUpdate();
				try (ResultSet keys = ps.getGeneratedKeys()) {
					if (keys.next()) {
						p.setTid(keys.getInt(1));
						added.add(p);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return added;
	}

	@Override
	public void putIfAbsent(Collection<PooledPhrase> items) {
		put(new LinkedHashSet<PooledPhrase>(items));
	}

	/**
	 * Deletes the rows of the texts; those in memory are not handed out.
	 */
	public void deletePhrases(Set<String> texts) throws IOException {
		IConn conn = new Conn(dbPool);
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("delete from " + table + " where " + textColumn + " = ?");
			for (String text : texts) {
				ps.setString(1, text);
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		List<PooledPhrase> deleted = new ArrayList<PooledPhrase>();
		for (String text : texts) {
			deleted.add(new PooledPhrase(-1, -1, -1, text));
		}
		removeFromBuffer(deleted);
	}

	/**
	 * Whether the phrase's text is stored in one of the states.
	 */
	public boolean contains(PooledPhrase phrase, List<Integer> states) {
		if (states.isEmpty()) {
			return false;
		}
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < states.size(); i++) {
			in.append(i == 0 ? "?" : ", ?");
		}
		boolean found = false;
		IConn conn = new Conn(dbPool);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select exists(select tid from " + table + " where " + textColumn + " = ? and "
					+ stateColumn + " in (" + in + "))");
			ps.setString(1, phrase.getText());
			for (int i = 0; i < states.size(); i++) {
				ps.setInt(i + 2, states.get(i));
			}
			rs = ps.executeQuery();
			found = rs.next() && rs.getInt(1) > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return found;
	}

	/**
	 * At most limit phrases in the state, highest priority first, then oldest first; they stay where
	 * they are.
	 */
	public Collection<PooledPhrase> take(int state, int limit) {
		List<PooledPhrase> result = new ArrayList<PooledPhrase>();
		IConn conn = new Conn(dbPool);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + table + " where " + stateColumn + " = ? order by priority desc, tid limit ?");
			ps.setInt(1, state);
			ps.setInt(2, limit);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(readItem(rs));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
