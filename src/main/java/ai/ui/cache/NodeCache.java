package ai.ui.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The JSON of UiService.getAllNodeInfo, one per category, kept in memory and shared by every
 * instance; null when nothing is kept for the category.
 */
public class NodeCache {
	private static final Map<String, String> allNodeInfos = Collections.synchronizedMap(new HashMap<String, String>());

	public String getAllNodeInfos(String category) {
		return allNodeInfos.get(category);
	}

	public void putAllNodeInfos(String category, String json) {
		allNodeInfos.put(category, json);
	}

	public void removeAll() {
		allNodeInfos.clear();
	}
}
