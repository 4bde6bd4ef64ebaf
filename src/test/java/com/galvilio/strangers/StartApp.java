package com.galvilio.strangers;

import android.app.Activity;
import android.content.Intent;

import com.galvilio.strangers.activities.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The start command: runs the app under Robolectric against the backend given by -Dstrangers.backend, from its launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.start(LaunchActivity.class, new Intent(Intent.ACTION_MAIN));
		host.run(Long.getLong("start.millis", 15000));
		Activity front = host.current();
		List<String> text = new ArrayList<>();
		Host.visibleText(front.getWindow().getDecorView(), text);
		File png = new File(System.getProperty("start.png", "target/screen.png"));
		Host.savePng(front.getWindow().getDecorView(), png);
		System.out.println("Screen in front: " + front.getClass().getSimpleName());
		System.out.println("Visible text: " + String.join(" | ", text));
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
