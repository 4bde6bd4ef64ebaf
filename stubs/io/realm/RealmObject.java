// Stand-in for Realm's io.realm.RealmObject: the base of the app's stored records. The store keeps
// records as plain objects and saves them with Java serialization, so they are Serializable.
package io.realm;

import java.io.Serializable;

public abstract class RealmObject implements Serializable {
}
