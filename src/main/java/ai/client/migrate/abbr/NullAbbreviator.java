/*
 * Returns the value unchanged and never reads the result row.
 */
package ai.client.migrate.abbr;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NullAbbreviator implements Abbreviator {
	@Override
	public String abbreviate(String value, ResultSet supplimentary) throws SQLException {
		return value;
	}
}
