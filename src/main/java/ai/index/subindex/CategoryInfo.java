package ai.index.subindex;

/**
 * A category (a row of ai_subindex_category), as the services give it in JSON.
 */
public class CategoryInfo {
	private int cid;
	private String name;

	public CategoryInfo(int cid, String name) {
		this.cid = cid;
		this.name = name;
	}

	public int getCid() {
		return cid;
	}

	public String getName() {
		return name;
	}
}
