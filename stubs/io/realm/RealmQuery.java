// Stand-in for Realm's RealmQuery (io.realm.RealmQuery): a list
// of field conditions, checked by reflection against every stored record of the queried class.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {

	private final Class<E> clazz;
	private final List<Object[]> conditions = new ArrayList<>();

	RealmQuery(Class<E> clazz) {
		this.clazz = clazz;
	}

	public RealmQuery<E> equalTo(String fieldName, long value) {
		addCondition(fieldName, value);
		return this;
	}

	/** Only Case.SENSITIVE exists, so texts must match exactly. */
	public RealmQuery<E> equalTo(String fieldName, String value, Case casing) {
		addCondition(fieldName, value);
		return this;
	}

	public long count() {
		return findAll().size();
	}

	public RealmResults<E> findAll() {
		RealmResults<E> results = new RealmResults<>();
		synchronized (Realm.lock) {
			for (Object record : Realm.table(clazz)) {
				if (matches(record)) {
					results.add(clazz.cast(record));
				}
			}
		}
		return results;
	}

	public E findFirst() {
		RealmResults<E> results = findAll();
		return results.isEmpty() ? null : results.get(0);
	}

	private void addCondition(String fieldName, Object value) {
		conditions.add(new Object[] {fieldName, value});
	}

	/** Numbers compare by value whatever their width (a byte field can be queried with a long). */
	private boolean matches(Object record) {
		for (Object[] condition : conditions) {
			Object actual = read(record, (String) condition[0]);
			Object expected = condition[1];
			if (actual instanceof Number && expected instanceof Number) {
				if (((Number) actual).longValue() != ((Number) expected).longValue()) {
					return false;
				}
			} else if (actual == null ? expected != null : !actual.equals(expected)) {
				return false;
			}
		}
		return true;
	}

	private static Object read(Object record, String fieldName) {
		for (Class<?> c = record.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(fieldName);
				field.setAccessible(true);
				return field.get(record);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No field " + fieldName + " in " + record.getClass().getName());
	}
}
