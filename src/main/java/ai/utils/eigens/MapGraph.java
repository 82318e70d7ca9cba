package ai.utils.eigens;

import ai.utils.AiGlobal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A weight graph kept as a map file in the data folder: one key a line, followed by its values,
 * {@code key<TAB>value0<TAB>value1...}.
 */
public class MapGraph {

	/** The curve weight map (CurveWeightGraph). */
	public static final String MAP_FILE_CURVE = AiGlobal.AI_DIRS[0] + "/curve_weight_map.txt";

	/** The map of the file, empty when there is none; a read error is printed. */
	protected static Map<String, Double[]> loadMap(String file) {
		Map<String, Double[]> map = new LinkedHashMap<String, Double[]>();
		File f = new File(file);
		if (!f.isFile()) {
			return map;
		}
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split("\t");
				if (fields.length < 2) {
					continue;
				}
				Double[] values = new Double[fields.length - 1];
				for (int k = 1; k < fields.length; k++) {
					values[k - 1] = Double.valueOf(fields[k]);
				}
				map.put(fields[0], values);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	/** Writes the map to the file (and its folder); a write error is printed. */
	protected static void saveMap(String file, Map<String, Double[]> map) {
		List<String> lines = new ArrayList<String>(map.size());
		for (Entry<String, Double[]> entry : map.entrySet()) {
			StringBuilder line = new StringBuilder(entry.getKey());
			for (Double value : entry.getValue()) {
				line.append('\t').append(value);
			}
			lines.add(line.toString());
		}
		try {
			File f = new File(file);
			f.getAbsoluteFile().getParentFile().mkdirs();
			Files.write(f.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
