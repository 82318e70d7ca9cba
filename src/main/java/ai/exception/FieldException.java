package ai.exception;

/**
 * Checked exception for a field that cannot be stored or read (callers declare and catch it).
 */
public class FieldException extends Exception {

	private static final long serialVersionUID = 1L;

	public FieldException(String message) {
		super(message);
	}
}
