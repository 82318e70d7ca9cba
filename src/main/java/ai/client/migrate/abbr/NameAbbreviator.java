/*
 * Keeps the text before the first dot, abbreviated to 40 if longer, then appends "_" and the row's
 * details_id, e.g. "disk.fail" with 7 becomes "disk_7".
 */
package ai.client.migrate.abbr;

import ai.utils.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;

public class NameAbbreviator implements Abbreviator {
	@Override
	public String abbreviate(String value, ResultSet supplimentary) throws SQLException {
		StringBuilder sb = new StringBuilder();
		int index = value.indexOf(".");
		if (index != -1) {
			value = value.substring(0, index);
		}
		if (value.length() > 40) {
			value = StringUtils.abbreviate(value, 40);
		}
		sb.append(value).append("_").append(supplimentary.getInt("details_id"));
		return sb.toString();
	}

}
