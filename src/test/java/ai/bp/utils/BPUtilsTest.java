package ai.bp.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bp.matrix.ParametersMatrix;
import ai.utils.AiGlobal;
import ai.utils.MathUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

/**
 * Reading diagnoses and truths into probability vectors, and model files.
 */
class BPUtilsTest {

	@Test
	void diagnosesBecomeProbabilityVectors() {
		double[] p = ComprehenseUtils.comprehense(AiGlobal.OTHER_CONDITION + ",PERCENTAGE:80.00%");
		assertEquals(13, p.length);
		assertEquals(0.8, p[12], 1e-9);
		assertEquals(0.2 / 12, p[1], 1e-9);
		assertEquals(1, MathUtils.sum(p), 1e-9);
		assertEquals(0, ComprehenseUtils.comprehense("UNKNOW,PERCENTAGE:0.00%")[0]);
		assertNull(ComprehenseUtils.comprehense("POSITIVE,PERCENTAGE:50.00%"));
		assertNull(ComprehenseUtils.comprehense(AiGlobal.OTHER_CONDITION + ",PERCENTAGE:x%"));
		assertNull(ComprehenseUtils.comprehense(AiGlobal.OTHER_CONDITION));
		assertNull(ComprehenseUtils.comprehense(null));
	}

	@Test
	void truthsAreFoundByNameOrPath() throws Exception {
		Path truth = Files.createTempFile("truth", ".txt");
		try {
			Files.write(truth, ("\uFEFFa.png," + AiGlobal.OTHER_CONDITION + "\nb.jpg," + AiGlobal.EXIT_SHOP_MANAGEMENT
					+ "\nc.png,POSITIVE\n").getBytes(StandardCharsets.UTF_8));
			GroundTruthUtils.init(truth.toString());
			assertTrue(GroundTruthUtils.exists("a.png"));
			assertTrue(GroundTruthUtils.exists("/some/dir/b.jpg"));
			assertEquals(1, GroundTruthUtils.getCategropy("/some/dir/b.jpg")[1]);
			assertEquals(1, GroundTruthUtils.getCategropy("a.png")[12]);
			assertFalse(GroundTruthUtils.exists("c.png"));
			assertNull(GroundTruthUtils.getCategropy("d.png"));
			GroundTruthUtils.init(truth + ".missing");
			assertFalse(GroundTruthUtils.exists("a.png"));
		} finally {
			Files.delete(truth);
		}
	}

	@Test
	void modelFilesLoadBackAndApplyOrAreRejected() throws Exception {
		Path file = Files.createTempFile("model", ".txt");
		try {
			ModelBayesianGraph model = new ModelBayesianGraph();
			double[] paras = model.sample();
			model.update(paras);
			model.setLoss(1.25);
			model.dump(file.toString(), new ConcurrentHashMap<String, Object>());
			new ModelBayesianGraph().update(new double[paras.length]);

			ModelBayesianGraph loaded = new ModelBayesianGraph();
			assertTrue(loaded.load(file.toString()));
			assertArrayEquals(paras, loaded.getParas());
			assertEquals(1.25, loaded.getLoss());
			ParametersMatrix live = new SplitParametersGraph().getParamsMatrix();
			assertEquals(Math.round(paras[16]), live.getRow(16)[0]);

			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("LOSS_", "NOLOSS_")
					.getBytes(StandardCharsets.UTF_8));
			assertFalse(new ModelBayesianGraph().load(file.toString()));
			assertFalse(new ModelBayesianGraph().load(file + ".missing"));
		} finally {
			Files.delete(file);
		}
	}
}
