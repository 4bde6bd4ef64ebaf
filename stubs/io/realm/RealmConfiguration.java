// Stand-in for Realm's RealmConfiguration and its Builder, whose fields App.onCreate sets directly.
package io.realm;

public final class RealmConfiguration {

	final String name = "default.realm";
	final long schemaVersion;
	final boolean deleteIfMigrationNeeded;

	RealmConfiguration(long schemaVersion, boolean deleteIfMigrationNeeded) {
		this.schemaVersion = schemaVersion;
		this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
	}

	public static final class Builder {
		/** Asset file to start from; the app never sets one. */
		public String assetFilePath;
		public long schemaVersion;
		/** Deletes the stored data when its schema version differs. */
		public boolean deleteRealmIfMigrationNeeded;

		public RealmConfiguration build() {
			return new RealmConfiguration(schemaVersion, deleteRealmIfMigrationNeeded);
		}
	}
}
