package ai.cure.pojo;

/**
 * A cure rule, a row of ai_misc_rule_cure: a rule index compared by a comparer with a threshold.
 * Every property may be null; Gson gives the field names as the JSON keys.
 */
public class RuleBean {

	private String id;
	private String ruleName;
	private String indexID;
	private String comparerID;
	private String threshold;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public String getComparerID() {
		return comparerID;
	}

	public void setComparerID(String comparerID) {
		this.comparerID = comparerID;
	}

	public String getThreshold() {
		return threshold;
	}

	public void setThreshold(String threshold) {
		this.threshold = threshold;
	}
}
