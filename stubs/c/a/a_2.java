// Stand-in for Timber (timber.log.Timber, obfuscated name c.a.a_2): a logging facade. Every call is
// written to android.util.Log and handed to each planted tree. By the call sites' message
// severity: a = verbose, b = debug, c = info, d = warn, e = error.
package c.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a_2 {

	private static final List<a_3> trees = new ArrayList<>();

	private a_2() {
	}

	/** Timber.Tree: receives every message logged through the facade. */
	public static abstract class a_3 {
		/** Timber.Tree.log(priority, tag, message, throwable). */
		protected abstract void a(int priority, String tag, String message, Throwable t);
	}

	/** Timber.plant(tree). */
	public static void a(a_3 tree) {
		synchronized (trees) {
			trees.add(tree);
		}
	}

	public static void a(String message) {
		log(Log.VERBOSE, null, message);
	}

	public static void a(Throwable t) {
		log(Log.VERBOSE, t, null);
	}

	public static void a(Throwable t, String message) {
		log(Log.VERBOSE, t, message);
	}

	public static void b(String message) {
		log(Log.DEBUG, null, message);
	}

	public static void b(Throwable t) {
		log(Log.DEBUG, t, null);
	}

	public static void c(String message) {
		log(Log.INFO, null, message);
	}

	public static void d(String message) {
		log(Log.WARN, null, message);
	}

	public static void e(String message) {
		log(Log.ERROR, null, message);
	}

	private static void log(int priority, Throwable t, String message) {
		if (t != null) {
			message = (message == null ? "" : message + "\n") + Log.getStackTraceString(t);
		} else if (message == null) {
			message = "";
		}
		// As Timber's debug tree does, the tag is the simple name of the calling class.
		String tag = "";
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			String name = element.getClassName();
			if (!name.equals(a_2.class.getName())) {
				name = name.substring(name.lastIndexOf('.') + 1);
				int inner = name.indexOf('$');
				tag = inner > 0 ? name.substring(0, inner) : name;
				break;
			}
		}
		Log.println(priority, tag, message);
		List<a_3> planted;
		synchronized (trees) {
			planted = new ArrayList<>(trees);
		}
		for (a_3 tree : planted) {
			tree.a(priority, tag, message, t);
		}
	}
}
