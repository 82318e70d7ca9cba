package ai.grid;

/**
 * Settings of the grid (image area) recognition.
 */
public class AiGlobalGrid {
	public static final int SPARSE_MARK_DEFAULT = 2; // 2: merge sparse areas, 4: drop them
	public static final int AREA_MIN_SIZE = 64; // default of the split parameter AMS: areas smaller than this are noise
	public static final double AREA_MIN_NARROW = 0.1; // default of the split parameter AMN (in percent there): width/height ratio below which an area is narrow
}
