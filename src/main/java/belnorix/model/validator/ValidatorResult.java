package belnorix.model.validator;

/**
 * Outcome of one validation rule: valid or not, with a message for the client.
 */
public class ValidatorResult {

	protected boolean valid;
	protected String message;

	public ValidatorResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}
