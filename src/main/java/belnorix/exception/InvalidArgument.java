package belnorix.exception;

/**
 * A value handed to a model or method is not allowed.
 */
public class InvalidArgument extends JTBException {

	private static final long serialVersionUID = 1L;

	public InvalidArgument(String message) {
		super(message);
	}
}
