// Stand-in for Timber (timber.log.Timber): a logging facade. Every call is written to
// android.util.Log and handed to each planted tree.
package timber.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Timber {

	private static final List<Tree> trees = new ArrayList<>();

	private Timber() {
	}

	/** Receives every message logged through the facade. */
	public static abstract class Tree {
		protected abstract void log(int priority, String tag, String message, Throwable t);
	}

	public static void plant(Tree tree) {
		synchronized (trees) {
			trees.add(tree);
		}
	}

	public static void v(String message) {
		log(Log.VERBOSE, null, message);
	}

	public static void v(Throwable t) {
		log(Log.VERBOSE, t, null);
	}

	public static void v(Throwable t, String message) {
		log(Log.VERBOSE, t, message);
	}

	public static void d(String message) {
		log(Log.DEBUG, null, message);
	}

	public static void d(Throwable t) {
		log(Log.DEBUG, t, null);
	}

	public static void i(String message) {
		log(Log.INFO, null, message);
	}

	public static void w(String message) {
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
			if (!name.equals(Timber.class.getName())) {
				name = name.substring(name.lastIndexOf('.') + 1);
				int inner = name.indexOf('$');
				tag = inner > 0 ? name.substring(0, inner) : name;
				break;
			}
		}
		Log.println(priority, tag, message);
		List<Tree> planted;
		synchronized (trees) {
			planted = new ArrayList<>(trees);
		}
		for (Tree tree : planted) {
			tree.log(priority, tag, message, t);
		}
	}
}
