package ai.index.unindex.impl;

import java.util.List;

/**
 * An entry of the structure dictionary ai_dict_struct.
 */
public class StructureDictEntry {
	private int did;
	private String structEncoding;
	private String fullText;
	private int bracketID;
	private List<Integer> edges;
	private List<Integer> nodes;
	private String symbol;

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

	public String getFullText() {
		return fullText;
	}

	public void setFullText(String fullText) {
		this.fullText = fullText;
	}

	/** The id of the structure's bracket (StructBracketDao), 0 for none. */
	public int getBracketID() {
		return bracketID;
	}

	public void setBracketID(int bracketID) {
		this.bracketID = bracketID;
	}

	/** The eids of the structure's edges. */
	public List<Integer> getEdges() {
		return edges;
	}

	public void setEdges(List<Integer> edges) {
		this.edges = edges;
	}

	/** The uids of the structure's nodes. */
	public List<Integer> getNodes() {
		return nodes;
	}

	public void setNodes(List<Integer> nodes) {
		this.nodes = nodes;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}
}
