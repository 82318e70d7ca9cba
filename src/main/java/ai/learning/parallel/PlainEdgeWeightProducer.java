package ai.learning.parallel;

import ai.mr.pipeline.Producer;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the edges submitted to it on to the edge pipeline, whose consumer
 * (EdgeWeightAdjustmentConsumer) adds 1 to their weights. produce() waits for the next submitted
 * edge; edges still queued when the pipeline stops are dropped.
 */
public class PlainEdgeWeightProducer implements Producer<Integer> {
	private final BlockingQueue<Integer> eids = new LinkedBlockingQueue<Integer>();

	/** Queues the edge eid for a weight increment. */
	public void submit(int eid) {
		eids.add(eid);
	}

	@Override
	public void init() {
	}

	@Override
	public Collection<Integer> produce() throws Exception {
		return Collections.singletonList(eids.take());
	}

	@Override
	public void cleanup() {
	}
}
