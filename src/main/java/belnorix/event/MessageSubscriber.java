package belnorix.event;

/**
 * Receives every message sent on the {@link MessageBus}; filter on {@link EventMessage#getMessage()}.
 */
@FunctionalInterface
public interface MessageSubscriber {

	void message(EventMessage msg);
}
