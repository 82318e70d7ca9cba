package ai.bp.utils;

import ai.service.imp.ImageDiagnoser;
import ai.utils.AiGlobal;

import java.util.Arrays;
import java.util.List;

/**
 * Reads a city diagnosis of ImageDiagnoser.cityDiagnose ("<label>,PERCENTAGE:nn.nn%") as a
 * probability vector over its 13 labels: the label takes the percentage, the other labels share the
 * rest evenly.
 */
public class ComprehenseUtils {
	/** The labels of cityDiagnose in its order. */
	static final List<String> LABELS = Arrays.asList(ImageDiagnoser.unknown(), AiGlobal.EXIT_SHOP_MANAGEMENT,
			AiGlobal.ILLEGAL_OUTDOOR_ADVERTISEMENTS, AiGlobal.NON_MOTORIZED_VEHICLE_PARKING_DISORDER,
			AiGlobal.MOTOR_VEHICLE_ILLEGAL_PARKING, AiGlobal.WELL_COVER_INTEGRITY, AiGlobal.TRASH_BIN_NOT_FULL,
			AiGlobal.TRASH_BIN_OVERFLOWING, AiGlobal.DISORDERLY_STACKING_MATERIALS,
			AiGlobal.UNLICENSED_BUSINESS_PEDDLERS, AiGlobal.STREET_SIDE_AIRING, AiGlobal.EXPOSED_TRASH,
			AiGlobal.OTHER_CONDITION);

	private static final String PERCENTAGE = "PERCENTAGE:";

	/** The probability vector of the diagnosis; null when it is null, of an unknown label or malformed. */
	public static double[] comprehense(String diag) {
		if (diag == null) return null;
		int sep = diag.indexOf("," + PERCENTAGE);
		int label = sep < 0 ? -1 : LABELS.indexOf(diag.substring(0, sep).trim());
		if (label < 0 || !diag.endsWith("%")) return null;
		double p;
		try {
			p = Double.parseDouble(diag.substring(sep + 1 + PERCENTAGE.length(), diag.length() - 1)) / 100;
		} catch (NumberFormatException e) {
			return null;
		}
		if (p < 0 || p > 1) return null;
		double[] possibility = new double[LABELS.size()];
		Arrays.fill(possibility, (1 - p) / (LABELS.size() - 1));
		possibility[label] = p;
		return possibility;
	}
}
