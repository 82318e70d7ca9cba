package ai.seq;

/**
 * Settings of the sequence (PPG curve) processing.
 */
public interface AiGlobalSeq {
	// range a filtered pulse is scaled to; CurveSpliter.idlize rounds to whole slots (it must give the
	// same slot again, as CurveTraining idlizes the same blocks once per window), so 0..10 keeps 11
	// levels of the pulse's shape
	double[] PPG_BASE_PULSE = { 0.0, 10.0 };
	String[] steps = { "0.5", "0.5" }; // low frequency of each band, Hz
	String[] stepsH = { "5", "10" }; // high frequency of each band, Hz
}
