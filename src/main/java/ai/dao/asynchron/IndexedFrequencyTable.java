package ai.dao.asynchron;

import java.util.List;
import java.util.Map;

/**
 * A frequency table whose entries are looked up by their text.
 */
public interface IndexedFrequencyTable<T> {

	/** The frequency of each of the texts that the table holds; texts it does not hold are left out. */
	Map<String, T> getFrequency(List<String> texts);
}
