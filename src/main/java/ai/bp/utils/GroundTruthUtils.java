package ai.bp.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The true labels of the tuning images, read from the truth file: one line "name,label" per image,
 * the label one of cityDiagnose's (a UTF-8 byte order mark is dropped). Images are looked up by file
 * name, so a full path finds its line too.
 */
public class GroundTruthUtils {
	private static final Map<String, double[]> truths = new ConcurrentHashMap<String, double[]>();

	/** Reads the truth file in place of the truths read before; a missing file leaves none. */
	public static void init(String truthPath) {
		truths.clear();
		try {
			for (String line : Files.readAllLines(Paths.get(truthPath), StandardCharsets.UTF_8)) {
				line = line.replace("\uFEFF", "");
				int sep = line.lastIndexOf(',');
				int label = sep < 0 ? -1 : ComprehenseUtils.LABELS.indexOf(line.substring(sep + 1).trim());
				if (label < 0) continue;
				double[] truth = new double[ComprehenseUtils.LABELS.size()];
				truth[label] = 1;
				truths.put(line.substring(0, sep).trim(), truth);
			}
		} catch (IOException e) {
			System.out.println("No truth file: " + truthPath);
		}
	}

	/** The one-hot vector of the image's label; null when the image has no truth. */
	public static double[] getCategropy(String image) {
		return truths.get(new File(image).getName());
	}

	public static boolean exists(String fileName) {
		return truths.containsKey(new File(fileName).getName());
	}
}
