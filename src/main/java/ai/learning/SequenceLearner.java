package ai.learning;

/**
 * Turns one sequence into indicator values.
 */
public interface SequenceLearner<T> {

	double[] sequenceProcess(double[] sequence);
}
