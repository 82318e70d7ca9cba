/*
 * Per-level filter settings: in each ratio MIN/MAX pair, level 1 has a narrower range than level
 * 0. AREA_CONTOUR_NOISE_KERNEL is a 3 x 3 row-major 1-2-1 kernel whose weights total 16/16.
 */
package ai.filter;

/**
 * Settings of the image filters, indexed by filter level.
 */
public interface AiGlobalFilter {
	int[] SIZE_KEEP_MIN = { 5, 3 };
	int[] OVAL_KEEP_MIN = { 3, 2 };
	double[] OVAL_RATIO_MIN = { 0.5, 0.6 };
	double[] OVAL_RATIO_MAX = { 2.0, 1.7 };
	double[] WIDTH_RATIO_MIN = { 0.02, 0.05 };
	double[] WIDTH_RATIO_MAX = { 0.8, 0.6 };
	double[] HEIGHT_RATIO_MIN = { 0.02, 0.05 };
	double[] HEIGHT_RATIO_MAX = { 0.8, 0.6 };
	int[] AREA_CONTOUR_THRESHOLDS = { 50, 100, 150, 200 };
	double[] AREA_CONTOUR_NOISE_KERNEL = { 1.0 / 16, 2.0 / 16, 1.0 / 16, 2.0 / 16, 4.0 / 16, 2.0 / 16, 1.0 / 16, 2.0 / 16, 1.0 / 16 };
}
