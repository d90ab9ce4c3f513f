package belnorix.exception;

/**
 * The user has no access to the object or action.
 */
public class AuthorizationException extends JTBException {

	private static final long serialVersionUID = 1L;

	public AuthorizationException(String message) {
		super(message);
	}
}
