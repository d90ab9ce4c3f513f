package itx.erp.exception;

import belnorix.exception.JTBException;

/**
 * A requested record does not exist, e.g. an unknown id or template code.
 */
public class ObjectNotFoundException extends JTBException {

	private static final long serialVersionUID = 1L;

	public ObjectNotFoundException(String message) {
		super(message);
	}
}
