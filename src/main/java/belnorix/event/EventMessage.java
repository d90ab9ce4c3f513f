package belnorix.event;

import java.util.HashMap;
import java.util.Map;

/**
 * A named message with free properties. {@link MessageBus#sendMessage(String, Object)} puts its
 * value under the property "value".
 */
public class EventMessage {

	protected String message;
	protected Map<String, Object> props = new HashMap<>();

	public EventMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/** Null when the property is not set. */
	public Object getProp(String name) {
		return props.get(name);
	}

	public void setProp(String name, Object value) {
		props.put(name, value);
	}
}
