package ai.filter.pass;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

/**
 * Band-pass filter of a sampled curve through its Fourier transform.
 */
public class FFTFilter {

	public FFTFilter() {
	}

	/**
	 * Keeps the frequencies from low to high (Hz, both included) of data sampled at sampleRate
	 * (Hz). The curve less its mean is padded with zeros to a power of two, transformed, the other
	 * frequencies are cleared, and the first data.length values of the inverse are returned; the
	 * mean (0 Hz) is therefore not kept.
	 */
	public double[] fftFilter(double[] data, double sampleRate, double low, double high) {
		int n = data.length;
		if (n == 0) {
			return new double[0];
		}
		int size = Integer.highestOneBit(n);
		if (size < n) {
			size <<= 1;
		}
		double mean = 0;
		for (double value : data) {
			mean += value;
		}
		mean /= n;
		double[] padded = new double[size];
		for (int i = 0; i < n; i++) {
			padded[i] = data[i] - mean;
		}
		FastFourierTransformer fft = new FastFourierTransformer(DftNormalization.STANDARD);
		Complex[] spectrum = fft.transform(padded, TransformType.FORWARD);
		for (int k = 0; k < size; k++) {
			// bin k and bin size - k hold the same frequency
			double freq = Math.min(k, size - k) * sampleRate / size;
			if (freq < low || freq > high) {
				spectrum[k] = Complex.ZERO;
			}
		}
		Complex[] filtered = fft.transform(spectrum, TransformType.INVERSE);
		double[] result = new double[n];
		for (int i = 0; i < n; i++) {
			result[i] = filtered[i].getReal();
		}
		return result;
	}
}
