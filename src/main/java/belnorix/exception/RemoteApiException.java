package belnorix.exception;

/**
 * A remote service refused or failed a call.
 */
public class RemoteApiException extends JTBException {

	private static final long serialVersionUID = 1L;

	public RemoteApiException(String message) {
		super(message);
	}
}
