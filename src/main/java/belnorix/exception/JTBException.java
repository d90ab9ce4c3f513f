package belnorix.exception;

/**
 * Root of the checked framework exceptions.
 */
public class JTBException extends Exception {

	private static final long serialVersionUID = 1L;

	public JTBException(String message) {
		super(message);
	}

	public JTBException(String message, Throwable cause) {
		super(message, cause);
	}
}
