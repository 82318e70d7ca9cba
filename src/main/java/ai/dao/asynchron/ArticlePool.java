package ai.dao.asynchron;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.Pool;
import ai.index.BaseIndex;
import ai.learning.dao.AiPoolDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * The articles of ai_pool_article for article learning (state column learn_state, the share left
 * by substitution in learn_substitutable). A returned article keeps its substitutable.
 */
public class ArticlePool extends DBPool<PooledArticle, Integer> implements Pool<PooledArticle> {

	protected final String substitutableColumn;

	/**
	 * @param capacity the most articles read into memory at once
	 */
	public ArticlePool(int capacity) {
		this("learn_state", "learn_substitutable", capacity);
	}

	protected ArticlePool(String stateColumn, String substitutableColumn, int capacity) {
		super("ai_pool_article", "tid", stateColumn, capacity);
		this.substitutableColumn = substitutableColumn;
	}

	@Override
	protected PooledArticle readItem(ResultSet rs) throws SQLException {
		return new PooledArticle(rs.getInt("tid"), rs.getString("article"), rs.getString("source"),
				rs.getDouble(substitutableColumn));
	}

	@Override
	protected Integer getKey(PooledArticle item) {
		return item.getTid() > 0 ? item.getTid() : null;
	}

	@Override
	protected void returnRows(Collection<PooledArticle> items, IConn conn) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("update " + table + " set " + stateColumn + " = ?, " + substitutableColumn
					+ " = ? where tid = ? and " + stateColumn + " = ?");
			for (PooledArticle a : items) {
				ps.setInt(1, STATE_WAITING);
				ps.setDouble(2, a.getSubstitutable());
				ps.setInt(3, a.getTid());
				ps.setInt(4, STATE_TAKEN);
				ps.addBatch();
			}
			ps.executeBatch();
		} finally {
			BaseIndex.closeConnection(ps);
		}
	}

	/**
	 * Stores the articles whose sources are not stored yet (AiPoolDao.addArticle).
	 */
	@Override
	public void putIfAbsent(Collection<PooledArticle> items) {
		AiPoolDao dao = new AiPoolDao();
		IConn conn = new Conn(dbPool);
		try {
			for (PooledArticle a : items) {
				if (!dao.isSourceExist(a.getSource())) {
					dao.addArticle(a.getArticle(), a.getSource(), conn);
				}
			}
		} finally {
			conn.close();
		}
	}
}
