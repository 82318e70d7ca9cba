package ai.bp.utils;

import ai.assertion.image.ImageAssertor;
import ai.bp.matrix.ParametersMatrix;
import ai.distribute.DistributedConcurrentHashMap;
import ai.filter.grid.AreaSorter;
import ai.grid.handler.GreyscaleMergeHandler;
import ai.utils.AiGlobal;
import ai.utils.image.ImageArrayUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

/**
 * The one live matrix of the segmentation parameters, read from the parameter file in the data folder
 * (EXG_DIR_BASE/model/split_params.txt) when the class loads, its combinations, and the parameters as
 * text: each line is KEY_[v1, v2, ...]; a missing file or a parameter with no value gives no combination.
 * The segmentation reads the first value of these rows (see value), whose defaults are the engine's own
 * constants: AMS the area minimum size, NGD the grey difference of merged nodes, EMR the edge mark ratio
 * (fill ratio of a mark area, in percent), AMN the area minimum narrowness (in percent), EGT the edge
 * gradient threshold of the marks. The other rows stand for no threshold of the engine and stay unread.
 */
public class SplitParametersGraph {
	private static final String PARAMS_NAME = "split_params.txt";
	public static final String PARAMS_FILE = AiGlobal.EXG_DIR_BASE + AiGlobal.MODEL_DIR_PATH + "/" + PARAMS_NAME;

	/** The live parameter matrix of the segmentation, one for the process. */
	private static final ParametersMatrix pm = new ParametersMatrix();
	private int[] current = null;

	static {
		pm.setParameter(row("AMS"), 0, AiGlobal.AREA_MIN_SIZE);
		pm.setParameter(row("NGD"), 0, GreyscaleMergeHandler.DEFAULT_THRESHOLD);
		pm.setParameter(row("EMR"), 0, (int) Math.round(AreaSorter.MARK_FILL_RATIO * 100));
		pm.setParameter(row("AMN"), 0, (int) Math.round(AiGlobal.AREA_MIN_NARROW * 100));
		pm.setParameter(row("EGT"), 0, ImageArrayUtils.MARK_THRESHOLD);
		readParameterFile();
	}

	private static int row(String key) {
		return Arrays.asList(ParametersMatrix.KEYS).indexOf(key);
	}

	/** The live value of a parameter (the first of its row), as the segmentation reads it. */
	public static int value(String key) {
		return pm.getRow(row(key))[0];
	}

	/** The live value of a parameter kept in percent, as a ratio (10 gives 0.1). */
	public static double ratio(String key) {
		return value(key) / 100.0;
	}

