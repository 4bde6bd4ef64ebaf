// Stand-in for Glide's RequestBuilder: loads its model into an ImageView. A resource is set at
// once; a URL is fetched off the main thread with HttpURLConnection, decoded with BitmapFactory and
// set on the main thread, unless a newer load has been started into the same view meanwhile.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RequestBuilder {

	private static final ExecutorService loader = Executors.newFixedThreadPool(3);
	private static final Handler main = new Handler(Looper.getMainLooper());
	/** The latest load started into each view (touched on the main thread only). */
	private static final Map<ImageView, Object> current = new WeakHashMap<>();

	private final Object model;

	RequestBuilder(Object model) {
		this.model = model;
	}

	public RequestBuilder apply(RequestOptions options) {
		return this;
	}

	public void into(final ImageView view) {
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
