package belnorix.exception;

/**
 * A file or folder could not be found, read or made.
 */
public class FileException extends InvalidStateException {

	private static final long serialVersionUID = 1L;

	public FileException(String message) {
		super(message);
	}
}
