package belnorix.model.validator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Field rules for objects of type T. Subclasses register rules in their constructor with
 * {@link #addValidator(String, Rule)}; {@link #validate(Object)} runs them all in registration
 * order and {@link #getErrors()} then holds field to message for every field that failed.
 */
public class BaseValidator<T> {

	/**
	 * One check: returns null (or a valid result) when it passes, or a failed result.
	 */
	@FunctionalInterface
	public interface Rule<T> {
		ValidatorResult validate(T obj);
	}

	private record Entry<T>(String field, Rule<T> rule) {
	}

	private final List<Entry<T>> rules = new ArrayList<>();

	private Map<String, String> errors = new LinkedHashMap<>();

	/**
	 * Registers a rule for a field. A null rule means the field is accepted as it is. A field may
	 * be registered several times; every registration is kept and run.
	 */
	public void addValidator(String field, Rule<T> rule) {
		rules.add(new Entry<>(field, rule));
	}

	/**
	 * Runs every rule (rules have side effects callers rely on, so all run even after a failure).
	 * A field that fails more than once keeps its first message. True when nothing failed.
	 */
	public boolean validate(T obj) {
		errors = new LinkedHashMap<>();
		for (Entry<T> e : rules) {
			if (e.rule() == null) {
				continue;
			}
			ValidatorResult r = e.rule().validate(obj);
			if (r != null && !r.isValid()) {
				errors.putIfAbsent(e.field(), r.getMessage());
			}
		}
		return errors.isEmpty();
	}

	/**
	 * Field to message of the failures of the last {@link #validate(Object)}; empty before.
	 */
	public Map<String, String> getErrors() {
		return errors;
	}
}
