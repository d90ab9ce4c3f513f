package belnorix.exception;

/**
 * A bean could not be made or found by the container.
 */
public class ContainerException extends JTBException {

	private static final long serialVersionUID = 1L;

	public ContainerException(String message) {
		super(message);
	}

	public ContainerException(String message, Throwable cause) {
		super(message, cause);
	}
}
