package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * A frequency table whose entries are looked up by their text.
 */
public interface IndexedFrequencyTable<T> extends FrequencyTable<T> {

	/** The frequency of each of the texts that the table holds; texts it does not hold are left out. */
	Map<String, T> getFrequency(List<String> texts);

	/**
	 * Adds each value to the frequency of its text (a text not held yet is added with it), on the
	 * caller's connection: the caller commits or rolls back.
	 */
	void incrementTableWithIdx(Map<String, T> increments, IConn conn) throws SQLException;

	/** As a FrequencyTable, an indexed table is incremented with incrementTableWithIdx. */
	@Override
	default void incrementTable(Map<String, T> increments, IConn conn) throws SQLException {
		incrementTableWithIdx(increments, conn);
	}
}
