package ai.dao.joins;

import java.sql.SQLException;
import java.util.List;

/**
 * The stored brackets: the bracket encodings of the structures of each dimension, each with an id.
 */
public interface BracketDao {

	/** Stores the brackets of the dimension that are not stored yet; stored ones keep their ids. */
	void setBrackets(int dimension, List<String> brackets) throws SQLException;

	/** The brackets of the dimension, by id. */
	List<String> getBrackets(int dimension) throws SQLException;

	/** The id of the bracket, -1 when it is not stored. */
	int findByBracket(String bracket) throws SQLException;
}
