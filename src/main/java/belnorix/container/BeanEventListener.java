package belnorix.container;

/**
 * A bean that the container starts: {@link #init()} runs once, right after the bean is made and
 * its properties are set.
 */
public interface BeanEventListener {

	void init() throws Exception;
}
