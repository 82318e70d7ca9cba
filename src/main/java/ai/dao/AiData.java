package ai.dao;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Data of a vertex or an edge: its type (the node table or aspect it belongs to) and its attributes.
 */
public abstract class AiData {
	private String type;
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public void set(String name, Object value) {
		attributes.put(name, value);
	}

	public Object get(String name) {
		return attributes.get(name);
	}

	/**
	 * The attribute as the given type; a text value is parsed for a number type.
	 */
	public <T> T get(String name, Class<T> type) {
		Object value = attributes.get(name);
		if (value == null || type.isInstance(value)) {
			return type.cast(value);
		}
		String text = value.toString();
		if (type == Integer.class) {
			return type.cast(Integer.valueOf(text));
		} else if (type == Double.class) {
			return type.cast(Double.valueOf(text));
		} else if (type == Long.class) {
			return type.cast(Long.valueOf(text));
		}
		return type.cast(text);
	}
}
