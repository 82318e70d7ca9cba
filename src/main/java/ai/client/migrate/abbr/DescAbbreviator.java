/*
 * Passes descriptions through StringUtils.abbreviate with limit 500 and ignores the row.
 */
package ai.client.migrate.abbr;

import ai.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DescAbbreviator implements Abbreviator {
	@Override
	public String abbreviate(String value, ResultSet supplimentary) throws SQLException {
		return StringUtils.abbreviate(value, 500);
	}

}
