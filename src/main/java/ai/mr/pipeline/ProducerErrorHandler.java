package ai.mr.pipeline;

/**
 * Told of each exception a producer of a running pipeline throws from produce(). The pipeline goes
 * on after the handler returns.
 */
public interface ProducerErrorHandler {

	void handle(Exception e);
}
