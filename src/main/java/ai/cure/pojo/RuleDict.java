package ai.cure.pojo;

/**
 * An entry (id, name) of a cure-rule dictionary: ai_misc_rule_cure_comparer or ai_misc_rule_cure_unit.
 */
public class RuleDict {

	private final String id;
	private final String name;

	public RuleDict(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
