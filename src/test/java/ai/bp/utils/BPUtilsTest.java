/*
 * Tests turning diagnosis strings into 13-entry probability vectors, reading a ground-truth file,
 * and scoring an empty result as the worst. They also save and reload a model file and check the
 * tag and segmentation against the live split parameters. Those parameters are shared: a value set
 * through one SplitParametersGraph instance is seen through the next and by
 * ImageProcess.recognize. Each test that changes them therefore saves the old values first and
 * writes them back in a finally block, so later tests start from the same settings.
 */
package ai.bp.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bp.matrix.ParametersMatrix;
import ai.bp.target.BpTargetByMiddleOval;
import ai.service.imp.ImageProcess;
import ai.utils.AiGlobal;
import ai.utils.MathUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Reading diagnoses and truths into probability vectors, model files, and the live split parameters
 * that the segmentation reads.
 */
class BPUtilsTest {

	@Test
	void diagnosesBecomeProbabilityVectors() {
		// Index 12 is the category of OTHER_CONDITION. The 80% goes there, and the remaining 0.2
		// is spread evenly over the other 12 entries, 0.2 / 12 each, so the vector sums to 1.
		double[] p = ComprehenseUtils.comprehense(AiGlobal.OTHER_CONDITION + ",PERCENTAGE:80.00%");
		assertEquals(13, p.length);
		assertEquals(0.8, p[12], 1e-9);
		assertEquals(0.2 / 12, p[1], 1e-9);
		assertEquals(1, MathUtils.sum(p), 1e-9);
		// UNKNOW still yields a vector, with 0 in its first entry. A category that is not known, a
		// percentage that does not parse, a missing percentage or null all yield null.
		assertEquals(0, ComprehenseUtils.comprehense("UNKNOW,PERCENTAGE:0.00%")[0]);
		assertNull(ComprehenseUtils.comprehense("POSITIVE,PERCENTAGE:50.00%"));
		assertNull(ComprehenseUtils.comprehense(AiGlobal.OTHER_CONDITION + ",PERCENTAGE:x%"));
		assertNull(ComprehenseUtils.comprehense(AiGlobal.OTHER_CONDITION));
		assertNull(ComprehenseUtils.comprehense(null));
	}

	@Test
	void theMiddleOvalTargetScoresNoAreaAsTheWorst() {
		assertEquals(Integer.MAX_VALUE, new BpTargetByMiddleOval().calcError("t.png", Map.of("AREAS", List.of())));
	}

	@Test
	void truthsAreFoundByNameOrPath() throws Exception {
		Path truth = Files.createTempFile("truth", ".txt");
		try {
			// The file starts with a byte order mark, and each line is a name and a category. The
			// c.png line uses a category with no index, so it is not kept.
			Files.write(truth, ("\uFEFFa.png," + AiGlobal.OTHER_CONDITION + "\nb.jpg," + AiGlobal.EXIT_SHOP_MANAGEMENT
					+ "\nc.png,POSITIVE\n").getBytes(StandardCharsets.UTF_8));
			GroundTruthUtils.init(truth.toString());
			assertTrue(GroundTruthUtils.exists("a.png"));
			// A full path is looked up by its file name alone.
			assertTrue(GroundTruthUtils.exists("/some/dir/b.jpg"));
			// The truth is one-hot: EXIT_SHOP_MANAGEMENT puts 1 at index 1, and OTHER_CONDITION
			// puts 1 at index 12.
			assertEquals(1, GroundTruthUtils.getCategropy("/some/dir/b.jpg")[1]);
			assertEquals(1, GroundTruthUtils.getCategropy("a.png")[12]);
			assertFalse(GroundTruthUtils.exists("c.png"));
			assertNull(GroundTruthUtils.getCategropy("d.png"));
			// Initialising from a file that does not exist leaves no truths behind.
			GroundTruthUtils.init(truth + ".missing");
			assertFalse(GroundTruthUtils.exists("a.png"));
		} finally {
			Files.delete(truth);
		}
	}

	@Test
	void modelFilesLoadBackAndApplyOrAreRejected() throws Exception {
		Path file = Files.createTempFile("model", ".txt");
		// Kept so the finally block can put the live split parameters back.
		String params = new SplitParametersGraph().stringParams();
		try {
			ModelBayesianGraph model = new ModelBayesianGraph();
			double[] paras = model.sample();
			model.update(paras);
			model.setLoss(1.25);
			model.dump(file.toString(), new ConcurrentHashMap<String, Object>());
			// Writes all zeros into the live parameters, so the live matrix can match the stored
			// values only if load applies them again.
			new ModelBayesianGraph().update(new double[paras.length]);

			ModelBayesianGraph loaded = new ModelBayesianGraph();
			assertTrue(loaded.load(file.toString()));
			assertArrayEquals(paras, loaded.getParas());
			assertEquals(1.25, loaded.getLoss());
			ParametersMatrix live = new SplitParametersGraph().getParamsMatrix();
			// Row 16 of the live matrix holds parameter 16 rounded to a whole number.
			assertEquals(Math.round(paras[16]), live.getRow(16)[0]);

			// After the LOSS_ key is renamed, the file no longer loads.
			Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace("LOSS_", "NOLOSS_")
					.getBytes(StandardCharsets.UTF_8));
			assertFalse(new ModelBayesianGraph().load(file.toString()));
			assertFalse(new ModelBayesianGraph().load(file + ".missing"));
		} finally {
			new SplitParametersGraph().updateParameter(params);
			Files.delete(file);
		}
	}

	@Test
	void theTagGivesTheLiveValuesWithNoEnumeration() {
		int amn = SplitParametersGraph.value("AMN");
		try {
			// updateParameter returns the graph, so the tag is read from the value just set. The
			// tag spells out the current values in the form NAME_value.
			String tag = new SplitParametersGraph().updateParameter("AMN_[37]").stringParamsTag();
			assertTrue(tag.startsWith("AMS_" + SplitParametersGraph.value("AMS") + "_") && tag.contains("_AMN_37"), tag);
		} finally {
			new SplitParametersGraph().updateParameter("AMN_[" + amn + "]");
		}
	}

	@Test
	void aChangedParameterChangesTheAreas() throws Exception {
		// two touching blocks 12 grey levels apart on a dark ground: two areas while NGD (8) keeps them apart
		BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(20, 20, 20));
		g.fillRect(0, 0, 60, 60);
		g.setColor(new Color(100, 100, 100));
		g.fillRect(10, 15, 20, 30);
		g.setColor(new Color(112, 112, 112));
		g.fillRect(30, 15, 20, 30);
		g.dispose();
		Path file = Files.createTempFile("split", ".png");
		// The old NGD is kept for the finally block.
		int ngd = SplitParametersGraph.value("NGD");
		try {
			ImageIO.write(img, "png", file.toFile());
			assertEquals(2, ((List<?>) ImageProcess.recognize(file.toString()).get("AREAS")).size());
			new SplitParametersGraph().updateParameter("NGD_[20]");
			// At 20, NGD exceeds the 12 grey-level step between the blocks, so they merge into one
			// area.
			assertEquals(1, ((List<?>) ImageProcess.recognize(file.toString()).get("AREAS")).size());
		} finally {
			new SplitParametersGraph().updateParameter("NGD_[" + ngd + "]");
			Files.delete(file);
		}
	}
}
