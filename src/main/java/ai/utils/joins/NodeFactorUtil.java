package ai.utils.joins;

import ai.dao.joins.StructBracketDao;

/**
 * Counts of the factors of the structures.
 */
public class NodeFactorUtil {

	/**
	 * The number of factors of the stored structure brackets of the dimension
	 * (StructureUtil.generateFactorsFor).
	 */
	public static int size(int dimension) {
		return StructureUtil.generateFactorsFor(dimension, new StructBracketDao()).size();
	}
}
