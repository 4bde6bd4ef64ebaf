/*
 * Runs the app once from its launch screen for a set time, then reports the front activity's
 * class, its visible text and a PNG of its window. Preferences are copied from a kept folder into
 * the app's shared_prefs before the run and back after it, so state carries from one run to the
 * next. The system properties start.log, start.data, start.millis and start.png choose log output,
 * the kept folder, the run time (15000 ms by default) and the image path.
 */
package com.galvilio.strangers;

import android.app.Activity;
import android.app.QueuedWork;
import android.content.Intent;

import com.galvilio.strangers.activities.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The start command: runs the app under Robolectric against the backend given by -Dstrangers.backend, from its launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) org.robolectric.shadows.ShadowLog.stream = System.out;
		// Like a device, the host keeps the app's preferences from one start to the next.
		File kept = new File(System.getProperty("start.data", "target/appdata"));
		File prefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
		copy(kept, prefs);
		// Reloading makes the app read the copied files instead of any preferences it already
		// held.
		RuntimeEnvironment.getApplication().reloadSharedPreferences();
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Long.getLong("start.millis", 15000));
		// Writes queued by apply() are flushed to disk here, so the copy back holds them.
		QueuedWork.waitToFinish();
		copy(prefs, kept);
		Activity front = host.current();
		List<String> text = new ArrayList<>();
		Host.visibleText(front.getWindow().getDecorView(), text);
		File png = new File(System.getProperty("start.png", "target/screen.png"));
		Host.savePng(front.getWindow().getDecorView(), png);
		System.out.println("Screen in front: " + front.getClass().getSimpleName());
		System.out.println("Visible text: " + String.join(" | ", text));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void copy(File from, File to) throws Exception {
		File[] files = from.listFiles();
		// On a first run the kept folder does not exist, listFiles returns null and nothing is
		// copied.
		if (files == null) return;
		to.mkdirs();
		for (File f : files) Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
