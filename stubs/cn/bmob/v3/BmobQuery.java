/*
 * Conditions are predicates ANDed over every row of the current app's table. findObjects runs
 * synchronously, builds each object through its Context constructor, and reports reflection
 * failures as error 9015.
 */
package cn.bmob.v3;

import android.content.Context;

import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the SDK's query on the app's installation table: the rows that meet every condition.
 */
public class BmobQuery<T> {

	private final List<Predicate<Map<String, Object>>> conditions = new ArrayList<Predicate<Map<String, Object>>>();

	public void addWhereEqualTo(final String key, final Object value) {
		conditions.add(row -> value.equals(row.get(key)));
	}

	/** Rows whose point lies within that great-circle distance. */
	public void addWhereWithinKilometers(final String key, final BmobGeoPoint point, final double kilometers) {
		conditions.add(row -> row.get(key) != null && point.distanceInKilometersTo((BmobGeoPoint) row.get(key)) <= kilometers);
	}

	@SuppressWarnings("unchecked")
	public void addWhereLessThan(final String key, final Object value) {
		conditions.add(row -> row.get(key) != null && ((Comparable<Object>) row.get(key)).compareTo(value) < 0);
	}

	List<Map<String, Object>> rows() {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : Bmob.table().values()) {
			boolean holds = true;
			for (Predicate<Map<String, Object>> condition : conditions) {
				holds &= condition.test(row);
			}
			if (holds) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** Hands the listener the matching rows, each made into the type that the listener names. */
	@SuppressWarnings("unchecked")
	public void findObjects(Context context, FindListener<T> listener) {
		Class<?> type = (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		List<T> objects = new ArrayList<T>();
		try {
			Constructor<?> constructor = type.getDeclaredConstructor(Context.class);
			constructor.setAccessible(true);
			for (Map<String, Object> row : rows()) {
				objects.add(Bmob.read(row, (T) constructor.newInstance(context)));
			}
		} catch (ReflectiveOperationException e) {
			listener.onError(9015, e.toString());
			return;
		}
		listener.onSuccess(objects);
	}

}
