package ai.dao.joins;

import java.util.Collection;
import java.util.Map;

/**
 * Factors that weigh the evidence for a part of a tree, by key.
 */
public interface FactorsDao {

	/** key -> factor of each of the keys the DAO knows; the others are left out. */
	Map<String, Double> getFactors(Collection<String> keys);
}
