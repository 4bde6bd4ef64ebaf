// Stand-in for Realm's io.realm.Case: how text conditions compare. Only the case-sensitive mode is used.
package io.realm;

public enum Case {
	SENSITIVE
}
