package belnorix.exception;

/**
 * An object or the program is not in the state an action needs.
 */
public class InvalidStateException extends JTBException {

	private static final long serialVersionUID = 1L;

	public InvalidStateException(String message) {
		super(message);
	}
}
