// Stand-in for Realm's RealmQuery under its obfuscated name (io.realm.am), as reached through
// io.realm.ab.b(Class): a = equalTo(field, text, case) / count(), b = findAll(), c = findFirst().
package io.realm;

public final class am<E> extends RealmQuery<E> {

	am(Class<E> clazz) {
		super(clazz);
	}

	/** equalTo(fieldName, value, Case). Only Case.SENSITIVE exists, so texts must match exactly. */
	public am<E> a(String fieldName, String value, Case casing) {
		addCondition(fieldName, value);
		return this;
	}

	/** count() */
	public long a() {
		return count();
	}

	/** findAll() */
	public RealmResults<E> b() {
		return findAll();
	}

	/** findFirst() */
	public E c() {
		return findFirst();
	}
}
