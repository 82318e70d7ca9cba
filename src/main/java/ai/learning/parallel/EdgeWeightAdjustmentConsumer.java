package ai.learning.parallel;

import ai.dao.store.EdgeRepository;
import ai.mr.pipeline.Consumer;

/**
 * The consumer of the edge pipeline: adds 1 to both weights of each edge it takes (an eid no
 * longer indexed is passed over).
 */
public class EdgeWeightAdjustmentConsumer implements Consumer<Integer> {
	private final EdgeRepository edgeRepo;

	public EdgeWeightAdjustmentConsumer(EdgeRepository edgeRepo) {
		this.edgeRepo = edgeRepo;
	}

	@Override
	public void init() {
	}

	@Override
	public void consume(Integer eid) throws Exception {
		edgeRepo.incrementEdge(eid, 1, 1);
	}

	@Override
	public void cleanup() {
	}
}
