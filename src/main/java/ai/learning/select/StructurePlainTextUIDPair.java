package ai.learning.select;

/**
 * A structure written twice: over the uids of its nodes (its encoding, e.g. "11(23)(16)", as
 * LearnService.adjustStructuralEdge takes it) and over their plain texts ("学历(收入)(职业)").
 */
public class StructurePlainTextUIDPair {

	private final String fullUidEncoding;
	private final String plainTextEncoding;

	public StructurePlainTextUIDPair(String fullUidEncoding, String plainTextEncoding) {
		this.fullUidEncoding = fullUidEncoding;
		this.plainTextEncoding = plainTextEncoding;
	}

	public String getFullUidEncoding() {
		return fullUidEncoding;
	}

	public String getPlainTextEncoding() {
		return plainTextEncoding;
	}
}
