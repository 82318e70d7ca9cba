package ai.learning.trigger;

/**
 * Starts a learning job: triggerPooling() puts its input into a pool, triggerLearning() asks the
 * control service to start the job's pipeline.
 */
public interface ITrigger {

	String triggerPooling();

	boolean triggerLearning();
}
