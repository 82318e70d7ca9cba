package ai.bp.utils;

import ai.bp.matrix.ParametersMatrix;
import ai.utils.AiGlobal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Enumerates the combinations of the segmentation parameters read from the parameter file in the
 * data folder (EXG_DIR_BASE/model/split_params.txt) into the one live matrix the segmentation reads.
 * Each line is KEY_[v1, v2, ...]; a missing file or a parameter with no value gives no combination.
 */
public class SplitParametersGraph {
	public static final String PARAMS_FILE = AiGlobal.EXG_DIR_BASE + AiGlobal.MODEL_DIR_PATH + "/split_params.txt";

	/** The live parameter matrix of the segmentation, one for the process. */
	private static final ParametersMatrix pm = new ParametersMatrix();
	private int[] current = null;

	static {
		readParameterFile();
	}

	/** Reads the parameter file into the live matrix. */
	public static void readParameterFile() {
		File file = new File(PARAMS_FILE);
		if (!file.isFile()) return;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				int sep = line.indexOf('_');
				if (sep < 0) continue;
				String key = line.substring(0, sep).trim();
				String values = line.substring(sep + 1).trim().replace("[", "").replace("]", "");
				for (int row = 0; row < ParametersMatrix.KEYS.length; row++) {
					if (!ParametersMatrix.KEYS[row].equals(key)) continue;
					String[] paras = values.split(",");
					int col = 0;
					for (String para : paras) {
						if (para.trim().isEmpty()) continue;
						pm.setParameter(row, col++, Integer.parseInt(para.trim()));
					}
				}
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public ParametersMatrix getParamsMatrix() {
		return pm;
	}

	/** The current combination as a tag (see stringParamsDir). */
	public String stringParamsTag() {
		return stringParamsDir();
	}

	/** Moves to the next combination (the first one on the first call); false when none is left. */
	public boolean nextPM() {
		int rows = pm.getRows();
		for (int row = 0; row < rows; row++) {
			if (pm.getRow(row).length == 0) return false;
		}
		if (current == null) {
			current = new int[rows];
			return true;
		}
		for (int row = rows - 1; row >= 0; row--) {
			if (++current[row] < pm.getRow(row).length) return true;
			current[row] = 0;
		}
		current = new int[rows];
		current[0] = -1;
		return false;
	}

	/** Starts the enumeration again. */
	public void resetPM() {
		current = null;
	}

	/** The current combination as KEY_value pairs joined by "_", e.g. AMS_3_AGD_5; "" before nextPM. */
	public String stringParamsDir() {
		if (current == null || current[0] < 0) return "";
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < current.length; row++) {
			if (row > 0) sb.append("_");
			sb.append(ParametersMatrix.KEYS[row]).append("_").append(pm.getRow(row)[current[row]]);
		}
		return sb.toString();
	}
}
