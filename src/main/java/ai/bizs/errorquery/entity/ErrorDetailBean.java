/*
 * A plain data holder where every field is a String except detailsId (long) and error_compoid
 * (int); Lombok's @Getter and @Setter generate one accessor pair per field.
 */
package ai.bizs.errorquery.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * 错误详细信息（ld_error_details 的一行）
 */
@Getter
@Setter
public class ErrorDetailBean {
	private long detailsId;
	private String error_number;
	// full_error_id
	private String errorId;
	/**
	 * Lombok keeps the underscore in the accessor names, so this field is read and written through
	 * getError_compoid and setError_compoid.
	 */
	private int error_compoid;
	private String errorTitle;
	private String cause;
	private String action;
	private String solution;
	private String description;
	private String changes;
	// Symptoms
	private String cymptoms;
	private String errormessage;
	private String eventid;
	private String impact;
	private String explanation;
	private String keywords;
	private String level;
	private String note;
	private String purpose;
	// Reason
	private String reasion;
	// Refer
	private String reference;
	private String remark;
	private String scope;
	private String seeAlso;
	private String severity;
	private String source;
	private String sqlcode;
	private String type;
	private String versions;
	private String warning;
	private String response;
	private String sqlstat;
	private String determination;
}
