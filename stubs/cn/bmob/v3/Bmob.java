/*
 * Keeps every app's installation rows in one static map and copies them to and from objects by
 * reflection over their instance fields. Nothing goes over the network, unlike the SDK, which
 * keeps rows in the Bmob cloud.
 */
package cn.bmob.v3;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's entry point and its cloud: the installation table of each app, held in
 * this process. A row maps column names to values; the columns of an object are its fields and
 * those of its superclasses.
 */
public class Bmob {

	private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<String, Map<String, Map<String, Object>>>();
	/** The app whose table the later calls use. */
	static String appId;

	public static void initialize(Context context, String appId) {
		Bmob.appId = appId;
	}

	/** The rows of the app's installation table, by installationId. */
	static Map<String, Map<String, Object>> table() {
		return TABLES.computeIfAbsent(appId, app -> new LinkedHashMap<String, Map<String, Object>>());
	}

	/** Writes the object's fields into the row of that id, keeping the row's other columns. */
	static void write(String id, Object object) {
		Map<String, Object> row = table().computeIfAbsent(id, key -> new HashMap<String, Object>());
		try {
			for (Field field : columns(object)) {
				row.put(field.getName(), copy(field.get(object)));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets the object's fields from the row's columns of the same names. */
	static <T> T read(Map<String, Object> row, T object) {
		try {
			for (Field field : columns(object)) {
				if (row.containsKey(field.getName())) {
					field.set(object, copy(row.get(field.getName())));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return object;
	}

	private static List<Field> columns(Object object) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> type = object.getClass(); type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers())) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	/** A list column is copied, so that an object changes the table only when it is saved. */
	private static Object copy(Object value) {
		return value instanceof List ? new ArrayList<Object>((List<?>) value) : value;
	}

}
