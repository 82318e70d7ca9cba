package ai.dao;

/**
 * A database the program uses: its name in the code and the proxool alias of its pool.
 */
public class DBInfo {
	private final String name;
	private final String alias;

	public DBInfo(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}
}
