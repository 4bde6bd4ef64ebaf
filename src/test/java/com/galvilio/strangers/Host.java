package com.galvilio.strangers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host's part under Robolectric: the backend replacement, the activity stack and the main looper kept running. */
public class Host {
	public static Process server;

	/** Starts stubs/server on a free port (once per JVM) and points the app's backend setting at it. */
	public static synchronized void startServer() throws Exception {
		if (server == null) {
			if (port == 0) try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
			ProcessBuilder pb = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true);
			pb.environment().put("PORT", String.valueOf(port));
			server = pb.start();
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			for (String line; (line = out.readLine()) != null && !line.contains("listening"); ) { }
			Thread drain = new Thread(() -> { try { for (String l; (l = out.readLine()) != null; ) serverLog.add(l); } catch (Exception ignored) { } });
			drain.setDaemon(true);
			drain.start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			System.setProperty("strangers.backend", "http://127.0.0.1:" + port);
		}
	}

	private static int port;

	/** Stops the server; startServer starts it again on the same port. */
	public static synchronized void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
		server = null;
	}

	/** The server's log lines (one per event it handled: "event field=value ..."). */
	public static final List<String> serverLog = java.util.Collections.synchronizedList(new ArrayList<>());

	/** Waits for a server log line, logged since this host was made and not returned before, that contains every part. */
	public String awaitServer(long timeoutMillis, String... parts) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			for (int i = logStart; i < serverLog.size(); i++) {
				String line = serverLog.get(i);
				boolean all = !taken.contains(i);
				for (String p : parts) all &= line.contains(p);
				if (all && taken.add(i)) return line;
			}
			run(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("server logged no " + java.util.Arrays.toString(parts));
	}

	/** Lines logged so far are not returned by awaitServer. */
	public void skipServerLog() {
		for (int i = logStart; i < serverLog.size(); i++) taken.add(i);
	}

	private final int logStart = serverLog.size();
	private final java.util.Set<Integer> taken = new java.util.HashSet<>();

	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	public <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : front().pause();
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		stack.add(c);
		if (below != null) below.stop();
		return c.get();
	}

	/** The last intent the app started an activity with, as run handed it on. */
	public Intent lastStarted;

	public ActivityController<? extends Activity> front() { return stack.get(stack.size() - 1); }

	public Activity current() { return stack.isEmpty() ? null : front().get(); }

	/** Runs the main looper for about this many real milliseconds, the clock moving with it, and starts and finishes activities as the app asks. */
	@SuppressWarnings("unchecked")
	public void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				lastStarted = next;
				List<ActivityController<? extends Activity>> cleared = new ArrayList<>();
				if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
					for (int i = stack.size() - 1; i >= 0; i--) {
						if (stack.get(i).get().getClass().getName().equals(next.getComponent().getClassName())) {
							cleared.addAll(stack.subList(i, stack.size()));
							break;
						}
					}
				}
				// A singleTop activity found by CLEAR_TOP, or already on top, gets the intent through onNewIntent instead of a new instance.
				boolean singleTop = (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication().getPackageManager()
						.getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
				ActivityController<? extends Activity> reused = singleTop && !cleared.isEmpty() ? cleared.remove(0)
						: singleTop && current() != null && current().getClass().getName().equals(next.getComponent().getClassName()) ? front() : null;
				if (reused == null) start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
				else if (reused == front()) reused.newIntent(next);
				else {
					front().pause();
					reused.restart().newIntent(next).resume();
				}
				for (ActivityController<? extends Activity> c : cleared) {
					stack.remove(c);
					c.get().finish();
					c.destroy();
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					boolean wasFront = i == stack.size() - 1;
					ActivityController<? extends Activity> gone = stack.remove(i).pause();
					if (wasFront && !stack.isEmpty()) front().restart().resume();
					gone.stop().destroy();
				}
			}
		} while (System.currentTimeMillis() < end);
	}

	/** Runs until the front activity is of this type, for at most timeoutMillis. */
	public boolean runUntil(Class<?> type, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			if (type.isInstance(current())) return true;
			run(50);
		}
		return type.isInstance(current());
	}

	public static void visibleText(View v, List<String> out) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleText(((ViewGroup) v).getChildAt(i), out);
	}

	public static void savePng(View v, File file) throws Exception {
		Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream f = new FileOutputStream(file)) { b.compress(Bitmap.CompressFormat.PNG, 100, f); }
	}
}
