package ai.index.unindex.impl;

/**
 * One row of the node hash ai_unindex_hash: the plain text of a node, hybrid or set and its brief
 * encoding, the comma-separated uids whose plain texts, concatenated, make it.
 */
public class UniHashEntry {
	private final int uid;
	private final String plainText;
	private final String briefEncoding;

	public UniHashEntry(int uid, String plainText, String briefEncoding) {
		this.uid = uid;
		this.plainText = plainText;
		this.briefEncoding = briefEncoding;
	}

	public int getUid() {
		return uid;
	}

	public String getPlainText() {
		return plainText;
	}

	public String getBriefEncoding() {
		return briefEncoding;
	}
}
