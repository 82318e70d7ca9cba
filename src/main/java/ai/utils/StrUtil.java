package ai.utils;

import java.util.List;

/**
 * StrUtil
 * <p>
 * String helpers for building SQL text.
 * </p>
 */
public class StrUtil {

	/** The values quoted for an SQL IN (...) list: ["a", "b'c"] gives 'a','b''c'. */
	public static String joinSQLInStr(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(value.replace("\\", "\\\\").replace("'", "''")).append('\'');
		}
		return sb.toString();
	}
}
