package ai.client.impl;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AI服务的调用端类 在本进程内调用服务类的方法
 */
public class AiServiceCallByLocal {

	private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

	/**
	 * Calls the method of the service that the URL's last path segment or the class name names (a
	 * simple name is looked up in ai.service), converting the arguments to the method's parameter
	 * types and its result to strings.
	 * 
	 * @return 解析后的返回值，出错时为null
	 */
	public static String[] callWSByLocal(String urlOrClassName, String method, Object[] args) {
		String name = urlOrClassName.replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.indexOf('.') == -1) {
			name = "ai.service." + name;
		}
		int count = args == null ? 0 : args.length;
		try {
			Object service = services.get(name);
			if (service == null) {
				service = Class.forName(name).getDeclaredConstructor().newInstance();
				services.put(name, service);
			}
			for (Method m : service.getClass().getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == count) {
					Class<?>[] types = m.getParameterTypes();
					Object[] values = new Object[count];
					for (int i = 0; i < count; i++) {
						values[i] = convert(args[i], types[i]);
					}
					return toStrings(m.invoke(service, values));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private static Object convert(Object arg, Class<?> type) {
		if (arg == null || type.isInstance(arg)) {
			return arg;
		}
		String text = String.valueOf(arg);
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == String[].class) {
			return new String[] { text };
		}
		return text;
	}

	private static String[] toStrings(Object result) {
		if (result == null) {
			return new String[0];
		}
		if (result.getClass().isArray()) {
			String[] values = new String[Array.getLength(result)];
			for (int i = 0; i < values.length; i++) {
				values[i] = String.valueOf(Array.get(result, i));
			}
			return values;
		}
		return new String[] { String.valueOf(result) };
	}
}
