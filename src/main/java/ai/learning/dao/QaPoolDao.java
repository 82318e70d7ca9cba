package ai.learning.dao;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.learning.pojo.QaPair;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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

	/**
	 * The pairs read as QaPair: the name of their category instance (null when it has none) and, as
	 * categoryId, the cid of the category of that name (ai_subindex_category; 0 when there is none).
	 */
	private static final String PAIR_SELECT = "select p.qid, p.question, p.answer, s.cid, c.name, p.class_id,"
			+ " p.type_id, p.filename from ai_qa_pair p left join ai_category_instance c on c.id = p.cid"
			+ " left join ai_subindex_category s on s.name = c.name";

	/** The number of pairs; -3 on a database error. */
	public int getQaPairCount() {
		return count("select count(*) from ai_qa_pair");
	}

	/**
	 * The number of pairs of the category instance cid, all of them (page and size, the page asked
	 * for with it, do not narrow the count); -3 on a database error.
	 */
	public int getQaPairCount(int cid, int page, int size) {
		return count("select count(*) from ai_qa_pair where cid = ?", cid);
	}

	/**
	 * The page-th page (from 1) of size pairs, by ascending qid; empty on a database error (and for
	 * a page below 1).
	 */
	public List<QaPair> getQaPairList(int page, int size) {
		return readPairs(PAIR_SELECT + " order by p.qid limit ? offset ?", size, (page - 1) * size);
	}

	/**
	 * The page-th page (from 1) of size pairs of the category instance cid, by ascending qid; empty on
	 * a database error (and for a page below 1).
	 */
	public List<QaPair> getQaPairList(int cid, int page, int size) {
		return readPairs(PAIR_SELECT + " where p.cid = ? order by p.qid limit ? offset ?", cid, size, (page - 1) * size);
	}

	/** The pair qid; null when there is none or on a database error. */
	public QaPair getQaPairVo(int qid) {
		List<QaPair> pairs = readPairs(PAIR_SELECT + " where p.qid = ?", qid);
		return pairs.isEmpty() ? null : pairs.get(0);
	}

	/**
	 * Adds the pair to the category instance cid.
	 * 
	 * @return the qid of the new pair; -4 on a database error
	 */
	public int addQaPair(String question, String answer, int cid, String classId, Integer typeId, String filename) {
		String sql = "insert into ai_qa_pair (question, answer, cid, class_id, type_id, filename) values (?, ?, ?, ?, ?, ?)";
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql, new String[] { "qid" });
			setPair(ps, question, answer, cid, classId, typeId, filename);
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -4;
	}

	/**
	 * Sets every column of the pair qid. Returns false when there is no such pair or on a database
	 * error.
	 */
	public boolean updateQaPair(int qid, String question, String answer, int cid, String classId, Integer typeId,
			String filename) {
		String sql = "update ai_qa_pair set question = ?, answer = ?, cid = ?, class_id = ?, type_id = ?, filename = ?"
				+ " where qid = ?";
		IConn conn = new Conn();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			setPair(ps, question, answer, cid, classId, typeId, filename);
			ps.setInt(7, qid);
			return ps.executeUpdate() > 0;
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(ps, conn);
		}
		return false;
	}

	/**
	 * Deletes the pairs qids and their index rows, in one transaction (a qid with no pair is passed
	 * over). Returns false, with nothing deleted, on a database error.
	 */
	public boolean deleteQaPair(List<Integer> qids) {
		IConn conn = new Conn();
		PreparedStatement index = null;
		PreparedStatement pair = null;
		try {
			conn.setAutoCommit(false);
			index = conn.prepareStatement("delete from ai_qa_index where qid = ?");
			pair = conn.prepareStatement("delete from ai_qa_pair where qid = ?");
			for (Integer qid : qids) {
				index.setInt(1, qid);
				index.addBatch();
				pair.setInt(1, qid);
				pair.addBatch();
			}
			index.executeBatch();
			pair.executeBatch();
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
			BaseIndex.closeConnection(index);
			BaseIndex.closeConnection(pair, conn);
		}
		return false;
	}

	private void setPair(PreparedStatement ps, String question, String answer, int cid, String classId,
			Integer typeId, String filename) throws SQLException {
		ps.setString(1, question);
		ps.setString(2, answer);
		ps.setInt(3, cid);
		ps.setString(4, classId);
		ps.setObject(5, typeId, Types.INTEGER);
		ps.setString(6, filename);
	}

	private List<QaPair> readPairs(String sql, int... params) {
		List<QaPair> result = new ArrayList<QaPair>();
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setInt(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				result.add(new QaPair(rs.getInt("qid"), rs.getString("question"), rs.getString("answer"),
						rs.getInt("cid"), rs.getString("name"), rs.getString("class_id"),
						rs.getObject("type_id", Integer.class), rs.getString("filename")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}

	private int count(String sql, int... params) {
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setInt(i + 1, params[i]);
			}
			rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return -3;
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
