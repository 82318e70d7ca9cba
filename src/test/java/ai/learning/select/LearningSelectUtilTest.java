package ai.learning.select;

import static ai.service.Services.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ai.bean.joins.FactorGraph;
import ai.dao.IConn;
import ai.dao.asynchron.IndexedFrequencyTable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The factor graph of 热带鳖 (over 热带, which is over 热 and 带, and 鳖) and the structures of its
 * leaves: a vertex with text t adds its span's factor times ln(1 + f(t)).
 */
class LearningSelectUtilTest {

	static final int B = 2147480000;
	static final double E = Math.E;

	/** f(热带) = e^2 - 1, f(热) = f(冷) = f(热带鳖) = e - 1 (ln(1 + f) = 2, 1, 1, 1). */
	static final IndexedFrequencyTable<Double> FREQS = new IndexedFrequencyTable<Double>() {
		final Map<String, Double> f = Map.of("热带", E * E - 1, "热", E - 1, "冷", E - 1, "热带鳖", E - 1);

		public Map<String, Double> getFrequency(List<String> texts) {
			Map<String, Double> result = new HashMap<>();
			for (String t : texts) {
				if (f.containsKey(t)) {
					result.put(t, f.get(t));
				}
			}
			return result;
		}

		public void incrementTableWithIdx(Map<String, Double> increments, IConn conn) {
			throw new UnsupportedOperationException();
		}
	};

	@Test
	void baseGraphsComeFromTheNodeHashAndWeighTheStructures() throws Exception {
		// B+3 = 热带鳖 over B+5 (热带 over B+1 热, B+2 带), B+4 鳖 and B+9, which the hash lacks
		sql("INSERT INTO ai_unindex_hash (uid, plain_text, brief_encoding) VALUES (" + (B + 1) + ", '热', '" + (B + 1) + "'), ("
				+ (B + 2) + ", '带', '" + (B + 2) + "'), (" + (B + 4) + ", '鳖', '" + (B + 4) + "'), (" + (B + 5) + ", '热带', '"
				+ (B + 1) + "," + (B + 2) + "'), (" + (B + 3) + ", '热带鳖', '" + (B + 5) + "," + (B + 4) + "," + (B + 9) + "')");
		try {
			Map<String, Double> factors = Map.of(String.valueOf(B + 3), 3.0, String.valueOf(B + 5), 2.0, String.valueOf(B + 1), 1.5);
			Map<Integer, FactorGraph> graphs = LearningSelectUtil.loadBaseFactorGraphs(Arrays.asList(B + 3, B + 9),
					keys -> { Map<String, Double> r = new HashMap<>(factors); r.keySet().retainAll(keys); return r; });
			assertEquals(List.of(B + 3), List.copyOf(graphs.keySet()));
			FactorGraph g = graphs.get(B + 3);
			assertEquals(List.of("热", "带", "鳖"), g.getLeaves());

			// root 3 * 1, part 热带 2 * 2, leaf 热 1.5 * 1; 带 and 鳖 have no frequency
			assertEquals(8.5, LearningSelectUtil.calculateFactorWeight(g, "((热)(带))(鳖)", FREQS), 1e-9);
			assertEquals(8.5, LearningSelectUtil.calculateFactorWeight(g, "(((热)(带))(鳖))", FREQS), 1e-9);
			// 带鳖 is no part of the node: factor 1, and no frequency
			Map<String, Double> options = LearningSelectUtil.getStructuralOptions(g, FREQS);
			assertEquals(List.of("((热)(带))(鳖)", "(热)(带)(鳖)", "(热)((带)(鳖))"), List.copyOf(options.keySet()));
			assertEquals(List.of(8.5, 4.5, 4.5), List.copyOf(options.values()));

			// substituted leaves keep the factors of their spans
			assertEquals(1.5, LearningSelectUtil.calculateFactorWeight(g.substitute(List.of("冷", "带", "鳖")), "(冷)(带)(鳖)", FREQS), 1e-9);
			assertThrows(IllegalArgumentException.class, () -> g.substitute(List.of("冷", "带")));
			assertThrows(IllegalArgumentException.class, () -> LearningSelectUtil.calculateFactorWeight(g, "((热)(带))(龟)", FREQS));
			assertThrows(IllegalArgumentException.class, () -> LearningSelectUtil.calculateFactorWeight(g, "((热)(带))", FREQS));
		} finally {
			sql("DELETE FROM ai_unindex_hash WHERE uid BETWEEN " + B + " AND " + (B + 9));
		}
		// four leaves have 11 structures, one leaf one
		assertEquals(11, LearningSelectUtil.getStructuralOptions(new FactorGraph(List.of("a", "b", "c", "d"), Map.of()), FREQS).size());
		assertEquals(Map.of("(a)", 0.0), LearningSelectUtil.getStructuralOptions(new FactorGraph(List.of("a"), Map.of()), FREQS));
	}
}
