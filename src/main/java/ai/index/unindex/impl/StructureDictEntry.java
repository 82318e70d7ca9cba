package ai.index.unindex.impl;

/**
 * An entry of the structure dictionary ai_dict_struct.
 */
public class StructureDictEntry {
	private int did;
	private String structEncoding;

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getStructEncoding() {
		return structEncoding;
	}

	public void setStructEncoding(String structEncoding) {
		this.structEncoding = structEncoding;
	}
}
