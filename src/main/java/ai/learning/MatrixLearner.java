package ai.learning;

import java.io.File;
import java.util.ArrayList;

/**
 * Learns segmentation parameters from image files.
 */
public interface MatrixLearner {

	int trainingParameters(ArrayList<File> files);
}
