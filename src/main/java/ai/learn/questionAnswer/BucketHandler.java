package ai.learn.questionAnswer;

import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.index.rank.ClusterRankUtils;
import ai.keywords.SubstitutionUtil;
import ai.learning.dao.QaPoolDao;
import ai.learning.text.SubstitutionString;
import ai.qa.AiGlobalQA;
import ai.simulate.localtree.LocalTreeFinder;
import ai.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Puts a question/answer pair into its buckets, the index rows of ai_qa_index: the nodes its
 * question names (side 'Q') and those its answer names (side 'A'), each weighted. The rows are
 * found as UniService.refreshIndexQA (cleanQaIndex) rebuilds them, so that a repaired index holds
 * the same rows: the text is cut into short phrases (StringUtils.toShortPhrase), node names are
 * substituted in each (SubstitutionUtil.parallelFuzzySubstitution) and every node substituted
 * counts; when AiGlobalQA.IS_QA_ASSOCIATE_BUCKET_SENSIBLE the nodes of both sides are weighted by
 * the maximum spanning tree of the sub-matrix among them in the pair's category
 * (ClusterRankUtils.subMatrixWeightedByTree), otherwise every weight is 0.
 */
public class BucketHandler {

	private final QaPoolDao qaPoolDao = new QaPoolDao();

	/**
	 * The repositories and the finder are the graph and the local trees of the category the
	 * associator is built for; the buckets are found by substitution as described above, which
	 * does not consult them.
	 */
	public BucketHandler(NodeRepository nodeRepo, EdgeRepository edgeRepo, LocalTreeFinder<SubstitutionString> finder) {
	}

	/**
	 * Replaces the index rows of the pair qid by those of its question and answer. Returns false,
	 * with the old rows kept, on a database error.
	 */
	public boolean handle(int qid, String question, String answer, String category) {
		Set<Integer> questionUids = findNodes(question);
		Set<Integer> answerUids = findNodes(answer);
		Map<Integer, Double> tree = new HashMap<Integer, Double>();
		if (AiGlobalQA.IS_QA_ASSOCIATE_BUCKET_SENSIBLE) {
			Set<Integer> uids = new HashSet<Integer>(questionUids);
			uids.addAll(answerUids);
			tree = ClusterRankUtils.subMatrixWeightedByTree(uids, category);
		}
		return qaPoolDao.updataQaIndex(qid, questionUids, answerUids, tree);
	}

	/** The uids of the nodes the text names. */
	private Set<Integer> findNodes(String text) {
		Set<Integer> result = new HashSet<Integer>();
		for (SubstitutionString s : SubstitutionUtil.parallelFuzzySubstitution(StringUtils.toShortPhrase(text))) {
			result.addAll(SubstitutionUtil.substitutedStringtoUidList(s));
		}
		return result;
	}
}
