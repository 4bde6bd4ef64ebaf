// Stand-in for Realm (io.realm.Realm): a small object store.
// Every stored record is a plain Java object kept in a table per class; queries scan the table
// and compare fields by reflection. Each committed transaction writes the whole object graph with
// Java serialization to the file named by the configuration in the app's files folder, and the
// first instance reads it back, so stored records survive a restart.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Realm {

	static final Object lock = new Object();
	static Context context;
	static RealmConfiguration configuration;
	/** Asynchronous transactions run one after another on this thread. */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();
	/** Class name -> the records of that class. Null until the file has been read. */
	static HashMap<String, ArrayList<Object>> tables;

	Realm() {
		synchronized (lock) {
			if (tables == null) {
				load();
			}
		}
	}

	/** Realm.Transaction: the body of a write transaction. */
	public interface Transaction {
		void execute(Realm realm);

		interface OnSuccess {
			void onSuccess();
		}

		interface OnError {
			void onError(Throwable error);
		}
	}

	/** The store file lives in this context's files folder, read again at the next instance. */
	public static void init(Context context) {
		Realm.context = context.getApplicationContext();
		synchronized (lock) { tables = null; }
	}

	public static void setDefaultConfiguration(RealmConfiguration configuration) {
		Realm.configuration = configuration;
	}

	public static Realm getDefaultInstance() {
		return new Realm();
	}

	public <E> RealmQuery<E> where(Class<E> clazz) {
		return new RealmQuery<>(clazz);
	}

	/** Runs the transaction under the store lock and saves. If it throws, the last saved state is restored. */
	public void executeTransaction(Transaction transaction) {
		synchronized (lock) {
			try {
				transaction.execute(this);
				save();
			} catch (RuntimeException e) {
				load();
				throw e;
			}
		}
	}

	/**
	 * The transaction runs on a background thread; the success or error callback then runs on the
	 * calling thread's looper.
	 */
	public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess, final Transaction.OnError onError) {
		Looper looper = Looper.myLooper();
		final Handler caller = new Handler(looper != null ? looper : Looper.getMainLooper());
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					new Realm().executeTransaction(transaction);
				} catch (final Throwable error) {
					caller.post(new Runnable() {
						@Override
						public void run() {
							onError.onError(error);
						}
					});
					return;
				}
				caller.post(new Runnable() {
					@Override
					public void run() {
						onSuccess.onSuccess();
					}
				});
			}
		});
	}

	/** Stores the record unless it is stored already. */
	public <E> E copyToRealmOrUpdate(E record) {
		add(record);
		return record;
	}

	/** Realm.createObject: a new record of this class, already stored. */
	public <E> E createObject(Class<E> clazz) {
		try {
			E object = clazz.getDeclaredConstructor().newInstance();
			add(object);
			return object;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
		}
	}

	/** Instances hold nothing of their own, so closing one has nothing to release. */
	public void close() {
	}

	static ArrayList<Object> table(Class<?> clazz) {
		ArrayList<Object> table = tables.get(clazz.getName());
		if (table == null) {
			table = new ArrayList<>();
			tables.put(clazz.getName(), table);
		}
		return table;
	}

	static void add(Object object) {
		synchronized (lock) {
			ArrayList<Object> table = table(object.getClass());
			if (indexOf(table, object) < 0) {
				table.add(object);
			}
		}
	}

	static void remove(Object object) {
		synchronized (lock) {
			ArrayList<Object> table = table(object.getClass());
			int index = indexOf(table, object);
			if (index >= 0) {
				table.remove(index);
			}
		}
	}

	/** Records are told apart by identity, not by equals. */
	private static int indexOf(ArrayList<Object> table, Object object) {
		for (int i = 0; i < table.size(); i++) {
			if (table.get(i) == object) {
				return i;
			}
		}
		return -1;
	}

	private static File file() {
		return new File(context.getFilesDir(), configuration.name);
	}

	/** Reads the saved tables. A file of another schema version or an unreadable one is dropped when the configuration allows it. */
	@SuppressWarnings("unchecked")
	private static void load() {
		tables = new HashMap<>();
		File file = file();
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new RecordInput(new FileInputStream(file))) {
			long version = in.readLong();
			if (version == configuration.schemaVersion) {
				tables = (HashMap<String, ArrayList<Object>>) in.readObject();
				return;
			}
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			if (!configuration.deleteIfMigrationNeeded) {
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
		if (!configuration.deleteIfMigrationNeeded) {
			throw new IllegalStateException("Migration is required for " + file);
		}
		file.delete();
	}

	private static void save() {
		File file = file();
		File temp = new File(file.getPath() + ".tmp");
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
			out.writeLong(configuration.schemaVersion);
			out.writeObject(tables);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write " + file, e);
		}
		if (!temp.renameTo(file)) {
			throw new IllegalStateException("Cannot replace " + file);
		}
	}

	/** Resolves the record classes with the class loader that loaded the app. */
	private static final class RecordInput extends ObjectInputStream {
		RecordInput(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, Realm.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
