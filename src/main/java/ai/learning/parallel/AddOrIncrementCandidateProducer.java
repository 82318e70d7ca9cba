package ai.learning.parallel;

import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.impl.EdgeData;
import ai.edge.impl.EdgeDirection;
import ai.mr.pipeline.Producer;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Candidate edges between two vertices: produce() waits for the next submitted pair; when the aspect
 * "candidates" has no edge from the first to the second, it adds one (undirected, weights 1) and
 * produces nothing, otherwise it produces that edge, whose weights the consumer
 * (EdgeWeightAdjustmentConsumer) then increments. A pair whose ends are not both vertices is
 * passed over; pairs still queued when the pipeline stops are dropped.
 */
public class AddOrIncrementCandidateProducer implements Producer<Integer> {
	/** The aspect of the candidate edges. */
	static final String ASPECT = "candidates";

	private final NodeRepository nodeRepo;
	private final EdgeRepository edgeRepo;
	private final BlockingQueue<Pair<Integer, Integer>> pairs = new LinkedBlockingQueue<Pair<Integer, Integer>>();

	public AddOrIncrementCandidateProducer(NodeRepository nodeRepo, EdgeRepository edgeRepo) {
		this.nodeRepo = nodeRepo;
		this.edgeRepo = edgeRepo;
	}

	/** Queues the candidate edge from node1 to node2. */
	public void submit(int node1, int node2) {
		pairs.add(Pair.of(node1, node2));
	}

	@Override
	public void init() {
	}

	@Override
	public Collection<Integer> produce() throws Exception {
		Pair<Integer, Integer> pair = pairs.take();
		if (null == nodeRepo.getVertex(pair.getLeft()) || null == nodeRepo.getVertex(pair.getRight())) {
			System.out.println("[DEBUG] No candidate edge between " + pair + ": not both vertices");
			return Collections.emptyList();
		}
		EdgeData edge = new EdgeData(-1, pair.getLeft(), pair.getRight(), EdgeDirection.NO_DIRECTION);
		edge.set("parent_weight", 1);
		edge.set("child_weight", 1);
		// increments of 0: an existing edge is only found, and goes to the consumer
		Pair<Integer, Boolean> added = edgeRepo.addOrIncrementEdge(ASPECT, edge, 0, 0);
		if (added.getRight() || added.getLeft() < 0) {
			return Collections.emptyList();
		}
		return Collections.singletonList(added.getLeft());
	}

	@Override
	public void cleanup() {
	}
}
