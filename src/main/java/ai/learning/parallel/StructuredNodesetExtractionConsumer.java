package ai.learning.parallel;

import ai.core.AiGlobalDB;
import ai.dao.Conn;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;
import ai.dao.asynchron.StructNodeFreqTable;
import ai.dao.asynchron.StructWordProbTable;
import ai.dao.joins.FactorsDao;
import ai.mr.pipeline.Consumer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Learns node sets and word probabilities from the words of sentences
 * (StructuredNodesetExtractionProducer: dids in the order of the text, did -&gt; uid).
 * <p>
 * The nodes of a sentence are the uids of its words, each once, in the order of the text, with the
 * words they were taken for; a sentence of 2 to StructuredSentenceSubstitutionConsumer.MAX_DIMENSION
 * nodes adds 1 to the frequency of its nodes (ai_struct_node_freq, uids in ascending order) and sets
 * the probability of its words (ai_struct_word_prob, dids in ascending order) to that of the most
 * probable structure over the nodes: of the structures that read them in the order of the text, with
 * their shares p as StructuredSentenceSubstitutionConsumer gives them, the highest
 * (f + p) / (max(F, sum of f) + 1), f being a structure's frequency (the IndexedFrequencyTable),
 * F that of the nodes (this sentence counted) and the sum over those structures. Each sentence is
 * written at once, in one transaction on the temporary database. Safe for several threads.
 * </p>
 */
public class StructuredNodesetExtractionConsumer implements Consumer<Pair<Collection<Integer>, Map<Integer, Integer>>> {

	protected String dbFreq = AiGlobalDB.temporaryDB;

	private final IndexedFrequencyTable<Double> structFreq;
	private final StructWordProbTable wordTable;
	private final StructNodeFreqTable nodeTable;
	private final FactorsDao factorsDao;

	public StructuredNodesetExtractionConsumer(IndexedFrequencyTable<Double> structFreq, StructWordProbTable wordTable,
			StructNodeFreqTable nodeTable, FactorsDao factorsDao) {
		this.structFreq = structFreq;
		this.wordTable = wordTable;
		this.nodeTable = nodeTable;
		this.factorsDao = factorsDao;
	}

	public void init() {
	}

	public void cleanup() {
	}

	@Override
	public void consume(Pair<Collection<Integer>, Map<Integer, Integer>> sentence) throws Exception {
		List<Integer> nodes = new ArrayList<Integer>();
		List<Integer> words = new ArrayList<Integer>();
		for (Integer did : sentence.getLeft()) {
			Integer uid = sentence.getRight().get(did);
			if (uid != null && !nodes.contains(uid)) {
				nodes.add(uid);
				words.add(did);
			}
		}
		if (nodes.size() < 2 || nodes.size() > StructuredSentenceSubstitutionConsumer.MAX_DIMENSION) {
			return;
		}
		Map<String, Double> shares = StructuredSentenceSubstitutionConsumer.structuresOf(nodes, factorsDao);
		Map<String, Double> freqs = structFreq.getFrequency(new ArrayList<String>(shares.keySet()));
		double sum = 0;
		for (Double f : freqs.values()) {
			sum += f;
		}

		List<Integer> nodeKey = new ArrayList<Integer>(nodes);
		Collections.sort(nodeKey);
		List<Integer> wordKey = new ArrayList<Integer>(words);
		Collections.sort(wordKey);
		IConn conn = new Conn(dbFreq);
		try {
			conn.setAutoCommit(false);
			nodeTable.incrementTable(Collections.singletonMap(nodeKey, 1.0), conn);
			double norm = Math.max(nodeTable.getFrequency(nodeKey, conn), sum) + 1;
			double prob = 0;
			for (Map.Entry<String, Double> e : shares.entrySet()) {
				Double f = freqs.get(e.getKey());
				prob = Math.max(prob, ((f == null ? 0 : f) + e.getValue()) / norm);
			}
			wordTable.setProbabilities(Collections.singletonMap(wordKey, prob), conn);
			conn.commit();
		} catch (SQLException e) {
			conn.rollback();
			throw e;
		} finally {
			conn.close();
		}
	}
}
