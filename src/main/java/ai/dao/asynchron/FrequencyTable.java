package ai.dao.asynchron;

import ai.dao.IConn;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Frequencies of texts, kept in a database.
 */
public interface FrequencyTable<T> {

	/** The frequency of each of the texts that the table holds; texts it does not hold are left out. */
	Map<String, T> getFrequency(List<String> texts);

	/**
	 * Adds each value to the frequency of its text (a text not held yet is added with it), on the
	 * caller's connection to the table's database: the caller commits or rolls back.
	 */
	void incrementTable(Map<String, T> increments, IConn conn) throws SQLException;
}
