package ai.bp;

import java.util.Map;

/**
 * The error of a segmentation result (the map ImageProcess.recognize or process gives) for an image;
 * lower is better.
 */
public interface IBPTarget {
	double calcError(String target, Map<String, ?> data);
}