	/** Reads the parameter file into the live matrix. */
	public static void readParameterFile() {
		File file = new File(PARAMS_FILE);
		if (!file.isFile()) return;
		try {
			apply(parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/** The rows of the lines KEY_[v1, v2, ...] of the text, by the order of KEYS; null for a key not there. */
	private static int[][] parse(String text) {
		int[][] rows = new int[ParametersMatrix.KEYS.length][];
		for (String line : text.split("\\r?\\n")) {
			int sep = line.indexOf('_');
			if (sep < 0) continue;
			int row = row(line.substring(0, sep).trim());
			if (row < 0) continue;
			List<Integer> values = new ArrayList<Integer>();
			for (String para : line.substring(sep + 1).replace("[", "").replace("]", "").split(",")) {
				if (!para.trim().isEmpty()) values.add(Integer.parseInt(para.trim()));
			}
			rows[row] = values.stream().mapToInt(Integer::intValue).toArray();
		}
		return rows;
	}

	private static void apply(int[][] rows) {
		for (int row = 0; row < rows.length; row++) {
			for (int col = 0; rows[row] != null && col < rows[row].length; col++) {
				pm.setParameter(row, col, rows[row][col]);
			}
		}
	}

	/** The rows of the live matrix; null for a parameter with no value. */
	private static int[][] live() {
		int[][] rows = new int[pm.getRows()][];
		for (int row = 0; row < rows.length; row++) {
			rows[row] = pm.getRow(row).length == 0 ? null : pm.getRow(row).clone();
		}
		return rows;
	}

	/** The rows as lines KEY_[v1, v2, ...], the parameter-file format. */
	private static String format(int[][] rows) {
		StringBuilder sb = new StringBuilder();
		for (int row = 0; row < rows.length; row++) {
			if (rows[row] != null) sb.append(ParametersMatrix.KEYS[row]).append("_").append(Arrays.toString(rows[row])).append("\n");
		}
		return sb.toString();
	}

	/** The live parameters in the parameter-file format. */
	public String stringParams() {
		return format(live());
	}

	/** Applies parameters in the parameter-file format to the live matrix. */
	public SplitParametersGraph updateParameter(String params) {
		apply(parse(params));
		return this;
	}

	/** Sets cell (i, j) of the live matrix to value and the rest of row i to the backup row. */
	public static void setParameters(ParametersMatrix pm, int[] rowBackup, int i, int j, int value) {
		for (int k = 0; k < rowBackup.length; k++) {
			pm.setParameter(i, k, k == j ? value : rowBackup[k]);
		}
	}

	/** The cell-wise average (rounded) of parameter strings in the parameter-file format. */
	public static String getAverageParameters(ArrayList<String> paramsList) {
		int[][] sums = new int[ParametersMatrix.KEYS.length][];
		int[] counts = new int[sums.length];
		for (String params : paramsList) {
			int[][] rows = parse(params);
			for (int row = 0; row < rows.length; row++) {
				if (rows[row] == null) continue;
				if (sums[row] == null) sums[row] = new int[rows[row].length];
				for (int col = 0; col < Math.min(rows[row].length, sums[row].length); col++) {
					sums[row][col] += rows[row][col];
				}
				counts[row]++;
			}
		}
		for (int row = 0; row < sums.length; row++) {
			for (int col = 0; sums[row] != null && col < sums[row].length; col++) {
				sums[row][col] = Math.round((float) sums[row][col] / counts[row]);
			}
		}
		return format(sums);
	}

	/** The live parameters: KEY to "[v1, v2, ...]". */
	public Map<String, String> getMap() {
		return toMap(live());
	}

	/** The parameters recorded in outDir (see recordParameter), else the live ones. */
	public Map<String, String> getMap(String outDir) {
		try {
			return toMap(parse(new String(Files.readAllBytes(Paths.get(outDir, PARAMS_NAME)), StandardCharsets.UTF_8)));
		} catch (IOException e) {
			return getMap();
		}
	}

	private static Map<String, String> toMap(int[][] rows) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int row = 0; row < rows.length; row++) {
			if (rows[row] != null) map.put(ParametersMatrix.KEYS[row], Arrays.toString(rows[row]));
		}
		return map;
	}

	/** The map with the spaces taken out of its values ("3, 7" becomes "3,7"). */
	public static Map<Object, Object> unifyMap(Map<String, String> paraMap) {
		Map<Object, Object> map = new HashMap<Object, Object>();
		for (Map.Entry<String, String> entry : paraMap.entrySet()) {
			map.put(entry.getKey(), entry.getValue().replace(" ", ""));
		}
		return map;
	}

	/** Writes the parameters of the map ("v1,v2,...") to outDir in the parameter-file format. */
	public static void recordParameter(String outDir, DistributedConcurrentHashMap<Object, Object> map) {
		StringBuilder sb = new StringBuilder();
		for (String key : ParametersMatrix.KEYS) {
			if (map.get(key) != null) sb.append(key).append("_[").append(map.get(key).toString().replace(",", ", ")).append("]\n");
		}
		try {
			Files.write(Paths.get(outDir, PARAMS_NAME), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Writes the live parameters, the output and the error of an image as the numbered result of its debug folder. */
	public void writeResultFile(String img, double[] output, int count, double error) {
		ImageAssertor.writeParams(img, String.valueOf(count), stringParams() + "OUTPUT_" + Arrays.toString(output) + "\nERROR_[" + error + "]");
	}

	public ParametersMatrix getParamsMatrix() {
		return pm;
	}

	/** The current combination as a tag (see stringParamsDir); with no enumeration running, the live values. */
	public String stringParamsTag() {
		if (!stringParamsDir().isEmpty()) return stringParamsDir();
		StringJoiner tag = new StringJoiner("_");
		for (int row = 0; row < pm.getRows(); row++) {
			if (pm.getRow(row).length > 0) tag.add(ParametersMatrix.KEYS[row] + "_" + pm.getRow(row)[0]);
		}
		return tag.toString();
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
