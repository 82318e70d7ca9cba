package ai.utils;

import java.util.List;

import com.google.gson.Gson;

/**
 * JsonTool
 * <p>
 * Turns lists into the strings the UI services return.
 * </p>
 */
public class JsonTool {

	private static final Gson gson = new Gson();

	/** The list (of beans or strings) as a JSON array. */
	public static String list2json(List<?> list) {
		return gson.toJson(list);
	}

	/**
	 * The strings joined by "_", e.g. ["id", "name"] gives "id_name"; an empty list gives "".
	 * SandboxService splits UniService.getFieldName's answer on "_".
	 */
	public static String list2str(List<String> list) {
		return String.join("_", list);
	}
}
