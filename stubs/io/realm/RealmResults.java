// Stand-in for Realm's RealmResults: the records a query found, as a plain list (a snapshot, not
// a live view). Deleting removes them from the store.
package io.realm;

import java.util.ArrayList;

public final class RealmResults<E> extends ArrayList<E> {

	RealmResults() {
	}

	public boolean deleteAllFromRealm() {
		boolean deleted = !isEmpty();
		for (E record : this) {
			Realm.remove(record);
		}
		clear();
		return deleted;
	}
}
