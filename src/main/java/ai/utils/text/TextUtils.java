package ai.utils.text;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text files of curves and calibrations (UTF-8).
 * <p>
 * A curve text is numbers separated by commas, semicolons or white space. A curve file holds one
 * curve, or several, each ended by ";}" and started by the name of its group and ':' or '=', as in
 * {@code {infrared:512,515,...;}{redlight:498,501,...;}}. A calibration file holds "SBP,DBP,GLU".
 */
public class TextUtils {

	private static final Pattern NUMBER_SEPARATORS = Pattern.compile("[,;\\s]+");

	/**
	 * Writes (or appends) the text to the file, making its folder if missing; false when it fails.
	 */
	public static boolean writeTextFile(String text, String path, boolean append) {
		try {
			File file = new File(path);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			if (append) {
				Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			} else {
				Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			}
			return true;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Writes (or appends) the values as one line, separated by commas.
	 */
	public static boolean writeTextFile(double[] data, String path, boolean append) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				line.append(',');
			}
			line.append(data[i]);
		}
		line.append(System.lineSeparator());
		return writeTextFile(line.toString(), path, append);
	}

	/**
	 * The text of the file cut at each sep, each part trimmed; empty when the file cannot be read.
	 */
	public static String[] ReadTextFile(String path, String sep) {
		String text = read(path);
		if (text == null) {
			return new String[0];
		}
		String[] parts = text.split(Pattern.quote(sep));
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * The curve texts of the file, in file order: the text cut at each sep, blank parts left out, a
	 * leading "{" and a leading group name (one of groups) with its ':' or '=' taken off. A file
	 * without sep is one curve. Empty when the file cannot be read.
	 */
	public static String[] mutilReadTextFile(String path, String sep, String[] groups) {
		String text = read(path);
		if (text == null) {
			return new String[0];
		}
		List<String> result = new ArrayList<String>();
		for (String part : text.split(Pattern.quote(sep))) {
			String data = part.trim();
			if (data.startsWith("{")) {
				data = data.substring(1).trim();
			}
			for (String group : groups) {
				if (data.startsWith(group)) {
					data = data.substring(group.length()).trim();
					if (data.startsWith(":") || data.startsWith("=")) {
						data = data.substring(1);
					}
					break;
				}
			}
			if (!data.trim().isEmpty()) {
				result.add(data.trim());
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * The numbers of a curve text without its first start and last end values (empty when no more
	 * are left). A value that is not a number throws NumberFormatException.
	 */
	public static double[] readText(String dataText, int start, int end) {
		List<Double> values = new ArrayList<Double>();
		for (String token : NUMBER_SEPARATORS.split(dataText.trim())) {
			if (!token.isEmpty()) {
				values.add(Double.valueOf(token));
			}
		}
		if (values.size() <= start + end) {
			return new double[0];
		}
		double[] result = new double[values.size() - start - end];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(start + i);
		}
		return result;
	}

	private static String read(String path) {
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}
}
