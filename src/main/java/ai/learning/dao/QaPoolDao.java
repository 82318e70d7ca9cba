package ai.learning.dao;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Question/answer pairs (ai_qa_pair) and the uids their texts name (ai_qa_index). Each method
 * opens its own connection and closes it; SQL errors are printed and the default result returned.
 */
public class QaPoolDao {

	/**
	 * The qids, ascending, of the pairs that have no index row, or an index row whose uid is no
	 * longer in ai_unindex_node. Empty on a database error.
	 */
	public Set<Integer> getBrokenQid() {
		String sql = "select p.qid from ai_qa_pair p"
				+ " where not exists (select 1 from ai_qa_index i where i.qid = p.qid)"
				+ " or exists (select 1 from ai_qa_index i where i.qid = p.qid"
				+ " and not exists (select 1 from ai_unindex_node n where n.nid = i.uid))"
				+ " order by p.qid";
		Set<Integer> result = new LinkedHashSet<Integer>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(rs.getInt("qid"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/** (question, answer) of the pair qid; null when there is none or on a database error. */
	public Pair<String, String> getQaPair(int qid) {
		String sql = "select question, answer from ai_qa_pair where qid = ?";
		Pair<String, String> result = null;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, qid);
			rs = ps.executeQuery();
			if (rs.next()) {
				result = Pair.of(rs.getString("question"), rs.getString("answer"));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	/**
	 * Replaces the index rows of qid, in one transaction: side 'Q' for the uids of the question,
	 * 'A' for those of the answer, each weighted by tree (0 for a uid not in it). Returns false,
	 * with the old rows kept, on a database error.
	 */
	public boolean updataQaIndex(int qid, Set<Integer> questionUids, Set<Integer> answerUids,
			Map<Integer, Double> tree) {
		IConn conn = new Conn();
		PreparedStatement delete = null;
		PreparedStatement insert = null;
		try {
			conn.setAutoCommit(false);
			delete = conn.prepareStatement("delete from ai_qa_index where qid = ?");
			delete.setInt(1, qid);
			delete.executeUpdate();

			insert = conn.prepareStatement("insert into ai_qa_index (qid, uid, side, weight) values (?, ?, ?, ?)");
			addIndexRows(insert, qid, questionUids, "Q", tree);
			addIndexRows(insert, qid, answerUids, "A", tree);
			insert.executeBatch();

			conn.commit();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				System.out.println("Failed to rollback");
			}
		} finally {
			BaseIndex.closeConnection(delete);
			BaseIndex.closeConnection(insert, conn);
		}
		return false;
	}

	private void addIndexRows(PreparedStatement insert, int qid, Set<Integer> uids, String side,
			Map<Integer, Double> tree) throws SQLException {
		for (Integer uid : uids) {
			Double weight = tree.get(uid);
			insert.setInt(1, qid);
			insert.setInt(2, uid);
			insert.setString(3, side);
			insert.setDouble(4, weight == null ? 0 : weight);
			insert.addBatch();
		}
	}
}
