// Stand-in for Glide's RequestManager/RequestBuilder (obfuscated g_2): a(url or resource id) =
// load, a(options) = apply, a(imageView) = into. A resource is set at once; a URL is fetched off
// the main thread with HttpURLConnection, decoded with BitmapFactory and set on the main thread,
// unless a newer load has been started into the same view meanwhile.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.request.e;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class g_2 {

	private static final ExecutorService loader = Executors.newFixedThreadPool(3);
	private static final Handler main = new Handler(Looper.getMainLooper());
	/** The latest load started into each view (touched on the main thread only). */
	private static final Map<ImageView, Object> current = new WeakHashMap<>();

	private Object model;

	g_2() {
	}

	public g_2 a(String url) {
		model = url;
		return this;
	}

	public g_2 a(Integer resourceId) {
		model = resourceId;
		return this;
	}

	public g_2 a(e options) {
		return this;
	}

	public void a(final ImageView view) {
		final Object load = new Object();
		current.put(view, load);
		if (model instanceof Integer) {
			view.setImageResource((Integer) model);
			return;
		}
		// Until the image arrives the view shows nothing, as with no placeholder set.
		view.setImageDrawable(null);
		final String url = (String) model;
		loader.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = fetch(url);
				if (bitmap == null) {
					return;
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						if (current.get(view) == load) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap fetch(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			Log.w("Glide", "Load failed for " + url + ": " + e);
			return null;
		}
	}
}
