/*
 * Abbreviation strategy: shortens a value and may read other columns of the current result row.
 */
package ai.client.migrate.abbr;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface Abbreviator {
	String abbreviate(String value, ResultSet supplimentary) throws SQLException;
}
