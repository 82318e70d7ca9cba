package ai.ui.cache;

/**
 * The JSON of UiService.getAllNodeInfo, kept in memory and shared by every instance; null when
 * nothing is kept.
 */
public class NodeCache {
	private static volatile String allNodeInfos;

	public String getAllNodeInfos() {
		return allNodeInfos;
	}

	public void putAllNodeInfos(String json) {
		allNodeInfos = json;
	}

	public void removeAll() {
		allNodeInfos = null;
	}
}
