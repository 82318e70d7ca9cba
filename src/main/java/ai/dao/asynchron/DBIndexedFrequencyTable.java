package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * An indexed frequency table kept in the database, read in pages.
 */
public interface DBIndexedFrequencyTable<T> extends IndexedFrequencyTable<T> {

	/** (text, key) of the rows [offset, offset + limit). */
	List<Pair<String, Long>> getAllStruct(int limit, int offset, IConn conn) throws SQLException;

	/** The key of each of the texts that the table holds; texts it does not hold are left out. */
	Map<String, Long> getKeys(List<String> texts);
}
