// Stand-in for Realm under its obfuscated name (io.realm.ab), the same store as io.realm.Realm:
// a(Context) = Realm.init, b(ae) = setDefaultConfiguration, k() = getDefaultInstance,
// a(transaction, onSuccess, onError) = executeTransactionAsync, b(Class) = where,
// b(record) = copyToRealmOrUpdate.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ab extends Realm {

	/** Asynchronous transactions run one after another on this thread. */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	/** Realm.Transaction under its obfuscated name: a(realm) = execute. */
	public interface a_2 {
		void a(ab realm);

		/** Transaction.OnSuccess: a() = onSuccess. */
		interface b_2 {
			void a();
		}

		/** Transaction.OnError: a(error) = onError. */
		interface a_3 {
			void a(Throwable error);
		}
	}

	private ab() {
	}

	/** Realm.init(context): the store file lives in this context's files folder, read again at the next instance. */
	public static void a(Context context) {
		Realm.context = context.getApplicationContext();
		synchronized (lock) { tables = null; }
	}

	/** Realm.setDefaultConfiguration(configuration) */
	public static void b(ae configuration) {
		Realm.configuration = configuration;
	}

	/** Realm.getDefaultInstance() */
	public static ab k() {
		return new ab();
	}

	/**
	 * executeTransactionAsync: the transaction runs on a background thread; the success or error
	 * callback then runs on the calling thread's looper.
	 */
	public void a(final a_2 transaction, final a_2.b_2 onSuccess, final a_2.a_3 onError) {
		Looper looper = Looper.myLooper();
		final Handler caller = new Handler(looper != null ? looper : Looper.getMainLooper());
		writer.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final ab realm = new ab();
					realm.executeTransaction(new Transaction() {
						@Override
						public void execute(Realm r) {
							transaction.a(realm);
						}
					});
				} catch (final Throwable error) {
					caller.post(new Runnable() {
						@Override
						public void run() {
							onError.a(error);
						}
					});
					return;
				}
				caller.post(new Runnable() {
					@Override
					public void run() {
						onSuccess.a();
					}
				});
			}
		});
	}

	/** where(Class) */
	public <E> am<E> b(Class<E> clazz) {
		return new am<>(clazz);
	}

	/** copyToRealmOrUpdate: stores the record unless it is stored already. */
	public <E> E b(E record) {
		add(record);
		return record;
	}
}
