package ai.simulate.montecarlo;

/**
 * The simulator of the local-tree finders under its plain name: the trials of
 * TrackingMonteCarloSimulator.
 */
public class MonteCarloSimulator extends TrackingMonteCarloSimulator {
}
