package ai.simulate.localtree;

import ai.dao.asynchron.StructProbEntry;
import ai.utils.LinkedTree;
import ai.utils.NodeConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * Finds the structures (trees of node uids, see ai.learn.struct.StructEncodingTree) that the items
 * of a text, e.g. the substituted sentences of an article, most probably stand for.
 */
public interface LocalTreeFinder<T> {

	/**
	 * One entry per item, in the order of the items (a List): the structure found for it, or an
	 * entry without encoding when none was found.
	 * 
	 * @param weights the weight of each item among the items (e.g. how often it occurred), in the
	 *            same order
	 */
	Collection<? extends StructProbEntry> findTrees(List<T> items, List<Double> weights) throws IOException;

	/**
	 * The most probable structure of each item for which one is found, in the order of the items,
	 * the nodes of an item told by the converter.
	 */
	Collection<LinkedTree> findTrees(List<T> items, NodeConverter<T> converter) throws IOException;

	/** The structures found for the items, each item weighing the same. */
	Collection<StructProbEntry> findTrees(List<T> items) throws IOException;

	/**
	 * The probability of the structure given its nodes; 0 when it is not known (or on an error,
	 * printed).
	 */
	double findFrequency(String encoding);
}
