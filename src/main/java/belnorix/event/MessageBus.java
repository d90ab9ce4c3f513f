package belnorix.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application-wide publish/subscribe bus. Delivery is synchronous, on the sender's thread, to every
 * subscriber in subscription order. Subscribers may subscribe or unsubscribe (also themselves)
 * while a message is being delivered: each delivery walks a snapshot of the subscriber list.
 */
public class MessageBus {

	private static final MessageBus instance = new MessageBus();

	private final List<MessageSubscriber> subscribers = new CopyOnWriteArrayList<>();

	public static MessageBus getInstance() {
		return instance;
	}

	public void subscribe(MessageSubscriber subscriber) {
		subscribers.add(subscriber);
	}

	public void unsubscribe(MessageSubscriber subscriber) {
		subscribers.remove(subscriber);
	}

	/**
	 * Sends an EventMessage named name with the value under property "value".
	 */
	public void sendMessage(String name, Object value) {
		EventMessage msg = new EventMessage(name);
		msg.setProp("value", value);
		sendMessage(msg);
	}

	/**
	 * Delivers the message to every subscriber. A runtime exception thrown by one subscriber is
	 * printed and does not stop delivery to the others.
	 */
	public void sendMessage(EventMessage msg) {
		for (MessageSubscriber s : subscribers) {
			try {
				s.message(msg);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}
}
