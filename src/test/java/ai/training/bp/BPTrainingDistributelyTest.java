/*
 * Runs one BPTrainingDistributely.bpProcess round on three made grey images with a truth file,
 * then checks what the round leaves in the shared model folders. There must be exactly one new
 * scored model with a finite positive loss, a candidate model whose parameters lie within
 * RandomMatrix's bounds, and one new prediction log naming the images. Existing truth and
 * candidate files are moved aside first and back afterwards, the live segmentation parameters are
 * saved and restored, and each path under top that was absent before the round is deleted.
 */
package ai.training.bp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.bp.matrix.RandomMatrix;
import ai.bp.utils.ModelBayesianGraph;
import ai.bp.utils.SplitParametersGraph;
import ai.distribute.computeEngine.ComputeEngineController;
import ai.distribute.computeEngine.RMIComputeEngineController;
import ai.utils.AiGlobal;
import ai.utils.FileUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * One round of parameter tuning as ImageService.bpControllerProcess runs it: made images with a truth
 * file give a scored model in MODEL_DIR, the next candidate model and a prediction log.
 */
class BPTrainingDistributelyTest {

	@Test
	void oneRoundWritesModelCandidateAndLog() throws Exception {
		Path images = Files.createTempDirectory("bp_images");
		Path out = Files.createTempDirectory("bp_out");
		Path truth = Paths.get(AiGlobal.TRUTH_PATH), candidate = Paths.get(AiGlobal.CANDIATE_MODEL);
		// top is modelRoot when its parent exists, else the highest ancestor whose own parent
		// exists, so it covers every folder the test may create.
		Path modelRoot = candidate.getParent(), top = modelRoot;
		while (!Files.exists(top.getParent())) top = top.getParent();
		List<Path> saved = new ArrayList<Path>();
		for (Path kept : Arrays.asList(truth, candidate)) {
			// Existing truth and candidate files are renamed with a .bptest suffix so the round
			// cannot overwrite them, and saved keeps the new names so they can be moved back.
			if (Files.exists(kept)) saved.add(Files.move(kept, Paths.get(kept + ".bptest"), StandardCopyOption.REPLACE_EXISTING));
		}
		// before is listed after the renaming, so renamed files under top count as existing and
		// survive the cleanup.
		List<Path> before = list(top);
		// the round leaves its next candidate in the live parameters, which the segmentation reads
		String params = new SplitParametersGraph().stringParams();
		try {
			StringBuilder truths = new StringBuilder();
			for (int i = 0; i < 3; i++) {
				BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_BYTE_GRAY);
				for (int y = 0; y < 48; y++) {
					for (int x = 0; x < 48; x++) {
						// Image i has a bright disc centred at x = 12 + 8i, y = 24 with squared
						// radius 64 + 20i on a dark ground; i = 2, for example, gives centre (28,
						// 24) and radius about 10.2.
						boolean blob = Math.pow(x - 12 - 8 * i, 2) + Math.pow(y - 24, 2) < 64 + 20 * i;
						img.getRaster().setSample(x, y, 0, blob ? 220 : 25);
					}
				}
				ImageIO.write(img, "png", images.resolve("bp_" + i + ".png").toFile());
				// Each truth line is name,label, with bp_0 labelled EXPOSED_TRASH and the other
				// two OTHER_CONDITION.
				truths.append("bp_").append(i).append(".png,").append(i == 0 ? AiGlobal.EXPOSED_TRASH : AiGlobal.OTHER_CONDITION).append("\n");
			}
			Files.createDirectories(modelRoot);
			Files.write(truth, truths.toString().getBytes(StandardCharsets.UTF_8));

			ComputeEngineController controller = new RMIComputeEngineController();
			// The bp namespace is registered only when the controller lacks it.
			if (!controller.containsNamespace("bp")) controller.registerNamespace("bp");
			assertEquals("BP is done!", new BPTrainingDistributely(controller).bpProcess(images.toString(), out.toString()));

			// Paths present before the round and all folders are dropped, so the single remainder
			// must be the model file this round wrote.
			List<Path> models = list(Paths.get(AiGlobal.MODEL_DIR));
			models.removeAll(before);
			models.removeIf(Files::isDirectory);
			assertEquals(1, models.size(), models.toString());
			ModelBayesianGraph scored = new ModelBayesianGraph();
			assertTrue(scored.load(models.get(0).toString()));
			assertTrue(scored.getLoss() > 0 && !Double.isInfinite(scored.getLoss()), "loss " + scored.getLoss());

			ModelBayesianGraph next = new ModelBayesianGraph();
			assertTrue(next.load(AiGlobal.CANDIATE_MODEL));
			for (int i = 0; i < next.getParas().length; i++) {
				double x = next.getParas()[i];
				// The bounds are column vectors, and row i, column 0 bounds parameter i.
				assertTrue(x >= RandomMatrix.getMins()[i][0] && x <= RandomMatrix.getMaxs()[i][0], "parameter " + i + ": " + x);
			}

			List<Path> logs = list(Paths.get(AiGlobal.PREDICT_LOG_DIR));
			logs.removeAll(before);
			logs.removeIf(Files::isDirectory);
			assertEquals(1, logs.size(), logs.toString());
			String log = new String(Files.readAllBytes(logs.get(0)), StandardCharsets.UTF_8);
			assertTrue(log.contains("bp_0.png: ") && log.contains("bp_2.png: "), log);
		} finally {
			// Writing params back undoes the candidate the round made live.
			new SplitParametersGraph().updateParameter(params);
			// list yields the deepest paths first, so files are deleted before the folders that
			// held them and each folder is empty when its turn comes.
			for (Path made : list(top)) {
				if (!before.contains(made)) Files.deleteIfExists(made);
			}
			for (Path kept : saved) {
				Files.move(kept, Paths.get(kept.toString().replace(".bptest", "")), StandardCopyOption.REPLACE_EXISTING);
			}
			FileUtils.deleteDirectory(images.toString());
			FileUtils.deleteDirectory(out.toString());
		}
	}

	/** dir and everything under it, folders after their files; none when dir is missing. */
	private static List<Path> list(Path dir) throws Exception {
		List<Path> paths = new ArrayList<Path>();
		// A parent path sorts before its children, so reverse order puts each child first.
		if (Files.isDirectory(dir)) Files.walk(dir).sorted((a, b) -> b.compareTo(a)).forEach(paths::add);
		return paths;
	}
}
