package ai.exception;

/**
 * Checked exception for a collection too small (or of the wrong size) to go on with.
 */
public class SizeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SizeException(String message) {
		super(message);
	}
}
