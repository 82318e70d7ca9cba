package ai.ui;

import java.util.Objects;

/**
 * An edge as the graph UI shows it: parent uid, child uid and the aspect (sub_id) it belongs to.
 * Equal edges (same ends, same aspect) count once in a set.
 */
public class Edge {
	private final int parrentID;
	private final int childID;
	private final int apsID;

	public Edge(int parrentID, int childID, int apsID) {
		this.parrentID = parrentID;
		this.childID = childID;
		this.apsID = apsID;
	}

	public int getParrentID() {
		return parrentID;
	}

	public int getChildID() {
		return childID;
	}

	public int getApsID() {
		return apsID;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Edge)) {
			return false;
		}
		final Edge e = (Edge) o;
		return parrentID == e.parrentID && childID == e.childID && apsID == e.apsID;
	}

	@Override
	public int hashCode() {
		return Objects.hash(parrentID, childID, apsID);
	}
}
