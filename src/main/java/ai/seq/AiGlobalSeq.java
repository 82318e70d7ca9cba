package ai.seq;

/**
 * Settings of the sequence (PPG curve) processing.
 */
public interface AiGlobalSeq {
	double[] PPG_BASE_PULSE = { 0.0, 1.0 }; // range a filtered pulse is scaled to
	String[] steps = { "0.5", "0.5" }; // low frequency of each band, Hz
	String[] stepsH = { "5", "10" }; // high frequency of each band, Hz
}
