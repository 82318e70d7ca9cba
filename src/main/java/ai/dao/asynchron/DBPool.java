package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.PersistentPool;
import ai.dao.StatefulPool;
import ai.index.BaseIndex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A pool kept in a table of the aipool database: one row per item, with a key column, a priority
 * column and the pool's state column (several pools may share a table, each with its own state
 * column). State 0 is waiting, 1 taken (handed to a producer, or read into this pool's memory);
 * other states are set only by transition().
 * poll() hands out the items read into memory; when none are left it takes (0 to 1) at most
 * capacity waiting rows, highest priority first, then oldest first. returnItem() and flush() set
 * taken rows back to waiting.
 */
public abstract class DBPool<P, K> implements PersistentPool<P>, StatefulPool<P, Integer> {

	protected static final int STATE_WAITING = 0;
	protected static final int STATE_TAKEN = 1;

	protected String dbPool = "aipool";

	protected final String table;
	protected final String keyColumn;
	protected final String stateColumn;
	private final int capacity;
	private final Deque<P> buffer = new ArrayDeque<P>();

	/**
	 * @param capacity the most items read into memory at once
	 */
	protected DBPool(String table, String keyColumn, String stateColumn, int capacity) {
		this.table = table;
		this.keyColumn = keyColumn;
		this.stateColumn = stateColumn;
		this.capacity = capacity;
	}

	/**
	 * The item of the current row of "select * from table".
	 */
	protected abstract P readItem(ResultSet rs) throws SQLException;

	/**
	 * The key of a stored item, null when the item carries none.
	 */
	protected abstract K getKey(P item);

	/**
	 * The key of the row of the item, null when it has none. Items carrying no key are not found
	 * unless a subclass looks them up otherwise.
	 */
	protected K findKey(P item, IConn conn) throws SQLException {
		return getKey(item);
	}

	/**
	 * Sets the taken rows of the items back to waiting.
	 */
	protected void returnRows(Collection<P> items, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("update " + table + " set " + stateColumn + " = ? where " + keyColumn
					+ " = ? and " + stateColumn + " = ?");
			for (P item : items) {
				ps.setInt(1, STATE_WAITING);
				ps.setObject(2, getKey(item));
				ps.setInt(3, STATE_TAKEN);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * The item of the key, whatever its state; null when there is none.
	 */
	public P getItem(K key) {
		P item = null;
		IConn conn = new Conn(dbPool);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + table + " where " + keyColumn + " = ?");
			ps.setObject(1, key);
			rs = ps.executeQuery();
			if (rs.next()) {
				item = readItem(rs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return item;
	}

	@Override
	public synchronized Collection<P> poll(int limit) {
		if (buffer.isEmpty()) {
			buffer.addAll(takeWaiting());
		}
		List<P> result = new ArrayList<P>();
		while (result.size() < limit && !buffer.isEmpty()) {
			result.add(buffer.poll());
		}
		return result;
	}

	/**
	 * Takes at most capacity waiting rows. A row another pool took first (its update changes
	 * nothing) is left out.
	 */
	private List<P> takeWaiting() {
		List<P> candidates = new ArrayList<P>();
		List<P> taken = new ArrayList<P>();
		IConn conn = new Conn(dbPool);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select * from " + table + " where " + stateColumn + " = ? order by priority desc, "
					+ keyColumn + " limit ?");
			ps.setInt(1, STATE_WAITING);
			ps.setInt(2, capacity);
			rs = ps.executeQuery();
			while (rs.next()) {
				candidates.add(readItem(rs));
			}
			BaseIndex.closeConnection(rs, ps, null);
			rs = null;
			ps = null;
			if (candidates.isEmpty()) {
				return taken;
			}

			ps = conn.prepareStatement("update " + table + " set " + stateColumn + " = ? where " + keyColumn + " = ? and "
					+ stateColumn + " = ?");
			for (P item : candidates) {
				ps.setInt(1, STATE_TAKEN);
				ps.setObject(2, getKey(item));
				ps.setInt(3, STATE_WAITING);
				ps.addBatch();
			}
			int[] counts = ps.executeBatch();
			for (int i = 0; i < counts.length; i++) {
				if (counts[i] != 0) {
					taken.add(candidates.get(i));
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return taken;
	}

	@Override
	public void returnItem(P item) {
		returnItem(Collections.singletonList(item));
	}

	@Override
	public void returnItem(Collection<P> items) {
		if (items.isEmpty()) {
			return;
		}
		IConn conn = new Conn(dbPool);
		try {
			returnRows(items, conn);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			conn.close();
		}
	}

	@Override
	public synchronized void flush() throws IOException {
		if (buffer.isEmpty()) {
			return;
		}
		IConn conn = new Conn(dbPool);
		try {
			returnRows(buffer, conn);
			buffer.clear();
		} catch (SQLException e) {
			throw new IOException(e);
		} finally {
			conn.close();
		}
	}

	/**
	 * Each item whose row is in a state of the map's keys goes to the state of its value (the map is
	 * applied once, not repeatedly). An item in memory that leaves the taken state is not handed out.
	 */
	@Override
	public void transition(Set<P> items, Map<Integer, Integer> transitions) {
		IConn conn = new Conn(dbPool);
		PreparedStatement select = null;
		PreparedStatement update = null;
		ResultSet rs = null;
		try {
			select = conn.prepareStatement("select " + stateColumn + " from " + table + " where " + keyColumn + " = ?");
			update = conn.prepareStatement("update " + table + " set " + stateColumn + " = ? where " + keyColumn
					+ " = ? and " + stateColumn + " = ?");
			for (P item : items) {
				K key = findKey(item, conn);
				if (key == null) {
					continue;
				}
				select.setObject(1, key);
				rs = select.executeQuery();
				Integer from = rs.next() ? rs.getInt(1) : null;
				rs.close();
				rs = null;
				Integer to = from == null ? null : transitions.get(from);
				if (to == null) {
					continue;
				}
				update.setInt(1, to);
				update.setObject(2, key);
				update.setInt(3, from);
				if (update.executeUpdate() > 0 && to != STATE_TAKEN) {
					removeKeyFromBuffer(key);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(update);
			BaseIndex.closeConnection(rs, select, conn);
		}
	}

	private synchronized void removeKeyFromBuffer(K key) {
		buffer.removeIf(p -> key.equals(getKey(p)));
	}

	/**
	 * The items (by equals) in memory are not handed out.
	 */
	protected synchronized void removeFromBuffer(Collection<P> items) {
		buffer.removeAll(items);
	}
}
