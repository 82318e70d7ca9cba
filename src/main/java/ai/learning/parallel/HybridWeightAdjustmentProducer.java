package ai.learning.parallel;

import ai.aspect.BaseAspect;
import ai.dao.store.EdgeRepository;
import ai.dao.store.NodeRepository;
import ai.edge.BaseEdge;
import ai.index.unindex.impl.UniHash;
import ai.index.unindex.impl.UniHashEntry;
import ai.mapping.bitmap.impl.BitGroup;
import ai.mr.pipeline.Producer;
import ai.utils.StringUtils;
import ai.vertex.BaseVertex;
import ai.vertex.node.BaseNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The edges of a vertex met again: produce() waits for the next submitted uid and produces the
 * edges, of every aspect, from the vertex to each uid of its brief encoding, whose weights the
 * consumer (EdgeWeightAdjustmentConsumer) then increments. The brief encoding is the node hash's
 * (UniHash); for a vertex the hash does not hold yet it is the members of a hybrid or set
 * (ai_bitmap_group) or the uid itself for a node (so a node's own edge to itself, if any). Uids
 * still queued when the pipeline stops are dropped.
 */
public class HybridWeightAdjustmentProducer implements Producer<Integer> {
	private final NodeRepository nodeRepo;
	private final EdgeRepository edgeRepo;
	private final UniHash uniHash;
	private final BlockingQueue<Integer> uids = new LinkedBlockingQueue<Integer>();

	public HybridWeightAdjustmentProducer(NodeRepository nodeRepo, EdgeRepository edgeRepo, UniHash uniHash) {
		this.nodeRepo = nodeRepo;
		this.edgeRepo = edgeRepo;
		this.uniHash = uniHash;
	}

	/** Queues the vertex uid for the weight increment of its edges. */
	public void submit(int uid) {
		uids.add(uid);
	}

	@Override
	public void init() {
	}

	@Override
	public Collection<Integer> produce() throws Exception {
		final int uid = uids.take();
		final Set<Integer> members = new HashSet<Integer>(briefEncoding(uid));
		final List<Integer> eids = new ArrayList<Integer>();
		if (members.isEmpty()) {
			return eids;
		}
		for (BaseEdge edge : edgeRepo.edgesRelating(uid)) {
			final BaseAspect aspect = (BaseAspect) edge;
			if (aspect.getParentUid() == uid && members.contains(aspect.getChildUid())) {
				eids.add(aspect.getUid());
			}
		}
		return eids;
	}

	private Collection<Integer> briefEncoding(int uid) throws Exception {
		final UniHashEntry entry = uniHash.findByUid(uid);
		if (null != entry && null != entry.getBriefEncoding()) {
			return StringUtils.id2IntList(entry.getBriefEncoding());
		}
		final BaseVertex vertex = nodeRepo.getVertex(uid);
		final List<Integer> self = new ArrayList<Integer>();
		if (vertex instanceof BaseNode) {
			self.add(uid);
			return self;
		}
		return null == vertex ? self : new BitGroup().getNodesByGid(uid);
	}

	@Override
	public void cleanup() {
	}
}
