package ai.dao.joins;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A FactorsDao that keeps every factor the given one gave, for the life of the object, and asks it
 * only for the keys not seen yet. Safe for several threads.
 */
public class NodeCachingFactorsDao implements FactorsDao {

	private final FactorsDao dao;

	private final Map<String, Double> cache = new ConcurrentHashMap<String, Double>();

	public NodeCachingFactorsDao(FactorsDao dao) {
		this.dao = dao;
	}

	public Map<String, Double> getFactors(Collection<String> keys) {
		Map<String, Double> factors = new HashMap<String, Double>();
		List<String> missing = new ArrayList<String>();
		for (String key : keys) {
			Double factor = cache.get(key);
			if (factor != null) {
				factors.put(key, factor);
			} else {
				missing.add(key);
			}
		}
		if (!missing.isEmpty()) {
			Map<String, Double> read = dao.getFactors(missing);
			cache.putAll(read);
			factors.putAll(read);
		}
		return factors;
	}
}
