package ai.learning.bean;

/**
 * A bean kept as a row of a table: read by its id or parsed from its text.
 */
public abstract class TableBean<T> {

	public abstract TableBean<T> get(long did);

	public abstract TableBean<T> stringTo(String str);
}
