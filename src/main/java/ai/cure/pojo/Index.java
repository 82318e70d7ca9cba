/*
 * Holds ten string fields for one index record, each with a plain getter and setter that do no
 * checks, so any field may be null. toString renders nine of them as name=value pairs in a
 * bracketed line; resourceType is not among them.
 */
package ai.cure.pojo;

public class Index {

	private String id;
	private String ename;
	private String cname;
	private String unitID;
	private String sourceTypeID;
	private String resourceType;
	private String dataTypeID;
	private String comments;
	private String indexGroup;
	private String monitorIndex;

	public String getId() {
		return id;
	}
	
	public String getMonitorIndex() {
		return monitorIndex;
	}

	public void setMonitorIndex(String monitorIndex) {
		this.monitorIndex = monitorIndex;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEname() {
		return ename;
	}

	public void setEname(String ename) {
		this.ename = ename;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public String getSourceTypeID() {
		return sourceTypeID;
	}

	public void setSourceTypeID(String sourceTypeID) {
		this.sourceTypeID = sourceTypeID;
	}

	public String getDataTypeID() {
		return dataTypeID;
	}

	public void setDataTypeID(String dataTypeID) {
		this.dataTypeID = dataTypeID;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public String getIndexGroup() {
		return indexGroup;
	}

	public void setIndexGroup(String indexGroup) {
		this.indexGroup = indexGroup;
	}

	/**
	 * A null field prints as the text null, because string concatenation converts it, so the
	 * output cannot tell a null field from one holding the literal text "null".
	 */
	@Override
	public String toString() {
		return "Index [id=" + id + ", ename=" + ename +
				", cname=" + cname + ", unitID=" + unitID +
				", sourceTypeID=" + sourceTypeID + ", dataTypeID=" +
				dataTypeID + ", comments=" + comments + ", indexGroup=" +
				indexGroup + ", monitorIndex=" + monitorIndex + "]";

	}

	/**
	 * These accessors follow the same pattern as the others and play no part in toString.
	 */
	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

}
