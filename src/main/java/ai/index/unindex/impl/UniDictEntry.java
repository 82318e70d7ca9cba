package ai.index.unindex.impl;

/**
 * A row of ai_unindex_dict to add: the entry id of sub dictionary subId, with its descriptive info.
 */
public class UniDictEntry {
	private final int uid;
	private final int subId;
	private final int id;
	private String type;
	private String plainText;
	private String comment;

	/**
	 * @param uid the did to give the entry; -1 for a new one (see UniDict.addDict)
	 * @param subId the sub_id of its dictionary (ai_subindex_dict)
	 * @param id its id in the dictionary's table
	 */
	public UniDictEntry(int uid, int subId, int id) {
		this.uid = uid;
		this.subId = subId;
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public int getSubId() {
		return subId;
	}

	public int getId() {
		return id;
	}

	/** The group of its dictionary (SubDictInfo.getDictGroup). */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/** Stored as the entry's desc. */
	public String getPlainText() {
		return plainText;
	}

	public void setPlainText(String plainText) {
		this.plainText = plainText;
	}

	/** Stored as the entry's comments. */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
