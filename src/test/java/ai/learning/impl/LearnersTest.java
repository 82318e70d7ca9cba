/*
 * Runs two learners against the databases and the curve map file, in a fixed order. The text case
 * learns keywords from three short sentences, checks the stored word pairs and single words, then
 * deletes the fragment rows it added. The slope case feeds two periodic curves through the
 * pre-learn, learn and post-learn phases. It then checks that analysing a slice of either curve
 * gives back that curve's indicator pair. setUp moves any existing curve map aside and tearDown
 * puts it back, so the map the slope case writes never replaces a kept one.
 */
package ai.learning.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.dao.Conn;
import ai.dao.IConn;
import ai.keywords.KeywordsUtil;
import ai.learning.LearningBean;
import ai.learning.bean.SlopeBean;
import ai.learning.bean.WordsBean;
import ai.learning.seq.SequenceBeanLearning;
import ai.utils.FileUtils;
import ai.utils.eigens.MapGraph;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The learners with a job: TextLearning learns the keywords of a text, SlopeLearning the indicator
 * values of curves. The text runs first: TextLearning.preLearn extracts keywords only while none
 * are known.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LearnersTest {

	/**
	 * Temporary folder used both as the data folder and as the place where the existing curve map
	 * waits during the run.
	 */
	static Path tmp;
	static Path map;
	static Path savedMap;

	@BeforeAll
	static void setUp() throws Exception {
		// The prefix only names the folder; each run gets a new one, which tearDown deletes with
		// all its contents.
		tmp = Files.createTempDirectory("learners");
		// used only if nothing loaded the data folders yet
		System.setProperty("data.dir", tmp.toString());
		// The map is moved away rather than copied, so the exists check after post-learn can only
		// pass if the learner wrote a new file.
		map = Paths.get(MapGraph.MAP_FILE_CURVE);
		if (Files.exists(map)) {
			savedMap = Files.move(map, tmp.resolve("saved_curve_weight_map.txt"));
		}
	}

	/**
	 * The map written by the slope case is deleted first, so when no map existed before the run
	 * none is left behind.
	 */
	@AfterAll
	static void tearDown() throws Exception {
		Files.deleteIfExists(map);
		if (savedMap != null) {
			Files.move(savedMap, map, StandardCopyOption.REPLACE_EXISTING);
		}
		FileUtils.deleteDirectory(tmp.toString());
	}

	@Test
	@Order(1)
	void textLearningLearnsTheKeywordsOfAText() throws Exception {
		// Every fragment row the text case adds gets an id above this value, so the cleanup below
		// removes only those rows.
		long maxId = maxFragmentId();
		try {
			List<LearningBean<WordsBean>> text = Arrays.asList(new WordsBean("zqa zqb zqc."), new WordsBean("zqa zqb zqd!"),
					new WordsBean("zqe zqa zqb."));
			TextLearning learner = new TextLearning();
			// doLearn runs before preLearn with the same sentences and a shingle size of 13; the
			// keyword checks below read what these two calls stored.
			learner.doLearn(text, 13, new int[0]);
			learner.preLearn(text, 13);

			Map<String, Double> pairs = KeywordsUtil.getKeywords(2);
			// The pair appears once in each of the three sentences, so its count is 3.0; "zqb zqc"
			// occurs in one sentence only and is not kept.
			assertEquals(3.0, pairs.get("zqa zqb"));
			assertFalse(pairs.containsKey("zqb zqc"));
			assertTrue(KeywordsUtil.getKeywords(1).keySet().containsAll(Arrays.asList("zqa", "zqb")));
			assertFalse(KeywordsUtil.getKeywords(1).containsKey("zqc"));
			// The id of each fragment learned
			assertEquals(2, learner.learnSentce(Map.of("zqa zqb", 1.0, "zqe", 1.0)).size());
		} finally {
			IConn conn = new Conn("aitmp");
			try {
				// A prepared statement binds the id instead of joining it into the SQL text.
				PreparedStatement ps = conn.prepareStatement("delete from ai_learn_fragment where id > ?");
				ps.setLong(1, maxId);
				ps.executeUpdate();
				ps.close();
				// With MySQL, an auto increment set below the current maximum id moves to that
				// maximum plus one, so new ids follow on from the rows that remain.
				conn.executeUpdate("alter table ai_learn_fragment auto_increment = 1");
			} finally {
				conn.close();
			}
		}
	}

	@Test
	@Order(2)
	void slopeLearningGivesBackTheIndicatorsOfALearnedCurve() {
		// Both curves repeat with a period of three values, so any run of three or more
		// consecutive values falls on a known position in the cycle.
		List<LearningBean<SlopeBean>> a = slopes(1, 2, 3, 1, 2, 3, 1, 2, 3);
		List<LearningBean<SlopeBean>> b = slopes(-5, 0, 6, -5, 0, 6, -5, 0, 6);
		SlopeLearning learner = new SlopeLearning();
		clearEigenMap();
		try {
			learner.learn(a, SequenceBeanLearning.PHASE_PRE_LEARN, 3, null);
			learner.learn(b, SequenceBeanLearning.PHASE_PRE_LEARN, 3, null);
			// Each curve gets its own indicator pair, which analysis is expected to return for
			// slices of that curve.
			learner.learn(a, SequenceBeanLearning.PHASE_LEARN, 3, new int[] { 120, 80 });
			learner.learn(b, SequenceBeanLearning.PHASE_LEARN, 3, new int[] { 150, 95 });
			// The post-learn phase takes no data; after it the curve map file must exist.
			learner.learn(null, SequenceBeanLearning.PHASE_POST_LEARN, 3, null);
			assertTrue(Files.exists(map));

			// 2, 3, 1, 2, 3 is a slice of curve a, so the result is a's pair 120 and 80.
			assertArrayEquals(new double[] { 120, 80 }, learner.analysis(slopes(2, 3, 1, 2, 3), 3, 2), 1e-9);
			assertArrayEquals(new double[] { 150, 95 }, learner.analysis(slopes(0, 6, -5, 0), 3, 2), 1e-9);
			// a curve of no learned keyword
			assertArrayEquals(new double[] { 0, 0 }, learner.analysis(slopes(7, 7, 7, 7), 3, 2), 1e-9);
		} finally {
			clearEigenMap();
		}
	}

	/**
	 * Wraps each value in a SlopeBean, keeping the order of the arguments.
	 */
	static List<LearningBean<SlopeBean>> slopes(int... values) {
		List<LearningBean<SlopeBean>> result = new ArrayList<>();
		for (int v : values) {
			result.add(new SlopeBean(v));
		}
		return result;
	}

	/** SlopeLearning.postLearn leaves CurveLearning's shared eigenMap filled; the test empties it. */
	static void clearEigenMap() {
		// The anonymous subclass exists only to run its initializer block, which can reach
		// eigenMap; the instance itself is thrown away.
		new SlopeLearning() {
			{
				eigenMap.clear();
			}
		};
	}

	/**
	 * coalesce gives 0 for an empty table, so every id added later is larger.
	 */
	static long maxFragmentId() throws Exception {
		IConn conn = new Conn("aitmp");
		try (PreparedStatement ps = conn.prepareStatement("select coalesce(max(id), 0) from ai_learn_fragment");
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		} finally {
			conn.close();
		}
	}
}
