package belnorix.container;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import belnorix.exception.ContainerException;

/**
 * Bean container, filled from one or more beans files read in turn:
 * <pre>
 * &lt;beans&gt;
 *   &lt;property name="publicAppName" value="..."/&gt;
 *   &lt;bean id="userService" class="itx.erp.base.service.UserService" autostart="false"&gt;
 *     &lt;property name="connection" ref="connection"/&gt;
 *     &lt;property name="pageSize" value="15"/&gt;
 *   &lt;/bean&gt;
 * &lt;/beans&gt;
 * </pre>
 * Beans are singletons, made on first use. Properties are set through their setters, as a
 * reference to another bean or as a plain value. A bean whose class is a {@link BeanFactory}
 * stands for the object its createObject returns; a {@link BeanEventListener} gets init() once
 * its properties are set.
 */
public class ObjectContainer {

	/** The shared container. */
	public static ObjectContainer instance = null;

	protected static class BeanDefinition {
		String id;
		String className;
		boolean autostart;
		List<String[]> properties = new ArrayList<>(); // name, ref, value
	}

	protected Map<String, BeanDefinition> definitions = new LinkedHashMap<>();
	protected Map<String, Object> beans = new HashMap<>();
	protected Map<String, String> properties = new HashMap<>();

	/**
	 * Reads one beans file into this container; its beans stand beside those read before.
	 */
	public void parseXml(InputStream is) throws ContainerException {
		if (is == null) {
			throw new ContainerException("Beans file not found");
		}
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		} catch (Exception ex) {
			throw new ContainerException("Unable to read beans file: " + ex.getMessage(), ex);
		}
		for (Element el : children(root)) {
			if ("property".equals(el.getTagName())) {
				properties.put(el.getAttribute("name"), el.getAttribute("value"));
			} else if ("bean".equals(el.getTagName())) {
				BeanDefinition bd = new BeanDefinition();
				bd.id = el.getAttribute("id");
				bd.className = el.getAttribute("class");
				bd.autostart = "true".equals(el.getAttribute("autostart"));
				for (Element p : children(el)) {
					bd.properties.add(new String[] { p.getAttribute("name"),
							p.hasAttribute("ref") ? p.getAttribute("ref") : null, p.getAttribute("value") });
				}
				definitions.put(bd.id, bd);
			}
		}
	}

	protected static List<Element> children(Element parent) {
		List<Element> l = new ArrayList<>();
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				l.add((Element) nl.item(i));
			}
		}
		return l;
	}

	/**
	 * A container property; null when unset.
	 */
	public String getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Hands the container an object made elsewhere, as bean id.
	 */
	public synchronized void setBean(String id, Object bean) {
		beans.put(id, bean);
	}

	public synchronized Object getBean(String id) throws ContainerException {
		if (beans.containsKey(id)) {
			return beans.get(id);
		}
		BeanDefinition bd = definitions.get(id);
		if (bd == null) {
			throw new ContainerException("No bean: " + id);
		}
		try {
			Object bean = Class.forName(bd.className).getDeclaredConstructor().newInstance();
			beans.put(id, bean);
			for (String[] p : bd.properties) {
				setProperty(bean, p[0], p[1] != null ? getBean(p[1]) : p[2]);
			}
			if (bean instanceof BeanFactory) {
				bean = ((BeanFactory) bean).createObject();
				beans.put(id, bean);
			}
			if (bean instanceof BeanEventListener) {
				((BeanEventListener) bean).init();
			}
			return bean;
		} catch (Exception ex) {
			beans.remove(id);
			Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
			if (cause instanceof ContainerException) {
				throw (ContainerException) cause;
			}
			throw new ContainerException("Unable to create bean " + id + ": " + cause, cause);
		}
	}

	protected void setProperty(Object bean, String name, Object value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method m : bean.getClass().getMethods()) {
			if (!m.getName().equals(setter) || m.getParameterCount() != 1) {
				continue;
			}
			Class<?> type = m.getParameterTypes()[0];
			Object arg = value;
			if (value instanceof String && type != String.class && !type.isInstance(value)) {
				String s = (String) value;
				if (type == int.class || type == Integer.class) {
					arg = Integer.valueOf(s);
				} else if (type == boolean.class || type == Boolean.class) {
					arg = "true".equals(s) || "1".equals(s);
				} else {
					continue;
				}
			} else if (value != null && !type.isInstance(value)) {
				continue;
			}
			m.invoke(bean, arg);
			return;
		}
		throw new ContainerException("No setter " + setter + " on " + bean.getClass().getName());
	}

	/**
	 * Makes the beans marked autostart; those that are a {@link BeanEventListener} are started.
	 */
	public void doAutostart() throws ContainerException {
		for (BeanDefinition bd : new ArrayList<>(definitions.values())) {
			if (bd.autostart) {
				getBean(bd.id);
			}
		}
	}
}
