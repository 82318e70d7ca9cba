package ai.seq;

/**
 * Settings of the PPG curve processing (CurveProcess).
 */
public class CurveParameter {

	/** Sample rate of a curve when the caller gives none, Hz. */
	public static double SAMPLE_FEQURENCE = 100;
	/** Diastolic pressure (mmHg) a calibrated curve is drawn against. */
	public static double BASE_REF = 80;
	/** A reference not above this is no reference: the curve is scaled without one. */
	public static double INVALID_REF = 0;
	/** Samples cut from each end of a filtered curve, where the filter rings. */
	public static int TRIM_WIDTH = 50;
	/** Samples left out at the start of a recorded curve, while the sensor settles. */
	public static int SHIFT_PULSE_START = 50;
	/** Samples left out at the end of a recorded curve, as the finger is lifted. */
	public static int SHIFT_PULSE_END = 50;
}
