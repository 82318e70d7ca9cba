package ai.dao.asynchron;

import java.util.List;

/**
 * A structure found for the words of a sentence: the words (dictionary ids) the structure stands
 * for, the nodes (uids) they were taken as, and the structure's kid in the structure frequency
 * table.
 */
public class WordStructProbEntry extends StructProbEntry {
	private final long kid;
	private final List<Integer> nodeSet;
	private final List<Integer> words;

	/**
	 * @param kid the kid of the encoding in the structure frequency table, -1 when it holds none
	 * @param nodeSet the uids of the structure, in the order of the text (empty when none was found)
	 * @param words the dids the nodes were taken for, in the same order
	 */
	public WordStructProbEntry(long kid, String encoding, double conditionalProb, List<Integer> nodeSet, List<Integer> words) {
		super(encoding, conditionalProb);
		this.kid = kid;
		this.nodeSet = nodeSet;
		this.words = words;
	}

	public long getKid() {
		return kid;
	}

	public List<Integer> getNodeSet() {
		return nodeSet;
	}

	public List<Integer> getWords() {
		return words;
	}
}
