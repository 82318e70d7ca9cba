package ai.edge.impl;

import ai.dao.AiData;

/**
 * Data of an edge: its ends, direction and the other columns of its aspect table (parent_weight,
 * child_weight, parent_attribute, child_attribute, comments, desc).
 */
public class EdgeData extends AiData {
	private int eid = -1;
	private int parentId;
	private int childId;
	private EdgeDirection direction = EdgeDirection.PARENT_TO_CHILD;
	/** Whether the direction was set after the edge data was made. */
	private boolean directionGiven;

	public EdgeData() {
		setType("edge");
	}

	public EdgeData(int eid, int parentId, int childId, EdgeDirection direction) {
		this();
		this.eid = eid;
		this.parentId = parentId;
		this.childId = childId;
		this.direction = direction;
	}

	public int getEid() {
		return eid;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getChildId() {
		return childId;
	}

	public void setChildId(int childId) {
		this.childId = childId;
	}

	public EdgeDirection getDirection() {
		return direction;
	}

	public void setDirection(EdgeDirection direction) {
		this.direction = direction;
		this.directionGiven = true;
	}

	public boolean isDirectionGiven() {
		return directionGiven;
	}
}
