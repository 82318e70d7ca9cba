package ai.index.subindex;

/**
 * A dictionary of the registry ai_subindex_dict.
 */
public class SubDictInfo {
	/** The group of the structure dictionary, whose entries are keyed by their did. */
	public static final String GROUP_STRUCT = "struct";
	/** The group of the word dictionaries ai_dict_&lt;alias&gt;(id, word). */
	public static final String GROUP_WORD = "word";

	private final int subid;
	private final String alias;

	public SubDictInfo(int subid, String alias) {
		this.subid = subid;
		this.alias = alias;
	}

	public int getSubid() {
		return subid;
	}

	/** GROUP_STRUCT for the structure dictionary (alias struct), GROUP_WORD for the others. */
	public String getDictGroup() {
		return GROUP_STRUCT.equalsIgnoreCase(alias) ? GROUP_STRUCT : GROUP_WORD;
	}
}
