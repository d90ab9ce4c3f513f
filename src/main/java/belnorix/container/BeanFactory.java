package belnorix.container;

/**
 * A bean definition whose class implements this interface stands for the object that
 * {@link #createObject()} returns.
 */
public interface BeanFactory {

	Object createObject() throws Exception;
}
