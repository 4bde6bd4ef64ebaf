// Stand-in for KeyboardVisibilityEvent (net.yslibrary keyboardvisibilityevent). The keyboard counts
// as open while the window's visible frame is shorter than the activity's root view by more than a
// sixth of it; the listener hears each change.
package net.yslibrary.android.keyboardvisibilityevent;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

public final class KeyboardVisibilityEvent {

	private KeyboardVisibilityEvent() {
	}

	public static void setEventListener(Activity activity, final KeyboardVisibilityEventListener listener) {
		final View root = activity.findViewById(android.R.id.content).getRootView();
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect visible = new Rect();
			private boolean open;

			@Override
			public void onGlobalLayout() {
				root.getWindowVisibleDisplayFrame(visible);
				int height = root.getHeight();
				boolean nowOpen = height - visible.height() > height / 6;
				if (nowOpen != open) {
					open = nowOpen;
					listener.onVisibilityChanged(nowOpen);
				}
			}
		});
	}
}
