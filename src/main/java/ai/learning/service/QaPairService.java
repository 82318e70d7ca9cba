package ai.learning.service;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.index.BaseIndex;
import ai.keywords.SubstitutionUtil;
import ai.learning.text.SubstitutionString;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Answers a question from the stored question/answer pairs (ai_qa_pair) and their index
 * (ai_qa_index, side 'Q': the nodes each stored question names, written by BucketHandler).
 */
public class QaPairService {

	private final CategoryInstanceService categoryInstanceService = new CategoryInstanceService();

	/**
	 * The answer of the stored pair whose question is the question (trimmed); otherwise of the pair
	 * all of whose question's nodes the keywords name (the nodes substituted in them, those of the
	 * wildcard words left out), the one naming the most nodes first, then the oldest. The pairs
	 * are those of the category instance named category; of all instances when category is null
	 * or names none.
	 * 
	 * @return the answer; null when no pair fits, or on a database error
	 */
	public String getSQLAnswer(String question, List<String> keywords, Set<String> wildcards, String category) {
		int cid = category == null ? -1 : categoryInstanceService.getCategoryInstanceId(category);
		String scope = cid > 0 ? " and p.cid = ?" : "";

		if (question != null) {
			List<Object> params = new ArrayList<Object>();
			params.add(question.trim());
			if (cid > 0) {
				params.add(cid);
			}
			String answer = queryAnswer("select p.answer from ai_qa_pair p where p.question = ?" + scope
					+ " order by p.qid limit 1", params);
			if (answer != null) {
				return answer;
			}
		}

		Set<Integer> uids = substitutedUids(keywords);
		if (wildcards != null) {
			uids.removeAll(substitutedUids(new ArrayList<String>(wildcards)));
		}
		if (uids.isEmpty()) {
			return null;
		}
		List<Object> params = new ArrayList<Object>();
		if (cid > 0) {
			params.add(cid);
		}
		StringBuilder in = new StringBuilder();
		for (Integer uid : uids) {
			in.append(in.length() == 0 ? "?" : ", ?");
			params.add(uid);
		}
		String sql = "select p.answer from ai_qa_pair p join ai_qa_index i on i.qid = p.qid and i.side = 'Q'"
				+ (cid > 0 ? " where p.cid = ?" : "") + " group by p.qid, p.answer"
				+ " having sum(i.uid in (" + in + ")) = count(*) order by count(*) desc, p.qid limit 1";
		return queryAnswer(sql, params);
	}

	/** The uids of the nodes substituted in the phrases. */
	private Set<Integer> substitutedUids(List<String> phrases) {
		Set<Integer> result = new LinkedHashSet<Integer>();
		if (phrases == null || phrases.isEmpty()) {
			return result;
		}
		for (SubstitutionString s : SubstitutionUtil.parallelFuzzySubstitution(phrases)) {
			result.addAll(SubstitutionUtil.substitutedStringtoUidList(s));
		}
		return result;
	}

	/** The first column of the first row, the params bound in order; null when there is none. */
	private String queryAnswer(String sql, List<Object> params) {
		String result = null;
		IConn conn = new Conn();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			rs = ps.executeQuery();
			if (rs.next()) {
				result = rs.getString(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			BaseIndex.closeConnection(rs, ps, conn);
		}
		return result;
	}
}
