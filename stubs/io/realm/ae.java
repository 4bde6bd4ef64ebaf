// Stand-in for Realm's RealmConfiguration (obfuscated io.realm.ae) and its Builder (ae.a_2), whose
// fields App.onCreate sets directly: a = asset file path, b = schema version, c = delete the
// stored data when its schema version differs (deleteRealmIfMigrationNeeded).
package io.realm;

public final class ae {

	final String name = "default.realm";
	final long schemaVersion;
	final boolean deleteIfMigrationNeeded;

	ae(long schemaVersion, boolean deleteIfMigrationNeeded) {
		this.schemaVersion = schemaVersion;
		this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
	}

	public static final class a_2 {
		/** Asset file to start from; the app never sets one. */
		public String a;
		public long b;
		public boolean c;

		/** build() */
		public ae a() {
			return new ae(b, c);
		}
	}
}
